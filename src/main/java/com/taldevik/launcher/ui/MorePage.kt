/*
 * Builds the launcher's "more" page as a scrolling grid of tiles, one for each key from
 * NavTabs.more(state). MorePage works out a column count from the available width, splits the keys
 * into rows and hands each tile a callback that opens its destination. MoreTile draws one tile:
 * its icon, label, badge dot and count come from the shared rail helpers for that key. Focus
 * highlighting is driven by an interaction source local to each tile. Only the very first tile
 * gets paneEntry; every other tile gets paneItem keyed by "more:" plus its key.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R

@Composable
fun MorePage(state: FrontEndState, actions: FrontEndActions, onSelect: (String) -> Unit, modifier: Modifier) {
    // The keys are read from state on every recomposition. The open lambda below is remembered
    // keyed on actions and onSelect, so tiles get the same callback until one of those changes.
    val tabs = NavTabs.more(state)
    // The components tab opens its own overlay instead of a page.
    val open = remember(actions, onSelect) {
        { key: String -> if (key == "components") actions.onComponents(true) else onSelect(key) }
    }
    Column(modifier = modifier.verticalScroll(rememberScrollState())) {
        PageHeader(stringResource(R.string.rail_more)) {}
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // Adding one gap to the width accounts for n cards having only n-1 gaps. For example,
            // 700dp gives (700+12)/(160+12)=4.14, so 4 columns. 360dp gives 2.16, so 2 columns.
            // 1200dp gives 7.04, which is clamped to 5.
            val gap = 12.dp
            val minCard = 160.dp
            // As many columns of at least minCard as fit, between 2 and 5.
            val cols = ((maxWidth + gap) / (minCard + gap)).toInt().coerceIn(2, 5)
            Column(verticalArrangement = Arrangement.spacedBy(gap)) {
                // chunked leaves the last row shorter whenever the key count is not a multiple of
                // cols. The row and column indexes are used only to pick out the first tile.
                tabs.chunked(cols).forEachIndexed { rowIndex, rowKeys ->
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(gap)) {
                        rowKeys.forEachIndexed { colIndex, key ->
                            MoreTile(
                                state = state, key = key, isFirst = rowIndex == 0 && colIndex == 0,
                                modifier = Modifier.weight(1f), onClick = { open(key) },
                            )
                        }
                        // The spacers take the empty slots at equal weight. With 7 keys and 3
                        // columns, the last row holds one tile and two spacers, so that tile keeps
                        // one-third width instead of stretching across the row.
                        repeat(cols - rowKeys.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
            }
        }
    }
}

@Composable
private fun MoreTile(
    state: FrontEndState,
    key: String,
    isFirst: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    val palette = LocalPalette.current
    val (labelRes, icon) = railLabelIcon(key)
    // Both hoverable and clickable report into this one source, and rememberHot reads it to decide
    // whether the tile is drawn highlighted.
    val source = remember { MutableInteractionSource() }
    val focused = rememberHot(source)
    val shape = RoundedCornerShape(18.dp)
    val count = railCount(state, key)
    // clip comes before both backgrounds so the surface fill and the focus tint follow the rounded
    // shape. controllerConfirm runs the same onClick as a tap.
    Box(
        modifier = modifier
            .then(if (isFirst) Modifier.paneEntry() else Modifier.paneItem("more:$key"))
            .testTag("more-$key")
            .height(112.dp)
            .clip(shape)
            .background(colors.surface)
            .then(if (focused) Modifier.background(palette.signal.copy(alpha = 0.12f)) else Modifier)
            .glideBorder(focused, shape, palette.signal, palette.line)
            .hoverable(source)
            .clickable(interactionSource = source, indication = LocalIndication.current, role = Role.Tab, onClick = onClick)
            .controllerConfirm { onClick() },
        contentAlignment = Alignment.Center,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(
                icon, null, modifier = Modifier.size(30.dp),
                tint = if (focused) palette.signal else colors.onSurfaceVariant
            )
            Text(
                stringResource(labelRes), color = colors.onBackground, fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(horizontal = 8.dp)
            )
        }
        // The badge dot and the count pill are both anchored to the top-end corner. The pill is
        // drawn later, so it sits above the dot.
        if (railBadge(state, key)) {
            Box(
                Modifier.align(Alignment.TopEnd).padding(12.dp).size(9.dp).clip(CircleShape)
                    .background(attentionAmber)
            )
        }
        // A count of zero or below shows no pill.
        if (count > 0) {
            Box(Modifier.align(Alignment.TopEnd).padding(10.dp)) { CountPill(count) }
        }
    }
}
