/*
 * Draws one row of a reorderable list of HUD readings inside a lazy list, with a drag handle, a
 * label and an on/off switch. The row reads and writes shared state holders passed into the
 * constructor: the drag index and offset, the grabbed key, the focused key and the map of enabled
 * flags. Each row and the list code around it therefore see the same values. Each call looks up
 * the row's key by index and builds a modifier chain from that state before laying out the
 * children.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DragHandle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex

/**
 * items holds the row keys in display order; the index given to invoke must lie inside it, or the
 * list lookup throws.
 */
internal class HudReadingsRowContent(
    private val items: List<String>,
    private val firstKey: String,
    private val firstFocus: FocusRequester,
    private val dragging: MutableState<Int>,
    private val grabbed: MutableState<String?>,
    private val focusedKey: MutableState<String?>,
    private val dragOffset: MutableFloatState,
    private val enabled: SnapshotStateMap<String, Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val key = items[index]
        // A row counts as dragged if its position matches the drag index or its key matches the
        // grabbed key, so either one alone raises and shades it.
        val isDragged = index == dragging.value || key == grabbed.value
        var rowModifier = Modifier
            .fillMaxWidth()
            .height(ROW_HEIGHT)
            .testTag("hud-row-$key")
        // Only the row whose key equals firstKey gets firstFocus, so requesting that requester
        // moves focus here; if no key matches, no row has it.
        if (key == firstKey) rowModifier = rowModifier.focusRequester(firstFocus)

        // Remembered per key, so the callback is rebuilt only when this slot shows a different
        // key; it gets that key and the shared focusedKey holder.
        val onFocusChanged = remember(key) { HudReadingsFocusChanged(key, focusedKey) }
        // The dragged row is drawn above its neighbours.
        val rowFocus = rowModifier
            .onFocusChanged(onFocusChanged)
            .zIndex(if (isDragged) 1f else 0f)

        // Keyed on index, not key, so a row that moves to a new position gets a new layer block
        // bound to that index, along with the shared dragging and dragOffset states.
        val onRowGraphics = remember(index) { HudReadingsDrag(index, dragging, dragOffset) }
        val rowSurface = rowFocus
            .graphicsLayer(onRowGraphics)
            .clip(Shape12)
            .background(if (isDragged) MaterialTheme.colorScheme.surfaceVariant else MaterialTheme.colorScheme.surface)

        var rowSurfaceWithFocus = rowSurface
        // Only the focused key gets the border; it uses the same Shape12 as the clip, so the
        // outline follows the rounded corners.
        if (key == focusedKey.value) {
            rowSurfaceWithFocus = rowSurfaceWithFocus.border(width = 2.dp, color = LocalPalette.current.signal, shape = Shape12)
        }

        Row(
            modifier = rowSurfaceWithFocus.focusable().padding(start = 4.dp, end = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier.size(width = HANDLE_WIDTH, height = ROW_HEIGHT).testTag("hud-handle-$key"),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Filled.DragHandle,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            val metricLabel = hudMetricLabel(key)
            // If hudMetricLabel returns null for a key, the raw key string is shown instead of a
            // string resource.
            val labelText = if (metricLabel != null) stringResource(metricLabel) else key
            Text(
                text = labelText,
                modifier = Modifier.weight(1f).padding(start = 2.dp),
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = 14.sp,
                maxLines = 1,
            )
            // A key missing from the enabled map shows as off.
            val checked = enabled[key] ?: false
            val focusPropertiesAction = remember { HudReadingsFocusPropertiesAction }
            // Remembered per key, so the toggle always writes to the enabled entry for the key
            // this slot currently shows.
            val onToggle = remember(key) { HudReadingsToggleAction(enabled, key) }
            val toggleSwitch = Modifier.testTag("hud-switch-$key").focusProperties(focusPropertiesAction)
            ToggleSwitch(checked, true, null, toggleSwitch, onToggle)
        }
    }
}
