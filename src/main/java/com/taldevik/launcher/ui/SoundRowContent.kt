/*
 * Renders one lazy-list row of an album's track list and, when reordering is allowed, drives
 * drag-to-reorder of picked tracks. Drag state is shared through the caller's holders: dragId
 * names the lifted track, dragTotal adds up the vertical finger offset, and dragTo holds the
 * target slot that every row reads in its graphics layer to decide whether to slide. The
 * long-press gesture built by trackDragGesture writes these holders, and the callback read from
 * finishNow runs on both drag end and cancel. Tap and hold handlers are built around one lambda
 * that toggles the track in the picked set.
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.taldevik.launcher.R
import com.taldevik.launcher.frontend.Soundtrack
import java.util.HashMap

/**
 * Draws one row of an album's track list: a disc header or a track.
 */
@Composable
internal fun LazyItemScope.SoundRowContent(
    index: Int,
    items: List<SoundRow>,
    colors: ColorScheme,
    canReorder: Boolean,
    drag: DragState,
    working: MutableState<List<SoundRow>?>,
    rowsNow: State<List<SoundRow>>,
    state: LazyListState,
    finishNow: State<() -> Unit>,
    numbers: HashMap<String, Int>,
    current: String?,
    ctx: Context,
    album: Soundtrack.Album,
    title: String,
    target: PlayTarget,
    picked: MutableState<Set<String>>,
    dragId: MutableState<String?>,
    dragTotal: MutableFloatState,
    dragTo: MutableIntState,
    selecting: MutableState<Boolean>,
) {
    // The index must lie within items, or List.get throws.
    val row = items[index]
    when (row) {
        is SoundRow.Disc -> Text(
            stringResource(R.string.soundtracks_disc, row.label),
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White.copy(alpha = 0.12f))
                .padding(horizontal = 12.dp, vertical = 8.dp),
            color = colors.onBackground,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
        )
        is SoundRow.Item -> {
            // The track id keys selection, drag identity, the current-track match and the lookup
            // in numbers.
            val id = row.track.id
            // Toggles this track in the picked set.
            val flip = {
                picked.value =
                    if (id in picked.value) picked.value - id else picked.value + id
            }
            // True only for the row whose drag is in flight; it sets the zIndex and is passed on
            // to TrackRow.
            val lifted = dragId.value == id
            // Only a picked row in a reorderable list gets the drag gesture; a track that is not
            // picked keeps a plain long-press selector.
            val reorder = canReorder && id in picked.value
            // While a drag is in flight the lifted row is drawn on top and follows
            // the gesture; the rows it passes slide one slot to make room.
            val modifier =
                (if (canReorder) {
                    // zIndex 1 keeps the lifted row drawn above the neighbours it overlaps while
                    // translated.
                    Modifier
                        .zIndex(if (lifted) 1f else 0f)
                        .graphicsLayer {
                            // State read inside graphicsLayer invalidates only the layer, so drag
                            // movement updates positions without recomposing the row.
                            val under = dragId.value
                            translationY =
                                if (under == null) {
                                    // With no drag in progress every row rests at its laid-out
                                    // position.
                                    0f
                                } else {
                                    when {
                                        // The lifted row moves by the whole offset the gesture adds.
                                        dragId.value == id -> dragTotal.floatValue
                                        // Rows between the lifted row's start and its target
                                        // shift one row's height towards the start.
                                        else -> {
                                            // A track missing from the drag's index map gets -1
                                            // and never moves.
                                            val at = drag.index[id] ?: -1
                                            // from is the lifted row's starting slot, and to is
                                            // the slot the gesture points at now.
                                            val from = drag.from
                                            val to = dragTo.intValue
                                            when {
                                                at < 0 -> 0f
                                                // Dragging down with from 2 and to 5 moves the rows
                                                // at 3, 4 and 5 up one row height; when to equals
                                                // from, no row shifts.
                                                from < to &&
                                                    at in (from + 1)..to -> -drag.size
                                                // Dragging up with from 5 and to 2 moves the rows at
                                                // 2, 3 and 4 down one row height; slot from itself
                                                // is excluded.
                                                to < from && at in to until from -> drag.size
                                                else -> 0f
                                            }
                                        }
                                    }
                                }
                        }
                } else {
                    // Without reordering no layer is added, so no row translates.
                    Modifier
                }).let { base ->
                    if (reorder) {
                        // The id key restarts gesture detection when this slot shows a different
                        // track; a changed block alone does not restart it.
                        base.pointerInput(
                            id,
                            remember(working, rowsNow, id, state, drag, finishNow) {
                                // dragTotal, dragTo and dragId are not remember keys, so the
                                // lambda keeps the holders it captured for the current key set.
                                trackDragGesture(
                                    state, drag, id, working, rowsNow,
                                    dragTotal, dragTo, dragId, finishNow,
                                )
                            },
                        )
                    } else {
                        // An unpicked row gets no drag handler and uses the long-press selector
                        // below.
                        base
                    }
                }
            // Rebuilt only when a key changes; selecting is not a key, so the holder captured
            // first is kept.
            val onTap = remember(flip, id, current, ctx, album, title, target) {
                TrackPlayClick(flip, id, current, ctx, album, title, target, selecting)
            }
            // A picked row that can be reordered takes no long press; its drag gesture does.
            val onHold =
                if (reorder) {
                    // TrackRow then receives an empty hold action, which leaves the long press to
                    // detectDragGesturesAfterLongPress.
                    null
                } else {
                    remember(flip, id) { TrackSelectClick(flip, id, selecting, picked) }
                }
            // Positional arguments: track, displayed number, lifted, modifier, whether this is the
            // current track, selection mode, picked, tap and hold.
            TrackRow(
                row.track,
                // Reindexed number where one was computed, else the track's own.
                numbers[id] ?: row.track.number,
                lifted,
                modifier,
                id == current,
                selecting.value,
                id in picked.value,
                onTap,
                onHold ?: {},
            )
        }
    }
}

/**
 * The long-press drag of a picked track: it starts with [DragStartHandler], follows the finger
 * within the track's disc and ends through [finishNow].
 */
private fun trackDragGesture(
    state: LazyListState,
    drag: DragState,
    id: String,
    working: MutableState<List<SoundRow>?>,
    rowsNow: State<List<SoundRow>>,
    dragTotal: MutableFloatState,
    dragTo: MutableIntState,
    dragId: MutableState<String?>,
    finishNow: State<() -> Unit>,
): suspend PointerInputScope.() -> Unit = {
    detectDragGesturesAfterLongPress(
        onDragStart = DragStartHandler(state, drag, id, working, rowsNow, dragTotal, dragTo, dragId),
        onDrag = { change, amount ->
            // Only the drag this row started moves it.
            if (dragId.value == id) {
                // Consuming the change marks this movement as handled for other pointer handlers,
                // such as the list's scrolling.
                change.consume()
                // The offset adds up from drag start: moves of +30 then -10 px leave dragTotal at
                // 20, which the lifted row uses as its translation.
                dragTotal.floatValue += amount.y
                // The target slot is recomputed on every move from the total offset, row size,
                // start slot and the lo and hi bounds, and the rows being passed read it to slide.
                dragTo.intValue = dragTarget(dragTotal.floatValue, drag.size, drag.from, drag.lo, drag.hi)
            }
        },
        onDragEnd = { finishNow.value() },
        onDragCancel = { finishNow.value() },
    )
}
