package com.taldevik.launcher

/**
 * Opens Wi-Fi discovery settings, the same target as FrontEndActivityModeSheetHost7_1 uses.
 */
internal class FrontEndActivityOnCreate4_4_1_5_3_1(private val that: FrontEndActivity) : () -> Unit {
    override fun invoke() = that.openWifiDiscoverySettings()
}
