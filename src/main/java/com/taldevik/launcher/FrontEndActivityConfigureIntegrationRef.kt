/*
 * Wraps configureIntegration as a function object, forwarding each SteamIntegration.Feature it
 * receives to the held activity unchanged.
 */
package com.taldevik.launcher

import com.taldevik.launcher.core.SteamIntegration

internal class FrontEndActivityConfigureIntegrationRef(private val that: FrontEndActivity) : (SteamIntegration.Feature) -> Unit {
    override fun invoke(feature: SteamIntegration.Feature) = that.configureIntegration(feature)
}
