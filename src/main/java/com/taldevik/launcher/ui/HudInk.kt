/*
 * Fixed colours the HUD draws with, kept in one object so every panel shares them; tile alone is
 * translucent.
 */
package com.taldevik.launcher.ui

import androidx.compose.ui.graphics.Color

/** The HUD's palette. */
internal object HudInk {
    val value = Color(0xFFF2F5F9)
    val dim = Color(0xFF9AA4B2)
    val low = Color(0xFFE4E8EE)
    val vram = Color(0xFFC98BFF)
    val sep = Color(0xFF5D6876)
    val header = Color(0xFFEAF4FF)
    val amber = Color(0xFFFFB74D)
    val tile = Color(0x0EFFFFFF)
}
