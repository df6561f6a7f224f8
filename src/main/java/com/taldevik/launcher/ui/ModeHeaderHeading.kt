/*
 * Picks what fills the mode header's heading slot; when lead is given the title is never drawn,
 * and the title fallback uses the theme's onBackground color.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Heading for the mode header: the lead content when given, otherwise the title text. */
@Composable
internal fun ModeHeaderHeading(
    lead: (@Composable () -> Unit)?,
    title: String,
    colors: ColorScheme,
) {
    if (lead != null) {
        lead()
    } else {
        // The title stays on one bold 15sp line with 4dp of padding on each side.
        Text(
            text = title,
            color = colors.onBackground,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            modifier = Modifier.padding(horizontal = 4.dp),
        )
    }
}
