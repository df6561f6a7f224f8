package com.taldevik.launcher.ui

import android.content.Context

/**
 * Reads the equalizer info from the system [android.media.AudioManager] on
 * `Dispatchers.IO`, so the read doesn't run on the composition thread.
 */
suspend fun loadEqInfo(ctx: Context): EqInfo {
    // The service lookup and the read both run here; the caller resumes on its own dispatcher.
    return kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        readEqInfo(ctx.getSystemService(android.media.AudioManager::class.java))
    }
}
