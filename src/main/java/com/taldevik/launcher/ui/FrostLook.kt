package com.taldevik.launcher.ui

import androidx.compose.ui.graphics.Color

/** Resolved frost look: the veil colour, the text lift toward onBackground (0..1), and the card alpha. */
class FrostLook(val veil: Color, val lift: Float, val cardAlpha: Float)
