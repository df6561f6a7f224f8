package com.taldevik.launcher.storage

import java.io.File

/**
 * A compatdata directory whose game is no longer here.
 */
class Leftover(
    val appId: Long,
    val prefix: File?,
    val shaders: File?,
    val bytes: Long,
    val safe: Boolean,
    val shortcut: Boolean = false,

    val name: String? = null,

    /** Size of the prefix itself, reported apart from [bytes]. */
    val prefixBytes: Long = 0,
)
