package com.taldevik.launcher.ui

/**
 * Calls [StoresMotion.drop] when the effect leaves the composition.
 */
class StoresMotionDisposable : androidx.compose.runtime.DisposableEffectResult {
    /**
     * Runs when the effect leaves composition or its keys change.
     */
    override fun dispose() { StoresMotion.drop() }
}
