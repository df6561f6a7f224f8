package com.taldevik.launcher.ui

import java.io.File

/**
 * One game backing the idle window.
 */
data class IdleGame(
    val appId: Int,
    val name: String,
    /** Hero or cover image; may be absent. */
    val art: File?,
    val playtimeMinutes: Long,
    val lastPlayed: Long,
    /** True when this is the selected title; false for a most-recently-played fallback. */
    val highlighted: Boolean,
    /** Logo image; may be absent. */
    val logo: File? = null,
)
