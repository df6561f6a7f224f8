/*
 * Renders an album's track list as a composable panel with search, sort, multi-select and drag
 * reordering, plus the row composable the panel uses for each track. rowsOf turns the album into
 * disc header rows and track rows, and TrackPanel either shows that grouped list or, once a query
 * or non-default sort is active, a flat list of matching tracks. A long-press drag records its
 * start in a DragState, each move clamps the travel and recomputes the drop slot through
 * dragTarget, and release rebuilds the row list and reports the new id order through onReorder.
 * Selection and drag state live in TrackPanel and are passed down to each TrackRow, whose taps
 * either toggle a tick or start playback.
 */
package com.taldevik.launcher.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckBox
import androidx.compose.material.icons.filled.CheckBoxOutlineBlank
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Sort
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.taldevik.launcher.R
import com.taldevik.launcher.frontend.Soundtrack
import com.taldevik.launcher.frontend.SoundtrackCollections
import com.taldevik.launcher.frontend.SoundtrackTracks
import com.taldevik.launcher.playback.SoundtrackController
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * Flattens the album into list rows, keeping the album's own order: for each disc entry, an
 * optional header, then one Item per track. A header is only added for multi-disc albums, and its
 * label is the first track's discLabel, or the disc number as text when that label is null or the
 * disc's list is empty.
 */
private fun rowsOf(album: Soundtrack.Album): List<SoundRow> = buildList {
    album.disc.forEach { (disc, list) ->
        if (album.multiDisc) add(SoundRow.Disc(disc, (list.firstOrNull()?.discLabel ?: "$disc")))
        list.forEach { add(SoundRow.Item(it)) }
    }
}

/**
 * Resolves the menu label for a sort mode; it has to run during composition because stringResource
 * is composable.
 */
@Composable
private fun sortLabel(s: SoundtrackTracks.Sort): String = stringResource(
    when (s) {
        SoundtrackTracks.Sort.DEFAULT -> R.string.soundtracks_sort_default
        SoundtrackTracks.Sort.TITLE_ASC -> R.string.stores_sort_title_asc
        SoundtrackTracks.Sort.TITLE_DESC -> R.string.stores_sort_title_desc
        SoundtrackTracks.Sort.LONGEST -> R.string.soundtracks_sort_longest
        SoundtrackTracks.Sort.SHORTEST -> R.string.soundtracks_sort_shortest
    },
)

/**
 * The album's tracks with a search field, a sort menu and a selection mode.
 * Picked tracks can be saved to a collection ([SavedDialog]), added to the
 * favorites or, when [savedId] is set, removed from that collection.
 * A positive [selectRequest] opens the selection mode; [onReorder] enables
 * dragging rows in the album order and receives the new track ids.
 */
@Composable
fun TrackPanel(
    album: Soundtrack.Album,
    title: String,
    target: PlayTarget,
    refOf: (Soundtrack.Track) -> SoundtrackCollections.TrackRef,
    /** The collection being shown, if any: its tracks can be removed. */
    savedId: Int?,
    selectRequest: Int,
    onReorder: ((List<String>) -> Unit)?,
    modifier: Modifier,
) {
    val ctx = LocalContext.current
    val c = MaterialTheme.colorScheme
    // Search text; together with sort it decides whether the grouped album rows or a flat filtered
    // list is shown.
    val query = remember { mutableStateOf("") }
    val sort = remember { mutableStateOf(SoundtrackTracks.Sort.DEFAULT) }
    val sortOpen = remember { mutableStateOf(false) }
    val selecting = remember { mutableStateOf(false) }
    // Ids of ticked tracks, held as an immutable Set that is replaced on each change so every
    // toggle is a new state value.
    val checked = remember { mutableStateOf<Set<String>>(emptySet()) }
    val savedOpen = remember { mutableStateOf(false) }
    // Leaves selection mode and clears the ticks; shared by Back, Done, the select button and each
    // action that completes a selection.
    fun endSelection() {
        selecting.value = false
        checked.value = emptySet()
    }
    // Reruns only when selectRequest changes: a new positive value turns selection on, while zero,
    // negative values or the same value again do nothing. It never turns selection off.
    LaunchedEffect(selectRequest) {
        if (selectRequest > 0) selecting.value = true
    }
    // Back is only intercepted while selecting; otherwise it reaches outer handlers.
    BackHandler(selecting.value) { endSelection() }
    // Recomputed when album, query or sort change. Default sort with a blank query gives the
    // grouped rows with disc headers; any other combination gives a flat list of matching tracks,
    // sorted by title or duration, with no headers.
    val all = remember(album, query.value, sort.value) {
        val q = query.value
        if (sort.value == SoundtrackTracks.Sort.DEFAULT && q.isBlank()) {
            rowsOf(album)
        } else {
            SoundtrackTracks.sort(
                album.tracks.filter { SoundtrackTracks.matches(q, it.title, it.artist) },
                sort.value,
                { it.title },
                { it.durationMs },
            ).map { SoundRow.Item(it) }
        }
    }
    // Rows in the order left by the last drag; reset when the row ids change.
    val dragIds = all.filterIsInstance<SoundRow.Item>().map { it.track.id }
    // Drag override list, null until a drag commits. It is keyed on dragIds, the ids of the rows
    // in all, so a change of filter, sort or album that alters those ids drops it back to null.
    val rows = remember(dragIds) { mutableStateOf<List<SoundRow>?>(null) }
    // The list actually drawn: the post-drag order if there is one, else the computed rows.
    val shown = rows.value ?: all
    // Reordering needs a reorder callback and the plain album order.
    val canDrag = onReorder != null &&
        sort.value == SoundtrackTracks.Sort.DEFAULT && query.value.isBlank() &&
        selecting.value
    // Id of the lifted track: set in onDragStart and cleared in finishDrag, so it is non-null only
    // while a drag is running.
    val dragId = remember { mutableStateOf<String?>(null) }
    // Pixel offset of the lifted row, already clamped by applyDrag.
    val dragOffset = remember { mutableFloatStateOf(0f) }
    // Index in the drag base where the lifted row would land if released now.
    val dropAt = remember { mutableIntStateOf(0) }
    // Track numbers restart after every disc marker.
    val trackPos = remember(shown) {
        // Example: for [Disc 1, a, b, Disc 2, c] this gives a=1, b=2, c=1. A flat filtered list
        // has no headers, so numbers run 1..n in shown order.
        val m = HashMap<String, Int>()
        var n = 0
        shown.forEach {
            when (it) {
                is SoundRow.Disc -> n = 0
                is SoundRow.Item -> m[it.track.id] = ++n
            }
        }
        m
    }
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // Holds the drag's base list, start index, row height, allowed index range and raw travel, all
    // filled in onDragStart.
    val dragging = remember { DragState() }
    // Clamps the travelled distance to the allowed slots and updates the drop target.
    fun applyDrag() {
        // Example: from=3, lo=1, hi=6 and 50 px rows give a range of -100..150 px, so the row
        // cannot leave its disc. A travel of 130 px rounds 2.6 to 3 slots and dragTarget returns
        // 6; -80 px rounds -1.6 to -2 and lands on 1.
        dragging.total = dragging.total.coerceIn(
            (dragging.lo - dragging.from) * dragging.size,
            (dragging.hi - dragging.from) * dragging.size,
        )
        // Because the clamped total is written back, travel past either end is discarded, so
        // reversing direction moves the row straight away.
        dragOffset.floatValue = dragging.total
        dropAt.intValue = dragTarget(dragging.total, dragging.size, dragging.from, dragging.lo, dragging.hi)
    }
    // Used for both drag end and drag cancel, so a cancelled drag still commits at the current
    // drop slot. The pointer handlers reach it through finishDragLatest.
    val finishDrag: () -> Unit = remember(dragging, listState, rows, scope, onReorder) {
        {
            // Does nothing when no drag started, for example when onDragStart did not find the row
            // in its base.
            if (dragId.value != null) {
                val from = dragging.from
                val to = dropAt.intValue
                // Only reorders when the slot changed and the start index lies inside the base
                // captured at drag start.
                if (to != from && from >= 0 && from < dragging.base.size) {
                    val list = dragging.base.toMutableList()
                    // Remove, then insert at the target index. For example, moving index 2 to 4 in
                    // [D, a, b, c, d] gives [D, a, c, d, b].
                    list.add(to, list.removeAt(from))
                    // The scroll position is read before rows.value changes, then restored at the
                    // same index and offset, so the view does not follow a moved item's key.
                    val firstIndex = listState.firstVisibleItemIndex
                    val firstOffset = listState.firstVisibleItemScrollOffset
                    rows.value = list
                    // Keep the viewport where it was after the rows change.
                    scope.launch { listState.scrollToItem(firstIndex, firstOffset) }
                    // Reports only track ids in their new order; disc headers are left out.
                    onReorder?.invoke(list.filterIsInstance<SoundRow.Item>().map { it.track.id })
                }
                // Clears the lift whether or not the order changed, so every row returns to zero
                // offset.
                dragId.value = null
                dragOffset.floatValue = 0f
                dropAt.intValue = from
            }
        }
    }
    // pointerInput is keyed only on the track id, so its lambdas keep the values from when they
    // were created. These updated-state reads give the drag handlers the current rows and the
    // current finishDrag.
    val latest by rememberUpdatedState(all)
    val finishDragLatest by rememberUpdatedState(finishDrag)
    // Only glows as playing when the playing target is this one.
    val currentId = if (target.belongs) SoundtrackController.currentId else null
    // Scrolls to the playing track when it changes, unless a drag is running.
    val scrolledTo = remember { mutableStateOf<String?>(null) }
    // Runs again when album or currentId changes. A null id clears scrolledTo, so the same track
    // scrolls into view again once something plays. A running drag or an id that was already
    // scrolled to skips the scroll.
    LaunchedEffect(album, currentId) {
        if (currentId == null) {
            scrolledTo.value = null
            return@LaunchedEffect
        }
        if (dragId.value != null || currentId == scrolledTo.value) return@LaunchedEffect
        // The index is taken from all, with disc header rows counted as items.
        val index = all.indexOfFirst { it is SoundRow.Item && it.track.id == currentId }
        if (index >= 0) {
            scrolledTo.value = currentId
            listState.animateScrollToItem(index)
        }
    }
    // Refs for the ticked tracks in album order, not tick order; ids in checked that are not in
    // album.tracks produce no ref.
    val picked = album.tracks
        .filter { it.id in checked.value }
        .map(refOf)

    Column(modifier) {
        Row(
            Modifier.fillMaxWidth().padding(bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Box(Modifier.weight(1f)) {
                // Each keystroke updates query, which recomputes all.
                AdbTextField(
                    query.value,
                    { query.value = it },
                    "",
                    keyboardType = KeyboardType.Text,
                    imeAction = ImeAction.Search,
                    placeholder = stringResource(R.string.soundtracks_search_tracks),
                    singleLine = true,
                )
            }
            Box {
                HeaderIconButton(
                    stringResource(R.string.stores_sort),
                    Icons.Filled.Sort,
                    "tracks-sort",
                ) { sortOpen.value = !sortOpen.value }
                // Only the first entry receives the focus requester the menu passes in.
                AnchoredMenu(
                    sortOpen.value,
                    { sortOpen.value = false },
                    stringResource(R.string.stores_sort),
                ) { first ->
                    SoundtrackTracks.Sort.values().forEachIndexed { i, s ->
                        MenuItem(
                            sortLabel(s),
                            s == sort.value,
                            focusRequester = if (i == 0) first else null,
                        ) {
                            // Picking a mode closes the menu; any mode other than DEFAULT also
                            // turns dragging off.
                            sort.value = s
                            sortOpen.value = false
                        }
                    }
                }
            }
            HeaderIconButton(
                stringResource(R.string.soundtracks_select),
                Icons.Filled.CheckBox,
                "tracks-select",
            ) {
                // Acts as a toggle; leaving selection also clears the ticks.
                if (selecting.value) endSelection() else selecting.value = true
            }
        }
        if (selecting.value) {
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(bottom = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(
                    stringResource(R.string.soundtracks_selected, checked.value.size),
                    Modifier.padding(horizontal = 6.dp),
                    color = c.onSurfaceVariant,
                    fontSize = 13.sp,
                )
                // Ticks the ids of the currently computed rows, so with a query active it only
                // covers the matching tracks.
                TextButton(
                    { checked.value = dragIds.toSet() },
                    Modifier.focusGlide(CircleShape).testTag("tracks-select-all"),
                ) { Text(stringResource(R.string.soundtracks_select_all)) }
                TextButton(
                    { checked.value = emptySet() },
                    Modifier.focusGlide(CircleShape).testTag("tracks-deselect-all"),
                ) {
                    Text(stringResource(R.string.soundtracks_deselect_all))
                }
                // Opens SavedDialog with picked; selection ends when that dialog's callback runs.
                TextButton(
                    { savedOpen.value = true },
                    Modifier.focusGlide(CircleShape).testTag("tracks-add-collection"),
                    enabled = checked.value.isNotEmpty(),
                ) {
                    Text(stringResource(R.string.soundtracks_add_collection))
                }
                TextButton(
                    {
                        // Adds the picked refs under a fixed collection id, then ends selection.
                        SoundtrackCollections.add(ctx, 2000000000, picked)
                        endSelection()
                    },
                    Modifier.focusGlide(CircleShape).testTag("tracks-add-favorites"),
                    enabled = checked.value.isNotEmpty(),
                ) { Text(stringResource(R.string.soundtracks_add_favorites)) }
                if (savedId != null) {
                    TextButton(
                        {
                            // Removes by the raw ids in checked rather than by refs; this button
                            // only exists when savedId is set.
                            SoundtrackCollections.remove(ctx, savedId, checked.value)
                            endSelection()
                        },
                        Modifier.focusGlide(CircleShape).testTag("tracks-remove"),
                        enabled = checked.value.isNotEmpty(),
                    ) { Text(stringResource(R.string.soundtracks_remove)) }
                }
                TextButton({ endSelection() }, Modifier.focusGlide(CircleShape)) {
                    Text(stringResource(R.string.soundtracks_done))
                }
            }
        }
        // The empty message tells an album without tracks apart from a search that matched
        // nothing.
        if (shown.isEmpty()) {
            Text(
                stringResource(
                    if (album.tracks.isEmpty()) R.string.soundtracks_no_tracks
                    else R.string.stores_nothing_matches,
                ),
                Modifier.padding(top = 12.dp),
                color = c.onSurfaceVariant,
                fontSize = 13.sp,
            )
        } else {
            LazyColumn(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color.Black.copy(alpha = 0.28f))
                    .testTag("soundtrack-tracks"),
                listState,
            ) {
                // LazyColumn keys must be unique, so track ids within the album and disc numbers
                // must not repeat. The keys also let each row keep its state while it is moved.
                items(
                    shown,
                    key = { if (it is SoundRow.Item) it.track.id else "disc-" + (it as SoundRow.Disc).number },
                ) { row ->
                    when (row) {
                        is SoundRow.Disc -> Text(
                            row.label,
                            Modifier.padding(start = 12.dp, top = 10.dp, bottom = 4.dp),
                            color = c.onSurfaceVariant,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        is SoundRow.Item -> {
                            val track = row.track
                            val lifted = dragId.value == track.id
                            val pos = shown.indexOf(row)
                            // Rows between the lifted row and its drop slot move aside.
                            val shift = when {
                                dragId.value == null || lifted -> 0f
                                // Example: dragging from 2 to 4 moves rows 3 and 4 up by one row
                                // height; dragging from 4 to 2 moves rows 2 and 3 down. Rows
                                // outside that span stay put.
                                pos in dragging.from + 1..dropAt.intValue -> -dragging.size
                                pos in dropAt.intValue until dragging.from -> dragging.size
                                else -> 0f
                            }
                            // Drag handling is attached only when canDrag holds; otherwise taps
                            // and long presses go to TrackRow alone.
                            val dragModifier = if (canDrag) {
                                // Keyed on the track id, so the gesture detector restarts only
                                // when the row's track changes.
                                Modifier.pointerInput(track.id) {
                                    detectDragGesturesAfterLongPress(
                                        onDragStart = {
                                            val base = rows.value ?: latest
                                            val from = base.indexOf(row)
                                            if (from >= 0) {
                                                // A row only moves within its own disc.
                                                var lo = from
                                                // Scans outwards to the nearest header or list end.
                                                // For [D1, a, b, c, D2, d], dragging b (index 2)
                                                // gives lo=1 and hi=3.
                                                while (lo > 0 && base[lo - 1] is SoundRow.Item) lo--
                                                var hi = from
                                                while (hi < base.lastIndex && base[hi + 1] is SoundRow.Item) hi++
                                                dragging.base = base
                                                dragging.from = from
                                                // This row's measured height in pixels is used as
                                                // the slot size for every row.
                                                dragging.size = size.height.toFloat()
                                                dragging.lo = lo
                                                dragging.hi = hi
                                                dragging.total = 0f
                                                dragOffset.floatValue = 0f
                                                dropAt.intValue = from
                                                dragId.value = track.id
                                            }
                                        },
                                        onDragEnd = { finishDragLatest() },
                                        onDragCancel = { finishDragLatest() },
                                        onDrag = { change, amount ->
                                            change.consume()
                                            dragging.total += amount.y
                                            applyDrag()
                                        },
                                    )
                                }
                            } else {
                                Modifier
                            }
                            // translationY moves the lifted row by the drag offset and the other
                            // rows by their shift without a new layout, and zIndex draws the
                            // lifted row above its neighbours.
                            TrackRow(
                                track,
                                trackPos[track.id] ?: 0,
                                lifted,
                                Modifier
                                    .zIndex(if (lifted) 1f else 0f)
                                    .graphicsLayer { translationY = if (lifted) dragOffset.floatValue else shift }
                                    .then(dragModifier),
                                track.id == currentId,
                                selecting.value,
                                track.id in checked.value,
                                onTap = {
                                    if (selecting.value) {
                                        // Toggles by building a new set, so the state write is
                                        // seen.
                                        checked.value = if (track.id in checked.value) {
                                            checked.value - track.id
                                        } else {
                                            checked.value + track.id
                                        }
                                    } else {
                                        // Outside selection, a tap plays this track within the
                                        // album and passes the target's root and collection.
                                        SoundtrackController.play(ctx, album, title, track.id, root = target.root, collection = target.collection)
                                    }
                                },
                                onLongPress = {
                                    if (!selecting.value) {
                                        // A long press outside selection enters it with only this
                                        // track ticked, replacing whatever was ticked before.
                                        selecting.value = true
                                        checked.value = setOf(track.id)
                                    }
                                },
                            )
                        }
                    }
                }
            }
        }
    }
    // The dialog gets the refs computed in this composition; its callback closes it and ends
    // selection.
    if (savedOpen.value) SavedDialog(picked, null) {
        savedOpen.value = false
        endSelection()
    }
}

/**
 * One track line showing a number, check box or play mark, then the title and duration. selected
 * marks the playing track, and the background gives lifted priority over checked, then playing,
 * then focused.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun TrackRow(
    track: Soundtrack.Track,
    number: Int,
    lifted: Boolean,
    modifier: Modifier,
    selected: Boolean,
    selecting: Boolean,
    checked: Boolean,
    onTap: () -> Unit,
    onLongPress: () -> Unit,
) {
    val c = MaterialTheme.colorScheme
    val palette = LocalPalette.current
    val source = remember { MutableInteractionSource() }
    // Drives the highlight background and border; it reads source, which is also fed by hoverable
    // and combinedClickable.
    val focused = rememberHot(source)
    val shape = RoundedCornerShape(8.dp)
    // The playing track's text and play icon use the signal colour.
    val tint = if (selected) palette.signal else c.onBackground
    Row(
        modifier
            .fillMaxWidth()
            .padding(horizontal = 4.dp, vertical = 1.dp)
            .clip(shape)
            .background(
                when {
                    lifted -> palette.signal.copy(alpha = 0.32f)
                    checked -> palette.signal.copy(alpha = 0.24f)
                    selected -> palette.signal.copy(alpha = 0.14f)
                    focused -> Color.White.copy(alpha = 0.08f)
                    else -> Color.Transparent
                },
            )
            .glideBorder(focused, shape, palette.signal, Color.Transparent)
            .hoverable(source)
            .combinedClickable(
                source,
                LocalIndication.current,
                role = Role.Button,
                // While selecting, a held row is the list's drag, which a long click here would consume.
                onLongClick = onLongPress.takeUnless { selecting },
                onClick = onTap,
            )
            .controllerConfirm { onTap() }
            .padding(horizontal = 10.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // A fixed 28 dp slot keeps titles aligned whether it holds a number, a check box or the
        // play icon.
        Box(Modifier.width(28.dp), contentAlignment = Alignment.CenterEnd) {
            when {
                selecting -> Icon(
                    if (checked) Icons.Filled.CheckBox else Icons.Filled.CheckBoxOutlineBlank,
                    contentDescription = null,
                    Modifier.size(20.dp),
                    tint = if (checked) palette.signal else c.onSurfaceVariant,
                )
                // The triangle is only shown while something is playing.
                selected && SoundtrackController.playing ->
                    Icon(Icons.Filled.PlayArrow, null, Modifier.size(16.dp), tint = tint)
                else -> Text(
                    "$number.",
                    color = if (selected) palette.signal else c.onSurfaceVariant,
                    fontSize = 13.sp,
                    maxLines = 1,
                )
            }
        }
        Text(
            track.title,
            Modifier.weight(1f),
            color = tint,
            fontSize = 14.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Duration is left out for zero or negative lengths.
        if (track.durationMs > 0) Text(
            Soundtrack.formatLength(track.durationMs),
            color = c.onSurfaceVariant,
            fontSize = 13.sp,
            maxLines = 1,
        )
    }
}

/**
 * Destination slot for a drag from [from] after it has travelled [total]
 * pixels over rows [size] pixels high, clamped to [[lo], [hi]].
 */
fun dragTarget(total: Float, size: Float, from: Int, lo: Int, hi: Int): Int =
    (from + (total / size).roundToInt()).coerceIn(lo, hi)
