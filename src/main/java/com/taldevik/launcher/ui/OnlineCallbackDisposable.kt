/*
 * Unregisters the network callback when the surrounding DisposableEffect is disposed; a null cm
 * does nothing, and runCatching swallows any exception thrown while unregistering.
 */
package com.taldevik.launcher.ui

import android.net.ConnectivityManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

internal class OnlineCallbackDisposable(
    private val scope: DisposableEffectScope,
    private val cm: ConnectivityManager?,
    private val callback: ConnectivityManager.NetworkCallback
) : DisposableEffectResult {
    override fun dispose() {
        runCatching { cm?.unregisterNetworkCallback(callback) }
    }
}
