package com.taldevik.launcher.sync

/**
 * Folders with their live status, devices and pending requests, plus aggregates computed
 * from them.
 */
data class SyncSnapshot(
    val myId: String,
    val folders: List<SyncFolder>,
    val devices: List<SyncDevice>,
    val pendingFolders: List<SyncPendingFolder>,
    val pendingDevices: List<String>,
    val inRate: Long,
    val outRate: Long
) {
    /** Folders flagged as blocked. */
    val blocked: List<SyncFolder> get() = folders.filter { it.blocked }

    /** True when a folder is blocked or out of sync, or a folder or device is pending. */
    val needsAttention: Boolean
        get() = blocked.isNotEmpty() || pendingFolders.isNotEmpty() ||
            pendingDevices.isNotEmpty() || folders.any { it.outOfSync }

    val syncing: Boolean get() = folders.any { it.syncing }

    /** Total bytes still needed across syncing folders. */
    val needBytes: Long get() = folders.filter { it.syncing }.sumOf { it.needBytes }

    /**
     * Aggregate completion percentage over the syncing folders: (Σglobal − Σneed) / Σglobal,
     * clamped to 0..99. Returns 0 when the syncing folders report no global bytes.
     */
    val percent: Int
        get() {
            val f = folders.filter { it.syncing }
            val globalBytes = f.sumOf { it.globalBytes }
            // Guards the division below when no syncing folder reports a size.
            if (globalBytes <= 0L) return 0
            val needed = f.sumOf { it.needBytes }
            // Example: global 1000, need 250 gives 750 * 100 / 1000 = 75. Need above global floors
            // at 0, and the cap at 99 keeps a syncing set from showing 100.
            val raw = (globalBytes - needed).coerceAtLeast(0L) * 100 / globalBytes
            return raw.toInt().coerceIn(0, 99)
        }
}
