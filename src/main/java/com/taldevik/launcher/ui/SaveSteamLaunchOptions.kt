/*
 * Delegates to SteamLaunchOptions.set with the new text and the prior text, returning its Saved
 * outcome.
 */
package com.taldevik.launcher.ui

import android.content.Context

import com.taldevik.launcher.frontend.SteamLaunchOptions

internal suspend fun saveSteamLaunchOptions(
    app: Context,
    appId: Int,
    value: String,
    before: String,
): SteamLaunchOptions.Saved {
    return SteamLaunchOptions.set(app, appId, value, before)
}
