package com.taldevik.launcher.hud

// Per-size HUD dimensions. The optional fields default to 0.
data class TaldeVikHudStyle(
    val row: Float,
    val unit: Float,
    val pad: Float,
    val lineGap: Float,
    val labelGap: Float,
    val key: Float = 0f,
    val sub: Float = 0f,
    val foot: Float = 0f,
    val band: Float = 0f,
    val gutter: Float = 0f,
    val tileGap: Float = 0f,
    val innerPad: Float = 0f,
)
