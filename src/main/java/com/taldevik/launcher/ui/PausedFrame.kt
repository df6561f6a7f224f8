package com.taldevik.launcher.ui

import android.graphics.Rect

import androidx.compose.ui.graphics.ImageBitmap

/** A still [image] together with its [bounds]. */
class PausedFrame(val image: ImageBitmap, val bounds: Rect)
