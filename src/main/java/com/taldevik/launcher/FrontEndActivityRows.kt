package com.taldevik.launcher

import com.taldevik.launcher.core.WifiDiscovery
import com.taldevik.launcher.session.SessionPrefs

/**
 * The Wi-Fi discovery switch: it reads on while the choice is on and the permission granted, and
 * flips that. Switched on without the permission, Android is asked for it.
 */
internal fun FrontEndActivity.toggleWifiDiscovery() {
    val on = !(SessionPrefs.wifiDiscoveryEnabled(this) && WifiDiscovery.permissionGranted(this))
    SessionPrefs.setWifiDiscoveryEnabled(this, on)
    if (on && !WifiDiscovery.permissionGranted(this)) {
        SessionPrefs.setWifiDiscoveryAsked(this)
        requestPermissions(arrayOf(WifiDiscovery.permission), 0)
    }
}
