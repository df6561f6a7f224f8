/*
 * Removes its leave callback from OpenMenus.leave when the effect is disposed.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.DisposableEffectResult

internal class AnchoredMenuLeaveEffect(private val leave: (Any?) -> Unit) : DisposableEffectResult {
    override fun dispose() {
        OpenMenus.leave -= leave
    }
}
