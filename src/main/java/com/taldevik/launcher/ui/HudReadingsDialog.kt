/*
 * Shows an editable list of HUD readings: each visible reading can be switched on or off and moved
 * within the stack, and the result is passed to onSave as an enabled map plus a full stack order.
 * Shared state in HudReadingsDialog (the order list, the enabled map, the grabbed key and the
 * dragging index) is changed from two directions. Gamepad key events form one direction, with X
 * held to reset, Y to grab and drop, Up and Down to move, and A to toggle. Touch or mouse input is
 * the other, through drag handles, checkboxes and OK/Reset buttons. Every close only flips the
 * shown state, so onDismiss is left to the state passed to rememberShown.
 */
package com.taldevik.launcher.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// How long X must be held before the readings are reset.
private const val RESET_HOLD_MS = 5000
// A Y press held past this counts as a hold rather than a tap.
private const val TAP_HOLD_MS = 400
/**
 * Fixed height of every row, also converted to pixels as the distance a drag must travel to move a
 * row by one slot.
 */
internal val ROW_HEIGHT = 44.dp
/**
 * Width of the trailing strip where a touch drag can start; each row ends with an empty box of
 * this width.
 */
internal val HANDLE_WIDTH = 40.dp

// Key-hint chips shown in pad mode: X (reset), Y (grab/drop), B (save).
private val HINT_LABEL_WIDTH = 92.dp

/**
 * Side length of the square key chip.
 */
private val HINT_KEY_SIZE = 18.dp
/**
 * Gap between a hint label and its chip; it is also counted in HINT_ROOM.
 */
private val HINT_GAP = 8.dp
private val HINT_LABEL_MIN = 24.dp

// label + key + gap, reserved for the right-hand hints.
private val HINT_ROOM = HINT_LABEL_MIN + HINT_KEY_SIZE + HINT_GAP

// Ramps a fill to full while held and calls onFire once the hold has lasted
// RESET_HOLD_MS. Returns the animated fill for the key-chip indicator.
@Composable
fun ResetHold(held: Boolean, onFire: () -> Unit): Float {
    // While held, the fill climbs linearly from 0 to 1 over RESET_HOLD_MS, so releasing after 2500
    // ms leaves it at 0.5. On release it drops back to 0 in 120 ms.
    val fill by animateFloatAsState(
        targetValue = if (held) 1f else 0f,
        animationSpec = if (held) tween(RESET_HOLD_MS, easing = LinearEasing) else tween(120),
        label = "resetHold",
    )
    // Restart per hold; released → cancelled before onFire.
    LaunchedEffect(held) {
        // The effect is keyed on held, so a release cancels the pending delay and onFire is never
        // reached; a new press starts a fresh 5000 ms wait.
        if (!held) return@LaunchedEffect
        delay(RESET_HOLD_MS.toLong())
        // Calls the onFire captured when this hold began.
        onFire()
    }
    return fill
}

// Pad-mode key hints; the X chip shows the reset-hold fill.
@Composable
private fun HudKeyHints(grabbedKey: String?, fill: Float) {
    // Chips are end-aligned so they line up at the panel's right edge.
    Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.End) {
        KeyHint("X", stringResource(R.string.hud_hint_reset), fill = fill)
        // The Y label follows whether a row is currently grabbed.
        KeyHint("Y", stringResource(if (grabbedKey != null) R.string.hud_hint_drop else R.string.hud_hint_grab))
        KeyHint("B", stringResource(R.string.hud_hint_save))
    }
}

// A hint label next to a bordered key chip.
@Composable
fun KeyHint(key: String, label: String, fill: Float = 0f) {
    androidx.compose.foundation.layout.Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(HINT_GAP),
    ) {
        // The label is capped in width and right-aligned so that wrapped text still sits against
        // the chip.
        Text(
            text = label,
            modifier = Modifier.widthIn(max = HINT_LABEL_WIDTH),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 11.sp,
            lineHeight = 14.sp,
            textAlign = TextAlign.End,
            maxLines = 2,
        )
        // Tinted with the theme's primary while a hold is running.
        val bg = if (fill > 0f) MaterialTheme.colorScheme.primary.copy(alpha = 0.15f + 0.55f * fill)
        else MaterialTheme.colorScheme.surfaceVariant
        // Background alpha grows with the fill: 0.5 gives 0.15 + 0.275 = 0.425 and 1 gives 0.7,
        // while 0 falls back to surfaceVariant.
        Box(
            modifier = Modifier
                .size(HINT_KEY_SIZE)
                .clip(RoundedCornerShape(5.dp))
                .background(bg)
                .border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(5.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // No font padding and centred alignment so the glyph sits in the middle of the chip.
            Text(
                text = key,
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 10.sp, lineHeight = 10.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center,
                style = LocalTextStyle.current.copy(platformStyle = PlatformTextStyle(includeFontPadding = false)),
            )
        }
    }
}

/**
 * visible selects which keys from initialOrder are listed, and keys in visible that are missing
 * from initialOrder never appear. showPad is read once, as the starting layout.
 */
@Composable
fun HudReadingsDialog(
    visible: List<String>,
    initialOrder: List<String>,
    initialOn: Map<String, Boolean>,
    onDismiss: () -> Unit,
    onSave: (enabled: Map<String, Boolean>, stackOrder: List<String>) -> Unit,
    onReset: () -> Unit,
    showPad: Boolean = LocalInputModeManager.current.inputMode == InputMode.Keyboard,
) {
    // Built once without keys, so later changes to initialOrder or visible do not rebuild the
    // list.
    val order = remember { mutableStateListOf<String>().apply { addAll(initialOrder.filter { it in visible }) } }
    val enabled = remember { mutableStateMapOf<String, Boolean>() }
    // Re-runs only when a new initialOn instance arrives, overwriting any toggles. Every key in
    // initialOrder, hidden ones included, gets true only if initialOn maps it to true; a missing
    // key or false gives false.
    remember(initialOn) {
        initialOrder.forEach { enabled[it] = initialOn[it] == true }
        true
    }
    // Full order with the visible keys replaced, in place, by their reordered sequence.
    val currentOrder: () -> List<String> = remember(initialOrder, visible) {
        {
            // Relies on order holding exactly the visible keys of initialOrder, one per slot that
            // the counter walks.
            val newVisible = order.toList(); var i = 0
            // Example: initialOrder [a, h, b, c] with h hidden and order reordered to [c, a, b]
            // yields [c, h, a, b], so hidden keys keep their slots.
            initialOrder.map { if (it in visible) newVisible[i++] else it }
        }
    }
    // Every close path animates out through the shown state before onDismiss.
    val state = rememberShown(onEnd = onDismiss)
    // Only flips the target state; onDismiss is passed to rememberShown as onEnd instead of being
    // called here.
    val close = remember(state) { { state.targetState = false } }
    // Snapshots the enabled map (hidden keys included) and the merged order before starting the
    // close.
    val confirm = remember(onSave, currentOrder, close) { { onSave(enabled.toMap(), currentOrder()); close() } }
    // Closes without onSave, so unsaved edits in the dialog are dropped.
    val reset = remember(onReset, close) { { onReset(); close() } }

    // Row height in pixels, used to turn drag distance into whole-row moves.
    val rowPx = with(LocalDensity.current) { ROW_HEIGHT.toPx() }
    // Pad vs touch/mouse layout, fixed for this open.
    var pad by remember { mutableStateOf(showPad) }
    // True from Y's first KeyDown until its KeyUp, so repeated KeyDowns while the button is held
    // are ignored.
    var yHeld by remember { mutableStateOf(false) }
    // Set once Y has been held for TAP_HOLD_MS, and cleared on release.
    var yLong by remember { mutableStateOf(false) }
    // Records whether this Y press made the grab, which decides what the release does.
    var yStartedGrab by remember { mutableStateOf(false) }

    // A release within 400 ms cancels this wait, so yLong stays false and the press counts as a
    // tap.
    LaunchedEffect(yHeld) {
        if (!yHeld) return@LaunchedEffect
        delay(TAP_HOLD_MS.toLong())
        yLong = true
    }

    var resetHeld by remember { mutableStateOf(false) }
    // Holding X for RESET_HOLD_MS calls reset, which resets and closes.
    val resetFill = ResetHold(resetHeld, reset)

    // Index of the row being dragged by touch or mouse, or -1 when no drag is running.
    var dragging by remember { mutableStateOf(-1) }
    // Pixel offset of the dragged row from its slot; it is reduced by one row height each time the
    // row moves.
    var dragOffset by remember { mutableFloatStateOf(0f) }
    val panelFocus = remember { FocusRequester() }
    // Captured at first composition and tied to the key, not the position, so the key keeps its
    // focus requester after a move.
    val firstKey = remember { order.firstOrNull() }
    val firstFocus = remember { FocusRequester() }

    // Focus the panel, then retry the first row for up to 30 frames until it is attached.
    LaunchedEffect(Unit) {
        // runCatching is needed because requestFocus throws while the requester is not attached to
        // a node.
        runCatching { panelFocus.requestFocus() }
        // Lazy rows may not be composed yet, so each failure waits one frame. When order is empty
        // no row carries firstFocus, all 30 tries fail, and focus stays on the panel.
        repeat(30) {
            if (runCatching { firstFocus.requestFocus() }.isSuccess) return@LaunchedEffect
            withFrameNanos { }
        }
    }

    // Set only when a row gains focus and never cleared, so it holds the last row that had focus.
    var focusedKey by remember { mutableStateOf<String?>(null) }
    var grabbed by remember { mutableStateOf<String?>(null) }
    val orderBackup = remember { mutableStateListOf<String>() }

    // Grab the focused (or first) row, remembering the order so it can be restored.
    val grab = remember {
        {
            val key = focusedKey ?: order.firstOrNull()
            // Refused during a touch drag or an existing grab, so the backup always holds the
            // order from before the current grab.
            if (key != null && grabbed == null && dragging < 0) {
                orderBackup.clear(); orderBackup.addAll(order)
                grabbed = key
            }
        }
    }
    // Put the order back as it was before the grab.
    val cancelGrab = remember {
        {
            if (grabbed != null) {
                // Restores the order saved by grab, dropping every Up and Down move made since.
                order.clear(); order.addAll(orderBackup)
                grabbed = null
            }
        }
    }
    // Back: cancels a grab, else saves in pad mode, else just closes.
    val onBack = remember(confirm, close) {
        {
            // A grab is cancelled before anything closes, so in pad mode the first Back undoes the
            // move and a second Back saves.
            if (grabbed != null) cancelGrab()
            else if (pad) confirm()
            else close()
        }
    }
    // Rebuilt on each recomposition, so the X chip follows resetFill frame by frame.
    val rightHint: (@Composable () -> Unit)? = if (pad) ({ HudKeyHints(grabbed, resetFill) }) else null

    // Dismissal also goes through close, so it animates out without saving.
    AppDialog(
        shown = state, onDismiss = close, label = "hudReadings",
        modifier = Modifier.fillMaxHeight(),
        back = onBack, scrollable = false,
        content = {
            // The pad key hints head the panel (AppDialog has no side slot).
            rightHint?.invoke()
            val lazy = rememberLazyListState()
            val scope = rememberCoroutineScope()
            val handlePx = with(LocalDensity.current) { HANDLE_WIDTH.toPx() }
            val onPreviewKey: (KeyEvent) -> Boolean = remember(lazy, scope) {
                { event ->
                    val down = event.type == KeyEventType.KeyDown
                    // Returning true consumes the event; false lets it reach the default focus
                    // handling.
                    when (event.key) {
                        Key.ButtonX -> {
                            // Both X and Y switch to the pad layout, and nothing shown sets pad
                            // back to false.
                            pad = true
                            // KeyDown starts the hold and KeyUp ends it, cancelling the reset if
                            // it has not fired yet.
                            resetHeld = down
                            true
                        }
                        Key.ButtonY -> {
                            pad = true
                            if (down) {
                                // Pressing Y with nothing grabbed grabs the row at once.
                                if (!yHeld) {
                                    yHeld = true
                                    yLong = false
                                    yStartedGrab = grabbed == null
                                    if (yStartedGrab) grab()
                                }
                            } else {
                                // A tap on a grabbed row drops it; a long hold drops on release.
                                if (grabbed != null && (!yStartedGrab || yLong)) grabbed = null
                                // Tracing the release: a tap that grabbed keeps the row grabbed, a
                                // hold that grabbed drops it (hold-to-move), and any press that
                                // began while grabbed drops it.
                                yHeld = false
                                yLong = false
                            }
                            true
                        }
                        Key.DirectionUp, Key.DirectionDown -> {
                            val key = grabbed
                            // With no grab, the arrows go unconsumed so focus moves between rows
                            // normally.
                            if (key == null) false else {
                                if (down) {
                                    val from = order.indexOf(key)
                                    // Example: order [a, b, c] with b grabbed; Up gives from 1 and
                                    // to 0, so the order becomes [b, a, c].
                                    val to = if (event.key == Key.DirectionUp) from - 1 else from + 1
                                    // A move past either end is ignored, but the key is still
                                    // consumed.
                                    if (from >= 0 && to in order.indices) {
                                        order.add(to, order.removeAt(from))
                                        // Scrolls so that the moved row stays in view.
                                        scope.launch { lazy.animateScrollToItem(to) }
                                    }
                                }
                                true
                            }
                        }
                        Key.ButtonA -> {
                            val key = focusedKey
                            // A is passed on while a row is grabbed or no row has had focus;
                            // otherwise only KeyDown toggles, and both directions are consumed.
                            if (key == null || grabbed != null) false else {
                                if (down) enabled[key] = enabled[key] != true
                                true
                            }
                        }
                        else -> false
                    }
                }
            }
            val keyMod = Modifier.fillMaxWidth().weight(1f)
                .focusRequester(panelFocus).focusable().onPreviewKeyEvent(onPreviewKey)
            Column(modifier = keyMod, horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
                val list: @Composable (Modifier) -> Unit = { listModifier ->
                    LazyColumn(state = lazy, modifier = listModifier) {
                        // Rows are keyed by reading key, so they keep identity and focus when the
                        // order changes.
                        itemsIndexed(order, key = { _, key -> key }) { index, key ->
                            val isDragging = dragging == index
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(ROW_HEIGHT)
                                    .graphicsLayer { translationY = if (isDragging) dragOffset else 0f }
                                    .then(if (key == firstKey) Modifier.focusRequester(firstFocus) else Modifier)
                                    .onFocusChanged { if (it.isFocused) focusedKey = key }
                                    .focusable()
                                    .background(
                                        if (grabbed == key) MaterialTheme.colorScheme.primaryContainer
                                        else Color.Transparent
                                    )
                                    .pointerInput(key) {
                                        // Drags start only on the handle at the row's trailing edge.
                                        detectDragGestures(
                                            onDragStart = { offset ->
                                                if (grabbed == null && offset.x >= size.width - handlePx) {
                                                    // Uses the key's current index because earlier moves
                                                    // may have shifted it.
                                                    dragging = order.indexOf(key)
                                                    dragOffset = 0f
                                                }
                                            },
                                            onDrag = { change, amount ->
                                                if (dragging >= 0) {
                                                    change.consume()
                                                    dragOffset += amount.y
                                                    // toInt truncates toward zero, so a full row of
                                                    // travel is needed in either direction. With rowPx
                                                    // 100, dragging 2 and an offset of 130, the target
                                                    // is 3 (clamped to the list ends).
                                                    val target = (dragging + (dragOffset / rowPx).toInt())
                                                        .coerceIn(0, order.lastIndex)
                                                    if (target != dragging) {
                                                        order.add(target, order.removeAt(dragging))
                                                        // The offset then becomes 130 - 100 = 30 and
                                                        // dragging becomes 3, keeping the row under the
                                                        // pointer.
                                                        dragOffset -= (target - dragging) * rowPx
                                                        dragging = target
                                                    }
                                                }
                                            },
                                            onDragEnd = { dragging = -1; dragOffset = 0f },
                                            onDragCancel = { dragging = -1; dragOffset = 0f },
                                        )
                                    },
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // Touch toggles write straight into the same map that A toggles.
                                Checkbox(checked = enabled[key] == true, onCheckedChange = { enabled[key] = it })
                                Text(key, modifier = Modifier.weight(1f))
                                // An empty box that reserves the strip the drag detector checks.
                                Box(modifier = Modifier.width(HANDLE_WIDTH).fillMaxHeight())
                            }
                        }
                    }
                }
                // The list takes all the height left after the hints and the buttons.
                list(Modifier.weight(1f).fillMaxWidth())
                // Pad mode saves through Back and resets by holding X, so the buttons are shown
                // only for touch or mouse.
                if (!pad) {
                    androidx.compose.foundation.layout.Row(
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // A weighted spacer that pushes both buttons to the right edge.
                        androidx.compose.foundation.layout.Box(modifier = Modifier.weight(1f))
                        PrimaryButton(stringResource(R.string.common_ok), compact = true, onClick = confirm)
                        SecondaryButton(stringResource(R.string.hud_reset_button), compact = true, onClick = reset)
                    }
                }
            }
        },
    )
}
