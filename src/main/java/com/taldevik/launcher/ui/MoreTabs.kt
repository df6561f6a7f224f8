/*
 * Keeps two observable Compose flags, whose writes recompose readers, and one focus requester in a
 * process-wide singleton.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester

/** State of the "more" nav item. */
object MoreTabs {
    var editing by mutableStateOf(false)
    var inside by mutableStateOf(false)
    val button = FocusRequester()
}
