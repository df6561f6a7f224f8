package com.taldevik.launcher.ui

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/** The network state a gate decision was made in: whether any Wi-Fi network is up. */
internal data class GateEnvironment(val onWifi: Boolean) {
    companion object {
        fun read(context: Context): GateEnvironment {
            val cm = context.getSystemService(ConnectivityManager::class.java)
            val onWifi = runCatching {
                // A missing manager or missing capabilities count as not on Wi-Fi. Only a thrown
                // exception falls back to true.
                cm?.allNetworks?.any { net ->
                    cm.getNetworkCapabilities(net)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
                } ?: false
            }.getOrDefault(true) // a state that can't be read counts as Wi-Fi
            return GateEnvironment(onWifi)
        }
    }
}
