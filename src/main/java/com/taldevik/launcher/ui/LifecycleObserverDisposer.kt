package com.taldevik.launcher.ui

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
