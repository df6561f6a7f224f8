package com.taldevik.launcher.ui

import android.view.KeyEvent as NativeKeyEvent
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.input.key.KeyEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Handles Y-button grab, X-button reset, A selection and vertical-move key events.
 */
internal class KeyEventHandler(
    private val grab: () -> Unit,
    private val enabled: SnapshotStateMap<String, Boolean>,
    private val order: SnapshotStateList<String>,
    private val state: LazyListState,
    private val scope: CoroutineScope,
    private val padDelegate: MutableState<Boolean>,
    private val grabbedDelegate: MutableState<String?>,
    private val yHeldDelegate: MutableState<Boolean>,
    private val yLongDelegate: MutableState<Boolean>,
    private val yStartedGrabDelegate: MutableState<Boolean>,
    private val resetHeldDelegate: MutableState<Boolean>,
    private val focusedKeyDelegate: MutableState<String?>
) {
    /**
     * Returns true only for keys handled here; anything else is left to default handling.
     */
    operator fun invoke(keyEvent: KeyEvent): Boolean {
        val ke = keyEvent.nativeKeyEvent
        val down = ke.action == NativeKeyEvent.ACTION_DOWN
        // Any key press marks gamepad input
        if (down) padDelegate.value = true
        // Auto-repeats are excluded so grabs, drops and toggles fire once per physical press.
        val firstDown = down && ke.repeatCount == 0

        var consumed = false
        // Read before the Y branch runs grab(), so a press only drops what was already held.
        val heldCard = grabbedDelegate.value

        // Any down event sets the pad flag first, so X down always passes; X up passes only while
        // the flag is still set.
        if (ke.keyCode == NativeKeyEvent.KEYCODE_BUTTON_X && padDelegate.value) {
            // X is tracked as the reset button while held
            resetHeldDelegate.value = down
            consumed = true
        } else if (ke.keyCode == NativeKeyEvent.KEYCODE_BUTTON_Y) {
            if (down && firstDown) {
                // First Y press grabs the selected card (if no card is held)
                yHeldDelegate.value = true
                // `and` binds tighter than `!=`, so this tests (flags and FLAG_LONG_PRESS) != 0.
                yLongDelegate.value = ke.flags and NativeKeyEvent.FLAG_LONG_PRESS != 0
                // Remembers whether this press did the grab; the release rule below depends on it.
                yStartedGrabDelegate.value = grabbedDelegate.value == null
                if (yStartedGrabDelegate.value) grab()
            } else if (down) {
                // Key repeats mark the press as a long press
                if (ke.repeatCount > 0) yLongDelegate.value = true
            } else {
                // Release drops the card unless this press just grabbed it with a short tap
                val drop = heldCard != null && (!yStartedGrabDelegate.value || yLongDelegate.value)
                yHeldDelegate.value = false
                if (drop) grabbedDelegate.value = null
            }
            consumed = true
        } else if (ke.keyCode == NativeKeyEvent.KEYCODE_BUTTON_A ||
            ke.keyCode == NativeKeyEvent.KEYCODE_ENTER ||
            ke.keyCode == NativeKeyEvent.KEYCODE_SPACE
        ) {
            // A drops a held card, otherwise toggles the focused card
            val selId = focusedKeyDelegate.value
            // With no held card and no focus, nothing is consumed.
            when {
                heldCard != null -> {
                    // Up events and repeats are still consumed so nothing else reacts to them.
                    if (firstDown) grabbedDelegate.value = null
                    consumed = true
                }
                selId != null -> {
                    // A missing entry counts as disabled, so the first toggle enables it.
                    if (firstDown) enabled[selId] = enabled[selId] != true
                    consumed = true
                }
            }
        } else if (heldCard != null &&
            (ke.keyCode == NativeKeyEvent.KEYCODE_DPAD_UP || ke.keyCode == NativeKeyEvent.KEYCODE_DPAD_DOWN)
        ) {
            // Move the held card one slot; the list scrolls to keep it visible
            if (down) {
                val from = order.indexOf(heldCard)
                // Clamped at the ends, so at the top or bottom to == from and nothing moves.
                val to = (from + if (ke.keyCode == NativeKeyEvent.KEYCODE_DPAD_UP) -1 else 1)
                    .coerceIn(0, order.lastIndex)
                if (to != from) {
                    order.add(to, order.removeAt(from))
                    val layout = state.layoutInfo.visibleItemsInfo
                    if (layout.isNotEmpty()) {
                        val first = layout.first().index
                        val last = layout.last().index
                        // Scroll only when the card leaves the visible range. If items 3..7 are
                        // visible (5 items) and to = 8, follow = 4, showing 4..8.
                        val follow = when {
                            to <= first -> to
                            to > last -> (to - layout.size + 1).coerceAtLeast(0)
                            else -> null
                        }
                        if (follow != null) scope.launch { state.animateScrollToItem(follow) }
                    }
                }
            }
            // Up/down are consumed while holding, even at the ends, so focus does not move off the
            // card.
            consumed = true
        }
        return consumed
    }
}
