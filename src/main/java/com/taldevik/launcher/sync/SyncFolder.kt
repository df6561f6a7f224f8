package com.taldevik.launcher.sync

/** A shared folder and its live sync state. */
data class SyncFolder(
    val id: String,
    val label: String,
    val path: String,        // resolved local path
    val paused: Boolean,
    /** True when the folder can't start at all. Takes priority. */
    val blocked: Boolean,
    val state: String,       // raw Syncthing state: "idle", "syncing", "scanning", "error", ...
    val globalBytes: Long,   // total size on the network for this folder
    val needBytes: Long,     // bytes still to receive locally; 0 = up to date
    val errors: Int,         // number of files with errors
    val sharedWith: List<String>, // deviceIDs this folder is shared with
) {
    /** Actively moving data right now. */
    val syncing: Boolean
        get() = !paused && !blocked && state in ACTIVE && needBytes > 0

    /** Needs attention: has errors, or is idle while still missing data. */
    val outOfSync: Boolean
        get() = !paused && !blocked && (errors > 0 || state == "error" || (state == "idle" && needBytes > 0))

    companion object {
        // Preparing and waiting count as active, so a queued folder reads as syncing. Scanning or
        // other states leave syncing false even with bytes needed, and only idle makes such a
        // folder out of sync.
        private val ACTIVE = setOf("syncing", "sync-preparing", "sync-waiting")
    }
}
