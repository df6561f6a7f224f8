package com.taldevik.launcher.ui

import androidx.compose.ui.graphics.Color

/** A single spark's position, size, colour and lead. */
internal class Spark(val x: Float, val y: Float, val size: Float, val color: Color, val lead: Float)
