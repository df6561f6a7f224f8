package com.taldevik.launcher.ui

import androidx.lifecycle.Lifecycle

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** Removes [observer] from [owner]'s lifecycle when the effect leaves composition. */
class LifecycleObserverDisposer(
    private val owner: LifecycleOwner, private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Without removal, the owner keeps the observer and goes on delivering events after the effect
     * has left.
     */
    override fun dispose() = owner.lifecycle.removeObserver(observer)
}

@Suppress("FunctionName")
// Custom DisposableEffectResult that removes a lifecycle observer on dispose.
internal fun LifecycleObserverDisposer(lifecycle: Lifecycle, observer: LifecycleEventObserver) =
    object : DisposableEffectResult {
        // Runs when the effect leaves composition or its keys change, so the observer is removed
        // then.
        override fun dispose() = lifecycle.removeObserver(observer)
    }
