package com.taldevik.launcher.stores.rockstar

/** One install file with its chunk list. */
data class RockstarFile(
    val entryId: String,
    val versionId: String,
    val path: String,
    val size: Long,
    val sha256: String,
    val chunks: List<RockstarChunk>,
)
