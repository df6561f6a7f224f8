package com.taldevik.launcher.ui

import com.taldevik.launcher.core.SteamIntegration

/**
 * Asks the Steam integration group to reveal and flash the row of [feature] once; the group takes
 * it through [consume], so a request that was already used highlights nothing.
 */
class SteamIntegrationFocusRequest(val feature: SteamIntegration.Feature) {
    private var consumed = false

    /** True the first time only. */
    fun consume(): Boolean {
        if (consumed) return false
        consumed = true
        return true
    }
}
