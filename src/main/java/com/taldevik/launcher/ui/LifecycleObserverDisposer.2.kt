package com.taldevik.launcher.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

@Suppress("FunctionName")
// Custom DisposableEffectResult that removes a lifecycle observer on dispose.
internal fun LifecycleObserverDisposer(lifecycle: Lifecycle, observer: LifecycleEventObserver) =
    object : DisposableEffectResult {
        // Runs when the effect leaves composition or its keys change, so the observer is removed
        // then.
        override fun dispose() = lifecycle.removeObserver(observer)
    }
