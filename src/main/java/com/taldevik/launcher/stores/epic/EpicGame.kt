/*
 * Holds one Epic catalog entry as immutable data; only the four identifier and title fields are
 * required, the rest defaulting to empty, zero, offline-capable or not-DLC.
 */
package com.taldevik.launcher.stores.epic

/**
 * Being a data class, two entries with all fields equal compare equal.
 */
data class EpicGame(
    val appName: String,
    val namespace: String,
    val catalogItemId: String,
    val title: String,
    val artCover: String = "",
    val artSquare: String = "",
    val developer: String = "",
    val description: String = "",
    val version: String = "",
    val installSize: Long = 0,
    val canRunOffline: Boolean = true,
    val releaseDate: String = "",
    val publisher: String = "",
    val isDlc: Boolean = false,
    /** Logo image; empty if there is none. */
    val artLogo: String = "",
)
