/*
 * Three fixed, fully opaque colours, named value, dim and vram.
 */
package com.taldevik.launcher.ui

import androidx.compose.ui.graphics.Color

internal object LineInk {
    val value = Color(0xFFF2F5F9)
    val dim = Color(0xFF9AA4B2)
    val vram = Color(0xFFC98BFF)
}
