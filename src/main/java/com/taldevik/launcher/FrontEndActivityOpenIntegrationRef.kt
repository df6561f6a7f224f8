package com.taldevik.launcher

import com.taldevik.launcher.core.SteamIntegration

/**
 * Forwards the feature to openIntegration, whereas FrontEndActivityConfigureIntegrationRef calls
 * configureIntegration.
 */
internal class FrontEndActivityOpenIntegrationRef(private val that: FrontEndActivity) : (SteamIntegration.Feature) -> Unit {
    override fun invoke(feature: SteamIntegration.Feature) = that.openIntegration(feature)
}
