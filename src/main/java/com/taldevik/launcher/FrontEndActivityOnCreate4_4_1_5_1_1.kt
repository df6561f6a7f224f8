package com.taldevik.launcher

import com.taldevik.launcher.core.SteamIntegration

/**
 * Forwards the feature to openIntegration, whereas FrontEndActivityModeSheetHost5_1 calls
 * configureIntegration.
 */
internal class FrontEndActivityOnCreate4_4_1_5_1_1(private val that: FrontEndActivity) : (SteamIntegration.Feature) -> Unit {
    override fun invoke(feature: SteamIntegration.Feature) = that.openIntegration(feature)
}
