package com.taldevik.launcher.ui

import androidx.compose.runtime.DisposableEffectResult

/** Drops the step state once the effect leaves composition. */
private class DropStepsOnDispose : DisposableEffectResult {
    /**
     * Also runs when the effect's keys change, dropping the steps before it restarts.
     */
    override fun dispose() {
        Steps.drop()
    }
}
