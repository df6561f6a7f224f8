package com.taldevik.launcher.storage

import java.io.File

/** A game: what it is, what it costs, and where it lives. */
class GameUsage(
    val appId: Int,
    val name: String,
    val art: File?,
    val library: String,
    val internal: Boolean,
    val lastPlayed: Long,

    val game: Long,
    val prefix: Long,
    val shaders: Long,
    val workshop: Long,
    val shaderDirs: List<File>,
    val x64: Boolean = false,
    val prefixDir: File? = null,
) {
    /**
     * Everything except the game files themselves; for example, a 2 GB prefix, 1 GB of shaders and
     * no workshop content give 3 GB.
     */
    val data: Long get() = prefix + shaders + workshop
    val total: Long get() = game + data
}
