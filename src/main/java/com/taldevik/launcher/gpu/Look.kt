package com.taldevik.launcher.gpu

/**
 * A named screen-effects preset: its [effects] and, when it sets one, its upscaler
 * ([scalingMode], a SessionPrefs upscaler code). [label] and [description] are string resources.
 */
data class Look(
    val name: String,
    val label: Int,
    val description: Int,
    val effects: ScreenEffects,
    val scalingMode: Int?,
)
