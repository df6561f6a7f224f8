/*
 * Draws a fixed label on one line in the palette's signal colour, at 15 sp and semi-bold.
 */
package com.taldevik.launcher.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal class InstallWhereLabel(
    private val palette: Palette,
    private val label: String
) {

    /**
     * Palette and text are set at construction, so each call draws the same label.
     */
    @Composable
    operator fun invoke() {
        Text(
            text = label,
            color = palette.signal,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1
        )
    }
}
