package com.taldevik.launcher.stores.gamejolt

/**
 * Browse query parameters for a Game Jolt section.
 */
data class GameJoltQuery(
    val section: String = "featured",
    val price: String = "any",
    val os: Set<String> = emptySet(),
    val browser: Set<String> = emptySet(),
    val maturity: Set<String> = emptySet(),
    val status: Set<String> = emptySet(),
    val partners: Boolean = false,
    val tags: List<String> = emptyList(),
)
