package com.taldevik.launcher.storage

import java.io.File

/** A tool with its size, state, reason and the files that make it up. */
class ToolUsage(
    val key: String,
    /** For display. **/
    val name: String,
    val bytes: Long,
    val state: ToolState,
    val reason: ToolReason,
    val games: Int,
    val isDefault: Boolean,
    val manifests: List<File>,
    val dirs: List<File>,
)
