package com.taldevik.launcher.stores.rockstar

/** One chunk slice within a file. */
data class RockstarChunk(
    val fileEntryId: String,
    val chunkId: String,
    val sha256: String,
    val offset: Long,
    val size: Long,
)
