/*
 * When disposed, applies minus-assign to OpenMenus.leave with its stored leave callback.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.DisposableEffectResult

private class LeaveDisposable(private val leave: (Boolean) -> Unit) : DisposableEffectResult {
    override fun dispose() { OpenMenus.leave -= leave }
}
