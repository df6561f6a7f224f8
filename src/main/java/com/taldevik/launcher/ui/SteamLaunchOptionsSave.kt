/*
 * Runs the Steam launch-options save on the IO dispatcher and reports the outcome through Compose
 * state: an error string resource, the shown options, a version counter and the saving flag.
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.taldevik.launcher.R
import com.taldevik.launcher.frontend.SteamLaunchOptions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun saveSteamLaunchOptions(
    value: String,
    app: Context,
    appId: Int,
    before: String?,
    errorState: MutableState<Int?>,
    optionsState: MutableState<String?>,
    versionState: MutableIntState,
    savingState: MutableState<Boolean>
) {
    try {
        val saved = withContext(Dispatchers.IO) {
            SteamLaunchOptions.set(app, appId, value, before)
        }
        // A YES outcome clears the error, while DESKTOP and NO each pick their own message
        // resource.
        errorState.value = when (saved) {
            SteamLaunchOptions.Saved.YES -> null
            SteamLaunchOptions.Saved.DESKTOP -> R.string.edit_launch_options_desktop
            SteamLaunchOptions.Saved.NO -> R.string.edit_launch_options_not_saved
        }
        // Only YES keeps the new value; the other outcomes null the options, and every outcome
        // increments the version by one.
        when (saved) {
            SteamLaunchOptions.Saved.YES -> {
                optionsState.value = value
                versionState.intValue += 1
            }
            SteamLaunchOptions.Saved.DESKTOP -> {
                optionsState.value = null
                versionState.intValue += 1
            }
            SteamLaunchOptions.Saved.NO -> {
                optionsState.value = null
                versionState.intValue += 1
            }
        }
    } finally {
        // The saving flag is cleared even when the save throws, and the exception still
        // propagates.
        savingState.value = false
    }
}
