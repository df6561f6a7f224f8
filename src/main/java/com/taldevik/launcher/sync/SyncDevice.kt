package com.taldevik.launcher.sync

/** A Syncthing device this phone is paired with. Immutable. */
data class SyncDevice(
    val id: String,          // canonical device ID
    val name: String,
    val connected: Boolean,
    val address: String?,    // current connection address, if any
    val lastSeenMs: Long?,
)
