/*
 * Keeps the online state in step with connectivity: every network event posts a fresh isOnline
 * check to the main handler, and the result is written there.
 */
package com.taldevik.launcher.ui

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import androidx.compose.runtime.MutableState
import com.taldevik.launcher.frontend.AutoComponents

/** Whether the device currently has Internet. */
private fun Context.isOnline(): Boolean = AutoComponents.isOnline(this)

/** Re-checks connectivity on the main thread whenever the network changes. */
internal class OnlineCallback(
    private val main: Handler,
    private val context: Context,
    private val online: MutableState<Boolean>
) : ConnectivityManager.NetworkCallback() {
    // post returns whether the check was queued, and callers ignore that result.
    private fun update(): Boolean = main.post {
        online.value = context.isOnline()
    }

    override fun onAvailable(network: Network) {
        update()
    }

    override fun onLost(network: Network) {
        update()
    }

    // Each event re-queries overall connectivity instead of inspecting network, so it does not
    // matter which network changed.
    override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
        update()
    }
}
