/*
 * Polls SteamVr status every three seconds off the main thread and forwards each still-current
 * result to the activity.
 */
package com.taldevik.launcher

import com.taldevik.launcher.gpu.SteamVr

import com.taldevik.launcher.session.SessionState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

suspend fun pollSteamVrStatus(
    pollSteamVr: Boolean,
    activity: SessionActivity,
) {
    while (true) {
        if (!pollSteamVr) {
            return
        }
        // Captured before the blocking call so a stale result can be detected afterwards.
        val generation = activity.steamVrRequestGeneration
        val pollsessionId = SessionState.sessionId
        val status = withContext(Dispatchers.IO) { SteamVr.status(activity) }
        // Drop the result if a newer request or another session started meanwhile.
        if (generation == activity.steamVrRequestGeneration && pollsessionId == SessionState.sessionId) {
            activity.onSteamVrStatus(status)
        }
        // The flag is fixed, so past the check only coroutine cancellation ends the loop.
        delay(3000L)
    }
}
