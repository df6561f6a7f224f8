package com.taldevik.launcher.ui

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalView
import kotlinx.coroutines.flow.first

/**
 * Increments once per press that starts on a [releaseTextFieldOnTap] node. Composables that read
 * count recompose whenever it changes.
 */
object ScreenTaps {
    // Snapshot-backed counter, observable from composition.
    var count by mutableStateOf(0)
}

/**
 * While [pending], waits for the next press after [askedAtTap]; if focus has not
 * arrived by then ([focusedNow] is false), calls [cancel] to clear the pending state.
 * `focusedNow`/`cancel` are read at the moment of that press.
 */
@Composable
internal fun CancelPendingFocus(
    pending: Boolean,
    askedAtTap: Int,
    focusedNow: Boolean,
    cancel: () -> Unit,
) {
    // Wrapped so the running effect reads the latest focus value at press time without restarting
    // when it changes.
    val hasFocus by rememberUpdatedState(focusedNow)
    val clearPending by rememberUpdatedState(cancel)
    // Restarts whenever a new request arrives or pending flips; when not pending the effect ends
    // at once.
    LaunchedEffect(pending, askedAtTap) {
        if (!pending) return@LaunchedEffect
        // Suspends until the press count differs from askedAtTap, so the press that made the
        // request doesn't count.
        snapshotFlow { ScreenTaps.count }.first { it != askedAtTap }
        if (!hasFocus) clearPending()
    }
}

/**
 * Give up focus from a field, by the finger's position: a finger on the field
 * (with a 12dp margin) keeps it and its keyboard; anywhere else drops it
 * (keyboard closes). [origin] and ([x], [y]) are in window coordinates.
 */
fun releaseTextField(field: EditText, origin: IntArray, x: Float, y: Float) {
    // The 12dp margin in pixels; at density 2.75 this is 33px.
    val slop = 12 * field.resources.displayMetrics.density
    // With origin x 100, width 200 and slop 33, any x from 67 to 333 counts as on the field.
    val onField = x in (origin[0] - slop..origin[0] + field.width + slop) &&
        y in (origin[1] - slop..origin[1] + field.height + slop)
    if (!onField) releaseTextField(field)
}

/** Unconditional release: clears focus and hides the soft keyboard. */
fun releaseTextField(field: EditText) {
    field.clearFocus()
    (field.context.getSystemService(Context.INPUT_METHOD_SERVICE)
        as? InputMethodManager)?.hideSoftInputFromWindow(field.windowToken, 0)
}

/** Release whatever EditText is focused in [view]'s hierarchy. */
fun releaseFocusedTextField(view: View) {
    (view.rootView.findFocus() as? EditText)?.let { releaseTextField(it) }
}

/**
 * Counts each press in [ScreenTaps] and, when a press ends as a tap (released
 * within touch slop), releases the focused EditText if the tap landed outside it.
 */
fun Modifier.releaseTextFieldOnTap(): Modifier = composed {
    val view = LocalView.current
    // Last placed coordinates of this node, used to map the tap into window coordinates.
    val layout = remember { arrayOfNulls<LayoutCoordinates>(1) }
    onGloballyPositioned { layout[0] = it }.pointerInput(view) {
        awaitEachGesture {
            // Initial pass without requiring unconsumed input, so presses are counted even when
            // children consume them.
            val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            ScreenTaps.count++
            // Final pass: don't consume, just watch until the pointer lifts or moves past slop.
            var tap: Offset? = null
            do {
                val event = awaitPointerEvent(PointerEventPass.Final)
                val move = event.changes.firstOrNull { it.id == down.id } ?: break
                // Moving past touch slop makes this a drag, so no tap is recorded.
                if ((move.position - down.position).getDistance() > viewConfiguration.touchSlop) break
                if (!move.pressed) tap = move.position
            } while (move.pressed)
            val up = tap ?: return@awaitEachGesture
            // Skips the tap if this node was never placed or is detached.
            val coords = layout[0]?.takeIf { it.isAttached } ?: return@awaitEachGesture
            // Window coordinates, to match getLocationInWindow on the field.
            val window = coords.localToWindow(up)
            // Runs after the current input event has been handled.
            view.post {
                (view.findFocus() as? EditText)?.let {
                    val loc = IntArray(2).also { o -> it.getLocationInWindow(o) }
                    releaseTextField(it, loc, window.x, window.y)
                }
            }
        }
    }
}
