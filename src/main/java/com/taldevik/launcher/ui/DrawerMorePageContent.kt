/*
 * Shows the drawer's extra pages as full-width rows, and each row opens its page through onOpen
 * when it is clicked or confirmed by a controller. An empty list shows a single hint text instead.
 * Each row has one interaction source shared by the hover, click and focus handling, so focus or
 * hover tints the row with the palette's signal colour and a glideBorder outline. The achievements
 * row also shows an unlocked/total counter taken from actions.achievementsProgress.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R

@Composable
internal fun ColumnScope.DrawerMorePageContent(
    pages: List<SessionDrawerPage>,
    colors: ColorScheme,
    onOpen: (SessionDrawerPage) -> Unit,
    pal: Palette,
    track: (String) -> Modifier,
    actions: DrawerActions,
) {
    // There is no early return here: for an empty list the forEach below draws nothing, so the
    // hint is the only content.
    if (pages.isEmpty()) {
        Text(
            stringResource(R.string.drawer_more_empty),
            color = colors.onSurfaceVariant,
            fontSize = 13.sp,
            modifier = Modifier.padding(14.dp, vertical = 12.dp),
        )
    }
    // Each row gets its own interaction source, remembered at its loop position, so hover and
    // focus highlight only that row.
    pages.forEach { sp ->
        val interactionSource = remember { MutableInteractionSource() }
        // Both are always collected, so neither misses an interaction while the other is set.
        val focused = interactionSource.collectIsFocusedAsState().value
        val hovered = interactionSource.collectIsHoveredAsState().value
        // Hover and focus are tracked per row, so a row under the pointer and a controller-focused
        // row can both be highlighted at once.
        val selected = focused || hovered
        val shape = RoundedCornerShape(12.dp)
        // Click and controllerConfirm share this one lambda, so touch, mouse and controller all
        // open the same page.
        val open = { onOpen(sp) }
        // Clip comes before background so the tint follows the rounded corners, and indication is
        // null so the tint and border replace the ripple. Padding comes last, so it insets only
        // the content while the whole row stays clickable.
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .clip(shape)
                .background(
                    if (selected) pal.signal.copy(alpha = 0.12f) else Color.Transparent,
                ).glideBorder(selected, shape, pal.signal)
                .then(track("more-${sp.name.lowercase()}"))
                .testTag("drawer-more-${sp.name.lowercase()}")
                .hoverable(interactionSource)
                .clickable(interactionSource = interactionSource, indication = null, role = Role.Button, onClick = open)
                .controllerConfirm { open() }
                .padding(horizontal = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Icon(sp.icon, null, Modifier.size(22.dp), tint = colors.onSurfaceVariant)
            // weight(1f) lets the title take the remaining width, which pushes the counter to the
            // row's end.
            Text(
                stringResource(sp.title),
                color = colors.onBackground,
                fontWeight = FontWeight.SemiBold,
                fontSize = 15.sp,
                modifier = Modifier.weight(1f),
            )
            if (sp == SessionDrawerPage.ACHIEVEMENTS) {
                // The counter shows only when progress is non-null and total is positive. For
                // example, (3, 10) is formatted through achievements_count_short, while null or
                // (0, 0) shows nothing.
                actions.achievementsProgress
                    ?.takeIf { (_, total) -> total > 0 }
                    ?.let { (unlocked, total) ->
                        Text(
                            stringResource(R.string.achievements_count_short, unlocked, total),
                            color = pal.signal,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
            }
        }
    }
}
