/*
 * Supplies the track panel's lazy list. TrackListContent holds every value the rows need and, when
 * the list builds its content, hands them with the LazyListScope to trackListContent. That
 * function emits one item per row and leaves each row's drawing, dragging, selection and playback
 * to SoundRowContent. The drag, selection and working-list states are shared objects passed
 * through unchanged, so all rows read and write the same ones.
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.taldevik.launcher.frontend.Soundtrack

/** Lazy-list content of the track panel. */
internal class TrackListContent(private val rows: List<SoundRow>, private val colorScheme: ColorScheme, private val dense: Boolean, private val dragState: DragState, private val working: MutableState<List<SoundRow>?>, private val rowsNow: State<List<SoundRow>>, private val listState: LazyListState, private val finishNow: State<() -> Unit>, private val indexMap: HashMap<String, Int>, private val currentId: String, private val context: Context, private val album: Soundtrack.Album, private val title: String, private val target: PlayTarget, private val selecting: MutableState<Boolean>, private val picked: MutableState<Set<String>>, private val dragTotal: MutableFloatState, private val dragTo: MutableIntState, private val dragId: MutableState<String?>) : (LazyListScope) -> Unit {

    override fun invoke(scope: LazyListScope) {
        // Passes the captured values straight through; rows is the list fixed when this object was
        // built.
        trackListContent(rows,colorScheme,dense,dragState,working,rowsNow,listState,finishNow,indexMap,currentId,context,album,title,target,selecting,picked,dragTotal,dragTo,dragId,scope)
    }
}

/**
 * The rows of the track list: disc headings keyed "disc-<n>" and tracks keyed by their id (the
 * drag code finds rows by these keys). [dense] lists allow reordering.
 */
private fun trackListContent(
    rows: List<SoundRow>,
    colorScheme: ColorScheme,
    dense: Boolean,
    dragState: DragState,
    working: MutableState<List<SoundRow>?>,
    rowsNow: State<List<SoundRow>>,
    listState: LazyListState,
    finishNow: State<() -> Unit>,
    indexMap: HashMap<String, Int>,
    currentId: String,
    context: Context,
    album: Soundtrack.Album,
    title: String,
    target: PlayTarget,
    selecting: MutableState<Boolean>,
    picked: MutableState<Set<String>>,
    dragTotal: MutableFloatState,
    dragTo: MutableIntState,
    dragId: MutableState<String?>,
    scope: LazyListScope,
) {
    // Keys follow the row rather than its position, so after a drop reorders the rows each item
    // keeps its key and DragStartHandler can still find the dragged row by its track id; Compose
    // requires these keys to be unique within the list.
    scope.items(
        rows.size,
        key = { i ->
            when (val row = rows[i]) {
                is SoundRow.Disc -> "disc-${row.number}"
                is SoundRow.Item -> row.track.id
            }
        },
    ) { i ->
        SoundRowContent(
            i, rows, colorScheme, dense, dragState, working, rowsNow, listState, finishNow, indexMap,
            currentId, context, album, title, target, picked, dragId, dragTotal, dragTo, selecting,
        )
    }
}
