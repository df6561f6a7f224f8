/*
 * Renders the outline button text on one line at 13 sp semibold, applying the modifier the caller
 * supplies. OutlineButtonContent passes it to ProgressLabel as a lambda.
 */
package com.taldevik.launcher.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal class OutlineButtonLabel(
    private val text: String,
) {
    @Composable
    operator fun invoke(m: Modifier) {
        Text(
            text, m,
            fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )
    }
}
