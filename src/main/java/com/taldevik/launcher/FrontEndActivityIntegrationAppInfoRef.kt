package com.taldevik.launcher

/**
 * Opens app info, the same target FrontEndActivitySteamSheetAppInfoRef forwards to as well.
 */
internal class FrontEndActivityIntegrationAppInfoRef(private val that: FrontEndActivity) : () -> Unit {
    override fun invoke() = that.openAppInfo()
}
