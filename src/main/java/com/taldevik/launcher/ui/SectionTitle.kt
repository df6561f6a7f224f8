/*
 * Two one-line text pieces for detail panels: a bold heading that may carry a muted subtitle
 * beneath it, and a semibold value in a colour the caller chooses. An overlong heading or value is
 * cut with an ellipsis instead of wrapping.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A section's heading, with an optional [subtitle] under it. */
@Composable
fun SectionTitle(title: String, subtitle: String?) {
    // The 4 dp bottom gap moves under the subtitle when there is one, so the block ends 4 dp above
    // what follows in both cases.
    Text(
        title,
        color = MaterialTheme.colorScheme.onBackground,
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier.padding(top = 12.dp, bottom = if (subtitle == null) 4.dp else 0.dp),
    )
    if (subtitle != null) {
        Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp,
            modifier = Modifier.padding(bottom = 4.dp))
    }
}

/** A value shown in a detail panel's row, in [color]. */
@Composable
fun PanelValue(text: String, color: Color) {
    Text(text, color = color, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1,
        overflow = TextOverflow.Ellipsis)
}
