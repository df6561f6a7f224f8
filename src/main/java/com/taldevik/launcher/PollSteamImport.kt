package com.taldevik.launcher

import com.taldevik.launcher.runtime.LinuxRuntime
import com.taldevik.launcher.session.SessionState
import com.taldevik.launcher.session.SteamImportPrompt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Polls for a pending Steam import prompt every 1.5 s while a Steam session runs;
 * a prompt that was already answered is not shown again.
 */
private suspend fun SessionActivity.pollSteamImport() {
    // Read once; while a Steam session runs, a null root throws at read.
    val root = LinuxRuntime.rootDir(this)
    while (true) {
        val ask = if (SessionState.running && SessionState.mode == "steam") {
            withContext(Dispatchers.IO) { SteamImportPrompt.read(root!!) }
        } else null
        // Cleared whenever no Steam session runs; the loop ends only by cancellation.
        steamImportAsk = ask?.takeIf { it.token != steamImportAnswered }
        delay(1500)
    }
}
