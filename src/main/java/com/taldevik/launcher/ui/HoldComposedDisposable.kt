/*
 * Disposal result that calls holdComposed(false) on the given actions when its effect leaves
 * composition.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.DisposableEffectResult

class HoldComposedDisposable(private val actions: BottomPageActions) : DisposableEffectResult {
    override fun dispose() {
        actions.holdComposed(false)
    }
}
