/*
 * Draws a drawer outline button's caption as one line of 13 sp semibold text, with the caller's
 * modifier applied to the Text.
 */
package com.taldevik.launcher.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
internal fun DrawerOutlineButtonLabel(text: String, modifier: Modifier) {
    Text(
        text,
        modifier = modifier,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
        maxLines = 1,
    )
}
