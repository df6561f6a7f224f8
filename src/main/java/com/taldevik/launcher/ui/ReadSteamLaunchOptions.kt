/*
 * Delegates to SteamLaunchOptions.current and returns the app's launch options string, which may
 * be null.
 */
package com.taldevik.launcher.ui

import android.content.Context

import com.taldevik.launcher.frontend.SteamLaunchOptions

internal suspend fun readSteamLaunchOptions(app: Context, appId: Int): String? {
    return SteamLaunchOptions.current(app, appId)
}
