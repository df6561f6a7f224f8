/*
 * Bundles a store with fixed starting geometry and color, and keeps two Compose snapshot states
 * whose writes recompose any composable reading them.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import com.taldevik.launcher.stores.Store

class SignInFlood(
    val store: Store,
    val from: Rect,
    val start: Offset,
    val color: Color,
    val home: Rect? = null,
) {
    var away by mutableStateOf(false)
    /**
     * Starts null, meaning there is no drain target until one is assigned.
     */
    var drainTo by mutableStateOf<Rect?>(null)
}
