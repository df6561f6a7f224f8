package com.taldevik.launcher

/**
 * Opens Wi-Fi discovery settings, the same target as FrontEndActivitySteamSheetLocationRef uses.
 */
internal class FrontEndActivityIntegrationLocationRef(private val that: FrontEndActivity) : () -> Unit {
    override fun invoke() = that.openWifiDiscoverySettings()
}
