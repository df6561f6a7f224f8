package com.taldevik.launcher.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.input.pointer.util.addPointerInputChange
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.findRootCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import kotlin.math.abs

/**
 * Shell-wide page-swipe state, kept in snapshot state so it can be observed from anywhere.
 */
object PageSwipe {
    /** Number of locks currently held on page swiping. */
    var locks by mutableIntStateOf(0)

    var direction by mutableIntStateOf(0)

    /**
     * Snapshot state, so composables reading this recompose when it changes.
     */
    var on by mutableStateOf(true)
}

/**
 * A horizontal swipe between the top-level panes. The content stays static and each completed swipe
 * calls [onSwipe] with the direction: `+1` when the finger moved left, `-1` when it moved right.
 *
 * Reads the gesture on the **final** pass (after children have had their shot) and only swipes when no child
 * consumed the start. The mostly-horizontal commit keeps vertical list scrolling untouched.
 *
 * When [edgeGuard] returns true, swipes that start in the leftmost/rightmost band are ignored, so pulling at
 * the very edge of the screen is left to the system gesture.
 *
 * The gate [enabled] is evaluated per gesture, together with [PageSwipe.on] and [PageSwipe.locks].
 */
@Composable
fun Modifier.pageSwipe(enabled: () -> Boolean, edgeGuard: () -> Boolean = { false }, onSwipe: (Int) -> Unit): Modifier {
  // Held as updated state so the gesture loop, keyed on Unit and never restarted, always calls the
  // latest lambdas.
  val gate by rememberUpdatedState(enabled)
  val gateEdge by rememberUpdatedState(edgeGuard)
  val handle by rememberUpdatedState(onSwipe)
  // A one-slot array lets the layout callback store coordinates that the running pointer loop
  // reads, without recomposing or restarting it.
  val coords = remember { arrayOfNulls<LayoutCoordinates>(1) }
  return this.onGloballyPositioned { coords[0] = it }.pointerInput(Unit) {
    val edgePx = 32.dp.toPx()
    val touchSlop = viewConfiguration.touchSlop
    val commitPx = 72.dp.toPx() // deliberate drag this far…
    val flingPx = 32.dp.toPx() // …or a quicker flick this far with velocity
    val flingVelocity = 900.dp.toPx()
    // A stale cache must read as null, never as a detached coordinates object.
    fun root() = coords[0].takeIf { it?.isAttached == true }
    awaitEachGesture {
      // Downs consumed by children still start tracking; only consumption before commit cancels
      // the swipe.
      val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Final)
      // Gate shut: leave the gesture alone.
      if (!PageSwipe.on || !gate() || PageSwipe.locks > 0) return@awaitEachGesture
      // Swiping near the device edge is the system's gesture — hand it over and do nothing.
      if (gateEdge()) run {
        val root = root()
        // Edge bands are measured against the root width, so the position is mapped to root space;
        // unattached, it falls back to local position and own size.
        val x = (root?.localToRoot(down.position) ?: down.position).x
        val width = (root?.findRootCoordinates()?.size ?: size).width
        if (x < edgePx || x > width - edgePx) return@awaitEachGesture
      }
      var fling = VelocityTracker().apply { addPointerInputChange(down) }
      var total = Offset.Zero
      var moving = false
      while (true) {
        val event = awaitPointerEvent(PointerEventPass.Final)
        // A second finger joining means the horizontal history above is no longer trustworthy: bail.
        if (event.changes.size > 1) return@awaitEachGesture
        val change = event.changes.firstOrNull { it.id == down.id } ?: return@awaitEachGesture
        if (!change.pressed) {
          // Gates are checked again on release because they can change mid-gesture.
          if (moving && PageSwipe.on && PageSwipe.locks <= 0) {
            val vx = fling.calculateVelocity().x
            // Looser than the 2x start ratio: a total of (100, 60) still commits, since 100 > 90.
            val horizontal = abs(total.x) > abs(total.y) * 1.5f
            val farEnough = abs(total.x) > commitPx
            val flung = abs(total.x) > flingPx && abs(vx) > flingVelocity &&
              (vx > 0f) == (total.x > 0f)
            if (horizontal && (farEnough || flung)) {
              handle(if (total.x < 0f) 1 else -1) // panes move opposite to the finger
            }
          }
          return@awaitEachGesture
        }
        if (!moving && change.isConsumed) return@awaitEachGesture
        total += change.position - change.previousPosition
        fling.addPointerInputChange(change)
        if (!moving && abs(total.x) > touchSlop && abs(total.x) > abs(total.y) * 2f) moving = true
        // Once committed horizontal, own the gesture instead of nudging the scrolling child.
        if (moving) change.consume()
      }
    }
  }
}
