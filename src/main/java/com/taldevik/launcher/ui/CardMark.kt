package com.taldevik.launcher.ui

import androidx.compose.ui.geometry.Rect

// A card's key, on-screen bounds, corner radius, and art and hero images.
class CardMark(
    val key: String,
    val bounds: Rect,
    val corner: Float,
    val art: String?,
    val hero: String? = art,
)
