/*
 * Acts as a DisposableEffect result that, when disposed, removes the held observer from the
 * owner's lifecycle.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

private class OnDisposeObserverResult(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
