package com.taldevik.launcher.storage

import java.io.File

/**
 * A compatdata prefix that is listed and left alone.
 */
class KeptPrefix(
    val dir: File,
    val owner: PrefixOwner,
    val name: String?,
    val bytes: Long,
    val library: String,
    val x64: Boolean,

    /** The Windows account names the prefix is made for. */
    val users: List<String> = emptyList(),

    /** Shader cache for this app id. */
    val shaders: File? = null,
    val shaderBytes: Long = 0,
)
