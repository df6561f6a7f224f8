/*
 * Draws a strip of pill-shaped tabs whose look follows only the selected index passed in; the
 * strip keeps no selection state of its own. A single lambda builds each pill and is reused by
 * both layouts: a FlowRow when wrapping, otherwise a Row that scrolls horizontally only when the
 * tabs take their own widths. Taps report the index back through onSelect, and the caller decides
 * what becomes selected.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A row of pill tabs, the [selected] one filled; a tap reports its index to [onSelect]. The tabs
 * share the width when [fillWidth], else take their own; [wrap] flows them onto more lines instead
 * of scrolling; [compact] makes them shorter.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun TabStrip(
    labels: List<String>,
    selected: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    enabled: Boolean = true,
    wrap: Boolean = false,
    fillWidth: Boolean = true,
) {
    val c = MaterialTheme.colorScheme
    // Declared as a RowScope extension so Modifier.weight is available inside both Row and FlowRow
    // content.
    val tab: @Composable RowScope.(Int, String) -> Unit = { i, label ->
        val on = i == selected
        Box(
            (if (fillWidth && !wrap) Modifier.weight(1f) else Modifier)
                .heightIn(min = if (compact) 30.dp else 38.dp)
                .clip(RoundedCornerShape(50))
                .background(if (on) c.primary else c.surfaceVariant)
                .clickable(enabled = enabled, role = Role.Tab) { onSelect(i) }
                .semantics { this.selected = on }
                .testTag("tab-$i")
                .padding(horizontal = if (compact) 10.dp else 14.dp, vertical = if (compact) 4.dp else 8.dp),
            contentAlignment = Alignment.Center,
        ) {
            // One line with an ellipsis keeps pills the same height when shared width makes a
            // label too long.
            Text(
                label, color = if (on) c.onPrimary else c.onSurfaceVariant,
                fontSize = if (compact) 12.sp else 14.sp, fontWeight = if (on) FontWeight.SemiBold else FontWeight.Normal,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
    }
    // FlowRow spaces pills by 6dp both across and between lines.
    if (wrap) {
        FlowRow(
            modifier,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) { labels.forEachIndexed { i, label -> tab(i, label) } }
    } else {
        // Scrolling is added only when tabs take their own width; weighted pills divide the row's
        // bounded width instead.
        Row(
            modifier.then(if (fillWidth) Modifier else Modifier.horizontalScroll(rememberScrollState())),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) { labels.forEachIndexed { i, label -> tab(i, label) } }
    }
}
