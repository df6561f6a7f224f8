/*
 * Draws a small, uppercased, letter-spaced label in the muted surface-variant colour, set in from
 * the start edge, to head a block of rows; the caller sets only the text and the space above it.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The small caps label above a section of a page, [topPadding] above it. */
@Composable
fun SectionLabel(text: String, topPadding: Dp = 8.dp) {
    // The text is uppercased here, so callers pass normal case; the start inset and the 4 dp gap
    // below are fixed.
    Text(
        text.uppercase(),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = 1.sp,
        modifier = Modifier.padding(start = 16.dp, top = topPadding, bottom = 4.dp),
    )
}
