package com.taldevik.launcher.ui

import android.content.Context

import com.taldevik.launcher.R
import com.taldevik.launcher.frontend.SteamLaunchOptions

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Save [value] through [SteamLaunchOptions] on the IO dispatcher, set the
 *  inline error, and sync [launchOptions] / [launchVersion]. [launchSaving]
 *  is cleared in a `finally` block however the save ends. */
internal suspend fun saveLaunchOptions(
    value: String, app: Context?, launchAppId: Int?,
    before: String,
    launchError: androidx.compose.runtime.MutableState<Int?>,
    launchOptions: androidx.compose.runtime.MutableState<String?>,
    launchVersion: androidx.compose.runtime.MutableIntState,
    launchSaving: androidx.compose.runtime.MutableState<Boolean>,
) {
    // The finally block clears launchSaving even if set throws, app is null, or the coroutine is
    // cancelled.
    try {
        val saved = withContext(Dispatchers.IO) {
            SteamLaunchOptions.set(app!!, launchAppId, value, before)
        }
        launchError.value = when (saved) {
            SteamLaunchOptions.Saved.YES -> null
            SteamLaunchOptions.Saved.DESKTOP -> R.string.edit_launch_options_desktop
            SteamLaunchOptions.Saved.NO -> R.string.edit_launch_options_not_saved
        }
        // A null launchOptions makes the launch row's onOpen do nothing until a value is set
        // again.
        if (saved == SteamLaunchOptions.Saved.YES) launchOptions.value = value
        else {
            // Not saved: drop the shown value and bump the version.
            launchOptions.value = null
            launchVersion.intValue++
        }
    } finally {
        launchSaving.value = false
    }
}
