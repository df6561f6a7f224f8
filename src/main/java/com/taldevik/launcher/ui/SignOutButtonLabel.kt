/*
 * Draws the sign-out button's label in the theme's error color as one 12sp semibold line, ending
 * in an ellipsis when it does not fit.
 */
package com.taldevik.launcher.ui

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

@Composable
internal fun SignOutButtonLabel(colors: ColorScheme, text: String) {
    Text(
        text,
        color = colors.error,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}
