/*
 * Invoking this object asks the activity to open Wi-Fi discovery settings.
 */
package com.taldevik.launcher

internal class FrontEndActivitySteamSheetLocationRef(private val that: FrontEndActivity) : () -> Unit {
    override fun invoke() = that.openWifiDiscoverySettings()
}
