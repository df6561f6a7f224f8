package com.taldevik.launcher.stores.itch

/**
 * A newer upload for an installed itch.io game. [replaced] when the installed upload is gone and
 * a different one would take its place.
 */
data class ItchUpdate(
    val uploadId: String,
    val version: String,
    val filename: String?,
    val replaced: Boolean,
)
