package com.taldevik.launcher.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/** Removes the lifecycle observer when the effect leaves the composition. */
class SignInFloodLayerDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Without this the observer stays registered and keeps receiving events after the effect
     * leaves composition.
     */
    override fun dispose() = lifecycle.removeObserver(observer)
}
