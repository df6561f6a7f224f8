/*
 * Returns the label as composable content rather than drawing it, so a caller can hand it on as a
 * slot.
 */
package com.taldevik.launcher.ui

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

/**
 * With wrapping off, a label too wide for its space is cut at its end with an ellipsis instead of
 * growing taller.
 */
@Suppress("FunctionName")
// The sign-out label: small, semibold, error-coloured, kept to one line.
internal fun SignOutLabel(colors: ColorScheme, label: String): @Composable () -> Unit = {
    Text(
        text = label,
        color = colors.error,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        overflow = TextOverflow.Ellipsis,
        softWrap = false,
        maxLines = 1
    )
}
