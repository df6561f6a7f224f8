package com.taldevik.launcher

import com.taldevik.launcher.gpu.SteamVr
import com.taldevik.launcher.session.SessionState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Periodically refreshes SteamVR status for the current session. */
internal class SteamVrPoller(
    private val pollSteamVr: Boolean,
    private val activity: SessionActivity,
) {
    suspend fun execute() {
        // pollSteamVr is fixed at construction, so false never polls and true loops until
        // cancelled.
        while (pollSteamVr) {
            // Both are captured before the IO call so that changes made during it are detected.
            val generation = activity.steamVrRequestGeneration
            val sessionId = SessionState.sessionId
            val status = withContext(Dispatchers.IO) {
                SteamVr.status(activity)
            }
            // Drop results that are stale by request generation or session.
            if (generation == activity.steamVrRequestGeneration && sessionId == SessionState.sessionId) {
                activity.onSteamVrStatus(status)
            }
            delay(3000L)
        }
    }
}
