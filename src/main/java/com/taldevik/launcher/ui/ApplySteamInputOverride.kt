/*
 * Saves a Steam Input override mode for one app on the IO dispatcher and turns the outcome into
 * Compose state: an error string resource, a save counter, the selected mode and a version
 * counter. Saving is cleared in finally, so it ends false even if the save throws.
 */
package com.taldevik.launcher.ui

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.taldevik.launcher.R
import com.taldevik.launcher.frontend.SteamInputOverride

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun applySteamInputOverride(
    mode: SteamInputOverride.Mode,
    app: Context,
    appId: Int,
    before: SteamInputOverride.Mode,
    error: MutableState<Int?>,
    saves: MutableIntState,
    selected: MutableState<SteamInputOverride.Mode?>,
    version: MutableIntState,
    saving: MutableState<Boolean>,
) {
    val outcome: SteamInputOverride.Saved
    try {
        outcome = withContext(Dispatchers.IO) { saveSteamInputOverride(app, appId, mode, before) }
        // YES clears any earlier error; NO and RUNNING each map to their own message.
        error.value = when (outcome) {
            SteamInputOverride.Saved.YES -> null
            SteamInputOverride.Saved.NO -> R.string.edit_steam_input_not_saved
            SteamInputOverride.Saved.RUNNING -> R.string.edit_steam_input_running
        }
        // On failure, selected keeps its old mode and only version is bumped.
        if (outcome == SteamInputOverride.Saved.YES) {
            saves.intValue = saves.intValue + 1
            selected.value = mode
        } else version.intValue = version.intValue + 1
    } finally {
        saving.value = false
    }
}
