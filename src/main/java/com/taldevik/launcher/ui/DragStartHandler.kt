/*
 * Starts a track drag: it finds the pressed track in the list being shown, finds the run of
 * neighbouring tracks on the same disc, and measures the row pitch from the laid-out items. It
 * stores all of this in the shared DragState that DragMove and finishDrag then read.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset

internal class DragStartHandler(
    private val listState: LazyListState,
    private val drag: DragState,
    private val id: String,
    private val working: MutableState<List<SoundRow>?>,
    private val rowsNow: State<List<SoundRow>>,
    private val dragTotal: MutableFloatState,
    private val dragTo: MutableIntState,
    private val dragId: MutableState<String?>,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        val cur = working.value ?: rowsNow.value
        // A track missing from the rows returns before dragId is set, so DragMove ignores the rest
        // of the gesture.
        val idx = cur.indexOfFirst { it is SoundRow.Item && it.track.id == id }
        if (idx < 0) return

        val disc = (cur[idx] as SoundRow.Item).track.disc
        // Widens to the neighbouring rows of the same disc, stopping at a heading; for rows [Disc
        // 1, A, B, Disc 2, C] with B at index 2, lo becomes 1 and hi stays 2.
        var lo = idx; while (lo > 0 && (cur[lo - 1] as? SoundRow.Item)?.track?.disc == disc) lo--
        var hi = idx; while (hi < cur.lastIndex && (cur[hi + 1] as? SoundRow.Item)?.track?.disc == disc) hi++

        // Pitch from the measured on-screen items.
        val visible = listState.layoutInfo.visibleItemsInfo
        val dragged = visible.firstOrNull { it.key == id }
        // With the dragged item out of view the index is -2 plus or minus 1, which matches no
        // item, so both neighbours stay null.
        val curHeader = visible.firstOrNull { it.index == (dragged?.index ?: -2) + 1 && it.key != "disc-0" && cur.getOrNull(idx + 1) is SoundRow.Item }
        val prevHeader = visible.firstOrNull { it.index == (dragged?.index ?: -2) - 1 && cur.getOrNull(idx - 1) is SoundRow.Item }
        // Distance to the next visible track row, else from the previous one;
        // the dragged row's own height when neither is in view.
        val pitch = when {
            // For example, the dragged row at offset 300 and the next track at 372 give a pitch of
            // 72 pixels per slot.
            dragged != null && curHeader != null -> (curHeader.offset - dragged.offset).toFloat()
            dragged != null && prevHeader != null -> (dragged.offset - prevHeader.offset).toFloat()
            dragged != null -> dragged.size.toFloat()
            else -> 0f
        }.takeIf { it > 0f } ?: 1f

        // drag.index maps each track id to its position in the base snapshot; heading rows are
        // left out.
        drag.base = cur; drag.index = cur.mapIndexedNotNull { i, r -> if (r is SoundRow.Item) r.track.id to i else null }.toMap(HashMap())
        drag.from = idx; drag.lo = lo; drag.hi = hi; drag.size = pitch; drag.total = 0.0f
        dragTotal.floatValue = 0.0f; dragTo.intValue = idx; dragId.value = id
    }
}
