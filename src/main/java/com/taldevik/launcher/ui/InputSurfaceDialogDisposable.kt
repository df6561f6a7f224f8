package com.taldevik.launcher.ui

import androidx.compose.runtime.DisposableEffectResult

/**
 * A Compose disposable-effect result whose dispose call does no cleanup.
 */
class InputSurfaceDialogDisposable : DisposableEffectResult {
        override fun dispose() = Unit
    }
