/*
 * Draws a single-choice tab strip: a rounded, tinted track holding one equal-width segment per
 * option, where the segment whose value equals [selected] is filled with the primary colour.
 * Tapping any segment, including the selected one, calls onSelect with its value. The strip keeps
 * no state of its own, so the fill only moves once the caller passes the new value back in as
 * selected.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A row of equal segments, one per option (value to label); the [selected] one is filled.
 * [tag] adds each segment's own modifier (test tag, focus tracking).
 */
@Composable
internal fun <T> SegmentedTabs(
    options: List<Pair<T, String>>,
    selected: T,
    modifier: Modifier = Modifier,
    tag: (T) -> Modifier = { Modifier },
    onSelect: (T) -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    Row(
        modifier
            .clip(RoundedCornerShape(10.dp))
            .background(colors.surfaceVariant.copy(alpha = 0.6f))
            .padding(3.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Values are compared with ==, so two options sharing a value both show as selected, and
        // an empty list leaves an empty track.
        options.forEach { (value, label) ->
            val on = value == selected
            // weight(1f) splits the row equally whatever the label lengths; tag(value) comes
            // before clickable, so the caller's modifier wraps the clickable segment.
            Box(
                Modifier
                    .weight(1f)
                    .heightIn(min = 34.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(if (on) colors.primary else Color.Transparent)
                    .then(tag(value))
                    .clickable(role = Role.Tab) { onSelect(value) }
                    .padding(horizontal = 8.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    label,
                    color = if (on) colors.onPrimary else colors.onBackground,
                    fontSize = 13.sp,
                    fontWeight = if (on) FontWeight.SemiBold else FontWeight.Normal,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
