/*
 * Delegates to SteamInputOverride.set with the new and prior modes; applySteamInputOverride calls
 * it on the IO dispatcher and maps its Saved result.
 */
package com.taldevik.launcher.ui

import android.content.Context

import com.taldevik.launcher.frontend.SteamInputOverride

internal suspend fun saveSteamInputOverride(
    app: Context,
    appId: Int,
    mode: SteamInputOverride.Mode,
    before: SteamInputOverride.Mode,
): SteamInputOverride.Saved {
    return SteamInputOverride.set(app, appId, mode, before)
}
