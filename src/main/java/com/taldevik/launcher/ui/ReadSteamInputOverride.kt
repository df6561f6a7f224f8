/*
 * Delegates to SteamInputOverride.current and returns the app's override mode, which may be null.
 */
package com.taldevik.launcher.ui

import android.content.Context

import com.taldevik.launcher.frontend.SteamInputOverride

internal suspend fun readSteamInputOverride(app: Context, appId: Int): SteamInputOverride.Mode? {
    return SteamInputOverride.current(app, appId)
}
