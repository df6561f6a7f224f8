package com.taldevik.launcher

import com.taldevik.launcher.core.SteamIntegration

/**
 * Function object that forwards the chosen feature to configureIntegration on the held activity.
 */
internal class FrontEndActivityModeSheetHost5_1(private val that: FrontEndActivity) : (SteamIntegration.Feature) -> Unit {
    override fun invoke(feature: SteamIntegration.Feature) = that.configureIntegration(feature)
}
