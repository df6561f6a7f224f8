/*
 * Every 1.5 seconds, reads the pending Steam import prompt from the runtime root on an IO thread,
 * but only while a session runs in steam mode, and publishes it on the activity.
 */
package com.taldevik.launcher

import com.taldevik.launcher.runtime.LinuxRuntime
import com.taldevik.launcher.session.SessionState
import com.taldevik.launcher.session.SteamImportPrompt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Polls for a pending Steam import prompt while a Steam session is running. */
internal class SteamImportPoller(
    private val activity: SessionActivity,
) {
    suspend fun execute() {
        val root = LinuxRuntime.rootDir(activity)
        // This loop never returns by itself; it ends only when the calling coroutine is cancelled.
        while (true) {
            val ask = if (SessionState.running && SessionState.mode == "steam") {
                withContext(Dispatchers.IO) { SteamImportPrompt.read(root) }
            } else {
                null
            }
            // An already answered prompt is hidden: if the answered token and the prompt token are
            // both t1, the ask becomes null.
            activity.steamImportAsk = ask?.takeIf { it.token != activity.steamImportAnswered }
            delay(1500L)
        }
    }
}
