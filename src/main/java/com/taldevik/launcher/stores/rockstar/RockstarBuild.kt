package com.taldevik.launcher.stores.rockstar

/**
 * One build of a Rockstar title with its install files.
 */
data class RockstarBuild(
    val buildId: String,
    val version: String,
    /** Whether this build is a preload. */
    val preload: Boolean,
    val files: List<RockstarFile>,
) {
    /**
     * Total install size, recomputed on every read; zero when files is empty.
     */
    val bytes: Long get() = files.sumOf { it.size }
}
