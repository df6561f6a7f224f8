package com.taldevik.launcher.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/** Resolved frost look: the veil colour, the lift, and the card alpha. */
internal class FrostLook(val veil: Color, val lift: Dp, val cardAlpha: Float)
