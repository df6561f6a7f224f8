/*
 * Renders the settings group for ordering navigation tabs and showing or hiding them, with bar
 * tabs first and overflow tabs after. The tabs are handled as one flat list of ids in which a
 * sentinel row marks the split between the bar and the overflow list. SortableRows owns the
 * interaction: pointer drags by the handle and keyboard grabs by key. Each move builds a new list
 * and passes it to commit. TabsSettingsGroup then cuts that list at the sentinel and hands the two
 * halves to NavTabs.rearrange. The list is read through a lambda, so every move starts from the
 * order left by the previous commit.
 */
package com.taldevik.launcher.ui

import android.view.KeyEvent
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DragHandle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.taldevik.launcher.R

/**
 * Sentinel id for the bar/overflow split. Rows are matched by string equality, so it must differ
 * from every tab id.
 */
private const val MORE_LINE = "|more|"

/**
 * Row height. SortableRows also divides a press's y by this height to find the row, so every row
 * must be laid out at exactly this height.
 */
private val TAB_ROW = 52.dp

/**
 * Used as the handle box width in TabRow and, in SortableRows, as the x limit a press must stay
 * within to start a drag.
 */
private val TAB_HANDLE = 44.dp

/**
 * Example: bar [a, b] and more [c] give [a, b, MORE_LINE, c].
 */
fun tabRows(bar: List<String>, more: List<String>): List<String> =
    bar + MORE_LINE + more

/**
 * Returns a new list with key moved by step places, or null if key is absent or the target index
 * is out of range. Example: [a, b, c], key a, step 1 gives from 0 and to 1; removing a leaves [b,
 * c], and inserting it at 1 gives [b, a, c]. With step -1, to is -1, so the result is null. With
 * duplicate ids, only the first one is found.
 */
fun moveTabRow(rows: List<String>, key: String, step: Int): List<String>? {
    val from = rows.indexOf(key)
    val to = from + step
    if (from < 0 || to !in rows.indices) return null
    return rows.toMutableList().also { it.add(to, it.removeAt(from)) }
}

/** The tab order settings: bar tabs, the more line, then the overflow tabs. */
@Composable
fun TabsSettingsGroup(host: MenuHost, s: FrontEndState, a: FrontEndActions) {
    val ctx = LocalContext.current
    val reveal = remember { BringIntoViewRequester() }
    // When asked to focus the tabs, wait a frame for layout, then scroll
    // this group into view.
    LaunchedEffect(Unit) {
        // The effect runs once per entry into composition, and clearing the flag keeps later
        // entries from scrolling again.
        if (!SetupTabs.focusTabs) return@LaunchedEffect
        SetupTabs.focusTabs = false
        // Waits one frame so the group has been laid out before it asks to be brought into view.
        withFrameNanos { }
        reveal.bringIntoView()
    }
    // The rows and commit lambdas are captured by long-lived gesture and key handlers, so they
    // read s through this updated state rather than a stale copy.
    val state by rememberUpdatedState(s)
    fun setShown(tab: String, shown: Boolean) = NavTabs.setHidden(ctx, tab, !shown)
    // Rebuilt on each call from the current state: listed tabs not in NavTabs.shelved go before
    // the line, and shelved tabs go after it.
    val rows = {
        val listed = NavTabs.listed(state)
        tabRows(
            listed.filter { it !in NavTabs.shelved },
            listed.filter { it in NavTabs.shelved },
        )
    }
    // Precondition: next contains MORE_LINE, which holds because SortableRows only reorders the
    // list. Everything before its first index becomes the bar and everything after becomes the
    // overflow.
    val commit: (List<String>) -> Unit = { next ->
        val cut = next.indexOf(MORE_LINE)
        NavTabs.rearrange(ctx, state, next.subList(0, cut), next.subList(cut + 1, next.size))
    }
    Box(Modifier.bringIntoViewRequester(reveal)) {
        SettingsGroup(stringResource(R.string.setup_group_tabs)) {
            SortableRows(
                rows = rows,
                commit = commit,
                movable = { it != MORE_LINE },
                rowHeight = TAB_ROW,
                handleHeight = TAB_HANDLE,
                onActivate = { tab ->
                    if (NavTabs.hideable(tab)) {
                        // Flips visibility: a hidden tab is shown, and any other placement is
                        // hidden.
                        setShown(tab, NavTabs.place(state, tab) == TabPlace.HIDDEN)
                    }
                },
            ) { id, dragging, offsetY, keyGrab, handle, onFocus ->
                if (id == MORE_LINE) {
                    // The line is not movable, so SortableRows passes it a plain Modifier and no
                    // focus handling, and it needs none of the row parameters.
                    MoreLine()
                } else {
                    // The handle modifier goes in as the card's modifier, so the key handling and
                    // bring-into-view request attach to the focusable card.
                    TabRow(
                        id,
                        NavTabs.place(s, id) != TabPlace.HIDDEN,
                        NavTabs.hideable(id),
                        dragging,
                        offsetY,
                        keyGrab,
                        handle,
                        onFocus,
                    ) { setShown(id, it) }
                }
            }
        }
    }
}

/** The dividing line that carries the bar/overflow split as data. */
@Composable
fun MoreLine(height: Dp = TAB_ROW) {
    val c = MaterialTheme.colorScheme
    val p = LocalPalette.current
    Column(
        Modifier
            .fillMaxWidth()
            .height(height)
            .testTag("tab-more-line"),
    ) {
        // Weight fills the height left over after the 1dp bottom rule.
        Row(
            Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(c.surfaceVariant.copy(alpha = 0.35f))
                .padding(horizontal = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // railLabelIcon returns a pair; only its second part, the icon, is used here.
            val icon = (railLabelIcon("more")).second
            Icon(icon, null, Modifier.size(18.dp), c.onSurfaceVariant)
            Text(
                stringResource(R.string.rail_more).uppercase(),
                color = c.onSurfaceVariant,
                fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                letterSpacing = 1.5.sp,
            )
            // A thin rule that takes up the width left after the icon and label.
            Box(Modifier.weight(1f).height(1.dp).background(p.line2))
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(p.line))
    }
}

/** One tab card: drag handle, icon and name, key hint and shown toggle. */
@Composable
internal fun TabRow(
    id: String,
    shown: Boolean,
    enabled: Boolean,
    dragging: Boolean,
    offsetY: Float,
    keyGrab: String?,
    modifier: Modifier,
    onFocus: (Boolean) -> Unit,
    onToggle: (Boolean) -> Unit,
) {
    val c = MaterialTheme.colorScheme
    val p = LocalPalette.current
    // A pair of label string resource and icon for this id.
    val (labelRes, icon) = railLabelIcon(id)
    val label = stringResource(labelRes)
    // One interaction source feeds both hover and focus, and its result drives the border drawn by
    // glideBorder.
    val src = remember { MutableInteractionSource() }
    val focused = src.rememberHot()
    // The given modifier comes before focusable, so its key handler sees this card's events. The
    // translation is applied in graphicsLayer, so only drawing moves while layout slots stay
    // fixed, and zIndex keeps a dragged row above its neighbours.
    Column(
        modifier
            .fillMaxWidth()
            .height(TAB_ROW)
            .testTag("tab-row-$id")
            .zIndex(if (dragging) 1f else 0f)
            .graphicsLayer { translationY = offsetY }
            .background(if (dragging) c.surfaceVariant else c.surface)
            .glideBorder(focused, Shape12, p.signal)
            .onFocusChanged { onFocus(it.isFocused) }
            .hoverable(src)
            .focusable(interactionSource = src),
    ) {
        Row(
            Modifier.fillMaxWidth().weight(1f).padding(end = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(6.dp),
        ) {
            // The drag handle; its tint marks a row being dragged.
            Box(
                Modifier
                    .size(width = TAB_HANDLE, height = TAB_ROW)
                    .testTag("tab-handle-$id"),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Filled.DragHandle, null, Modifier.size(20.dp),
                    if (dragging) p.signal else c.onSurfaceVariant,
                )
            }
            Row(
                Modifier.weight(1f).alpha(if (shown) 1f else 0.5f),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(icon, null, Modifier.size(20.dp), c.onSurfaceVariant)
                Spacer(Modifier.width(12.dp))
                Text(
                    label, color = c.onBackground,
                    fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
            // keyGrab is non-null only for the focused row in keyboard input mode, so the hint
            // appears on at most one row.
            keyGrab?.let { KeyHint("Y", it) }
            // The switch is excluded from focus so focus stays on the card. Keyboard toggling goes
            // through onActivate instead.
            ToggleSwitch(
                shown,
                enabled = enabled,
                label = label,
                modifier = Modifier.testTag("tab-shown-$id").focusProperties { canFocus = false },
                onToggle = onToggle,
            )
        }
        // The separator goes transparent while dragging, so no line is drawn under the moving
        // card.
        Box(
            Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(if (dragging) Color.Transparent else p.line),
        )
    }
}

/**
 * A reorderable list of rows: drag a row by its handle, or grab it with keys
 * and move it with up/down. [rows] is read on each use, and every change to
 * the list goes through [commit].
 */
@Composable
fun SortableRows(
    rows: () -> List<String>,
    commit: (List<String>) -> Unit,
    movable: (String) -> Boolean,
    rowHeight: Dp,
    handleHeight: Dp,
    /** Enter, Space or A on a row that isn't grabbed. */
    onActivate: (String) -> Unit,
    /** Called with the rows from before a key grab when it starts, and with
     * null when it ends. */
    onRelease: (List<String>?) -> Unit = {},
    /** Bump to drop a held row from outside the list. */
    releaseSignal: Int = 0,
    row: @Composable (
        id: String,
        dragging: Boolean,
        offsetY: Float,
        keyGrab: String?,
        handle: Modifier,
        onFocus: (Boolean) -> Unit,
    ) -> Unit,
) {
    // Used only to decide whether the key hint text is shown.
    val keys = LocalInputModeManager.current.inputMode == InputMode.Keyboard
    var dragging by remember { mutableStateOf<String?>(null) }
    // Pixel distance of the pointer from the dragged row's current slot. It is rebased after each
    // swap.
    var offset by remember { mutableFloatStateOf(0f) }
    // Keyboard grab: Y lifts the focused row, up/down move it through
    // [commit], Enter/Space/A drop it, Back/B put it back where it began.
    var held by remember { mutableStateOf<String?>(null) }
    // Snapshot of the order when a key grab began, used by Back/B to restore it.
    var heldBefore by remember { mutableStateOf(emptyList<String>()) }
    // The focused row, which shows the key hint.
    var subject by remember { mutableStateOf<String?>(null) }
    val density = LocalDensity.current
    val rowPx = with(density) { rowHeight.toPx() }
    // Width of the handle box at the row's leading edge.
    val handlePx = with(density) { handleHeight.toPx() }
    // Read at composition for drawing. Gesture and key code call rows() again, so they see the
    // order produced by their own latest commit.
    val ordered = rows()
    val onReleaseNow by rememberUpdatedState(onRelease)
    // Runs on every change of held, including its initial null. It reports the snapshot when a
    // grab starts and null when it ends.
    LaunchedEffect(held) { onReleaseNow(if (held != null) heldBefore else null) }
    // Only a change to a positive value drops a held row; the default 0 does nothing.
    androidx.compose.runtime.LaunchedEffect(releaseSignal) { if (releaseSignal > 0) held = null }
    Column(
        Modifier
            .fillMaxWidth()
            .pointerInput(Unit) {
                awaitEachGesture {
                    val down = awaitFirstDown()
                    // Only a press on the handle lifts a row.
                    if (down.position.x > handlePx) return@awaitEachGesture
                    // Maps y to an index, which assumes uniform rows starting at the top of this
                    // column. Example: rowPx 104 and y 250 give 2.4, which truncates to row 2.
                    val id = rows().getOrNull((down.position.y / rowPx).toInt())
                    // Fixed rows such as the line cannot be lifted, but a moving row can still
                    // swap past them.
                    if (id == null || !movable(id)) return@awaitEachGesture
                    // A pointer drag cancels any keyboard grab.
                    held = null
                    dragging = id
                    offset = 0f
                    down.consume()
                    while (true) {
                        val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id }
                        // Ends when this pointer lifts or no longer appears among the changes.
                        if (change == null || !change.pressed) break
                        offset += change.positionChange().y
                        change.consume()
                        // Past half a row, swap with the neighbour and keep the rest
                        // of the offset.
                        val step = when {
                            // Example: with rowPx 104, an offset of 60 is past 52, so step is 1.
                            // After the commit, offset becomes 60 - 104 = -44, and the row keeps
                            // tracking the finger from its new slot.
                            offset > rowPx / 2 -> 1
                            offset < -rowPx / 2 -> -1
                            else -> 0
                        }
                        if (step != 0) {
                            // Swapping with the sentinel moves a tab between the bar and the
                            // overflow. At either end moveTabRow gives null, so nothing is
                            // committed and the offset keeps growing.
                            moveTabRow(rows(), id, step)?.let {
                                commit(it)
                                offset -= step * rowPx
                            }
                        }
                    }
                    // Clearing both values drops the lift and translation once the pointer is
                    // released.
                    dragging = null
                    offset = 0f
                }
            },
    ) {
        ordered.forEachIndexed { index, id ->
            key(id) {
                // Fixed rows get no handle and an empty focus callback, so they never show hints
                // or take grabs.
                if (!movable(id)) {
                    row(id, false, 0f, null, Modifier) { }
                } else {
                    // A key-grabbed row is scrolled into view.
                    val brought = remember { BringIntoViewRequester() }
                    // Keyed on index as well as held, so every key move of the held row scrolls it
                    // into view again at its new position.
                    androidx.compose.runtime.LaunchedEffect(index, held) {
                        if (held == id) brought.bringIntoView()
                    }
                    val hot = id == dragging || id == held
                    // Only the pointer-dragged row is translated; key moves reposition rows
                    // through commit instead.
                    val lift = if (id == dragging) offset else 0f
                    // The key hint shows only for keyboard input, on the focused row.
                    val tip = if (keys && subject == id) {
                        stringResource(if (held == id) R.string.hud_hint_drop else R.string.hud_hint_grab)
                    } else null
                    val handle = Modifier
                        .bringIntoViewRequester(brought)
                        // Keys editing the list: Y grabs/drops, up/down
                        // move what is held.
                        .onPreviewKeyEvent { event ->
                            val native = event.nativeKeyEvent
                            val down = native.action == KeyEvent.ACTION_DOWN
                            val first = down && native.repeatCount == 0
                            // Only the row that holds the grab responds to moves, drop and undo.
                            val grabbed = held == id
                            when (native.keyCode) {
                                KeyEvent.KEYCODE_BUTTON_Y -> {
                                    if (first) {
                                        // A press on the held row drops it. A press on another row
                                        // grabs only when nothing is held, so at most one row is
                                        // held at a time.
                                        if (grabbed) held = null
                                        else if (held == null) {
                                            heldBefore = rows()
                                            held = id
                                        }
                                    }
                                    true
                                }
                                KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN -> {
                                    // Repeats are allowed, so holding the key keeps moving the
                                    // row. The event is consumed only while grabbed, so normal
                                    // focus travel works otherwise.
                                    if (grabbed && down) {
                                        moveTabRow(rows(), id, if (native.keyCode == KeyEvent.KEYCODE_DPAD_UP) -1 else 1)
                                            ?.let(commit)
                                    }
                                    grabbed
                                }
                                // Swallowed while grabbed, which keeps focus on the held row.
                                KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT -> grabbed
                                // Drops a grabbed row where it is, otherwise
                                // activates the row.
                                KeyEvent.KEYCODE_SPACE, KeyEvent.KEYCODE_ENTER,
                                KeyEvent.KEYCODE_BUTTON_A,
                                -> {
                                    // Only the first down acts, but both down and up are consumed.
                                    if (first) {
                                        if (grabbed) held = null
                                        else onActivate(id)
                                    }
                                    true
                                }
                                KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_BUTTON_B -> {
                                    // Undo the moves made during the grab.
                                    // Consumed only while grabbed.
                                    if (grabbed && first) {
                                        // Restores the snapshot through commit, undoing every move
                                        // made since the grab.
                                        commit(heldBefore)
                                        held = null
                                    }
                                    grabbed
                                }
                                else -> false
                            }
                        }
                    // Losing focus clears the hint and drops a held row, keeping the moves already
                    // committed.
                    row(id, hot, lift, tip, handle) { focusing ->
                        if (focusing) subject = id
                        else if (subject == id) {
                            subject = null
                            if (held == id) held = null
                        }
                    }
                }
            }
        }
    }
}
