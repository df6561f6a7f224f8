/*
 * Hands a Compose disposable effect a way to unregister a lifecycle observer, so disposing the
 * effect stops its lifecycle events.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

internal class LifecycleObserverDisposable(
        private val lifecycle: Lifecycle, private val observer: LifecycleEventObserver) :
        DisposableEffectResult {
    override fun dispose() {
        // Without this, the observer would keep receiving events after the effect is disposed.
        lifecycle.removeObserver(observer)
    }
}
