/*
 * Compose-observable paging state for an addon list; every field is snapshot state, so writes
 * recompose any composable reading it.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.taldevik.launcher.runtime.WowAddonCatalog

internal class AddonResults {
    val items = mutableStateListOf<WowAddonCatalog.Addon>()
    var page by mutableIntStateOf(0)
    var loading by mutableStateOf(false)
    /**
     * Null while no failure is recorded.
     */
    var failed: String? by mutableStateOf(null)
    /** Whether another page can be fetched. */
    var more by mutableStateOf(false)
}
