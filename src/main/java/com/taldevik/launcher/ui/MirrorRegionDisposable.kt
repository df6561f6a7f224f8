/*
 * Disposal result that calls maskRegion with a null region and false when its effect is disposed.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.DisposableEffectResult

class MirrorRegionDisposable(private val actions: BottomPageActions) : DisposableEffectResult {
    override fun dispose() {
        actions.maskRegion(null, false)
    }
}
