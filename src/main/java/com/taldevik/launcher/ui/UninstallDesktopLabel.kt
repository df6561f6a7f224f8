/*
 * Draws the label in the color scheme's error color as 12sp semibold text. The text is limited to
 * a single line, so a long label never takes a second line.
 */
package com.taldevik.launcher.ui

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
internal fun UninstallDesktopLabel(
    colors: ColorScheme,
    label: String,
) {
    Text(
        label,
        color = colors.error,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        maxLines = 1,
    )
}
