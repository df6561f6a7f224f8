/*
 * Draws one tappable row of a picker list as a Compose `Row`. A single `active` flag, true only
 * when both `enabled` and `readable` hold, gates touch clicks and the controller confirm modifier
 * and sets the dimming alpha. The icon tint and label colour are picked from `selected`, `accent`
 * and `folder`. The label column takes all width that the icon and trailing note leave.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * One row of a picker list: an optional icon, the label (with a smaller [subtitle] under it)
 * and an optional [trailing] note. A [selected] row is marked in the accent colour, as is an
 * [accent] action row; an unreadable folder or a disabled row is dimmed and ignores taps.
 */
@Composable
fun PickerRow(
    icon: ImageVector?,
    label: String,
    trailing: String? = null,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    focusRequester: FocusRequester? = null,
    subtitle: String? = null,
    selected: Boolean = false,
    folder: Boolean = false,
    readable: Boolean = true,
    isFile: Boolean = false,
    accent: Boolean = false,
    onClick: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    // Either flag can switch the row off: for example, enabled = true with readable = false gives
    // no clicks and alpha 0.45.
    val active = enabled && readable
    val shape = RoundedCornerShape(12.dp)
    // The order of cases sets priority, so a selected folder is tinted primary, not secondary.
    val tint = when {
        selected || accent -> colors.primary
        folder -> colors.secondary
        else -> colors.onSurfaceVariant
    }
    // Order matters here. The clip comes before `clickable`, so the press effect stays inside the
    // rounded shape. Padding comes last, so the whole row of at least 48dp, padding included,
    // takes taps. Alpha dims the icon and all texts together.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .focusGlide(shape)
            .clip(shape)
            .clickable(enabled = active, onClick = onClick)
            .controllerConfirm(active, onClick)
            .alpha(if (active) 1f else 0.45f)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The icon has no content description, so the label text alone describes the row.
        if (icon != null) Icon(icon, contentDescription = null, tint = tint, modifier = Modifier.size(22.dp))
        // The weighted column is measured after the icon and the trailing note, so a long label
        // ellipsizes rather than pushing the note off the row.
        Column(Modifier.weight(1f)) {
            // Only `selected` and `accent` change the label colour; `folder` affects the icon tint
            // alone. File names may wrap to two lines.
            Text(
                label,
                color = if (selected || accent) colors.primary else colors.onSurface,
                fontSize = 15.sp,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                maxLines = if (isFile) 2 else 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (subtitle != null) {
                Text(subtitle, color = colors.onSurfaceVariant, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        // The trailing note has no ellipsis and is measured before the weighted column, so a long
        // note narrows the label instead.
        if (trailing != null) {
            Text(trailing, color = colors.onSurfaceVariant, fontSize = 12.sp, maxLines = 1)
        }
    }
}
