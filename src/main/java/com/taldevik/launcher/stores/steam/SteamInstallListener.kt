package com.taldevik.launcher.stores.steam

/** Callbacks from the engine during an install. */
interface SteamInstallListener {
    /**
     * Counts are in bytes, and phase may be null.
     */
    fun onProgress(
        doneBytes: Long,
        totalBytes: Long,
        phase: String?,
    )

    fun onComplete(
        ok: Boolean,
        result: String?,
    )
}
