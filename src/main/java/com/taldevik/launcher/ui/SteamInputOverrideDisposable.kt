/*
 * Result for a Compose DisposableEffect that removes the lifecycle observer when the effect leaves
 * composition or its keys change.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class SteamInputOverrideDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() { lifecycle.removeObserver(observer) }
}
