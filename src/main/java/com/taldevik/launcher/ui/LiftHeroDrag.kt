/*
 * Routes one vertical drag on the hero to either the drop sheet or the lift. The owner is chosen
 * once, from the direction of the first movement and the open and shown flags. Later movement goes
 * to drop.drag or to liftHeroFollow. On release the engaged owner is settled with the tracked
 * vertical velocity, and on cancel with zero. drag.engaged is cleared at each start.
 */
package com.taldevik.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

private suspend fun PointerInputScope.liftHeroDrag(
    drag: SheetDrag,
    drop: DropSheetState?,
    density: Density,
    uiScope: CoroutineScope,
    dragSettled: MutableState<Boolean>,
    dragJob: MutableState<Job?>,
    lipGone: Animatable<Float, AnimationVector1D>,
    hot: Animatable<Float, AnimationVector1D>,
    pieces: List<Animatable<Float, AnimationVector1D>>,
    lift: Animatable<Float, AnimationVector1D>,
    ride: Animatable<Float, AnimationVector1D>,
    sink: Animatable<Float, AnimationVector1D>,
    shown: MutableState<Boolean>,
    lipBack: MutableState<Boolean>,
    open: MutableState<Boolean>,
    travelPx: FloatArray,
    launching: MutableState<Boolean>,
    onOpenNow: State<() -> Unit>,
    fold: Animatable<Float, AnimationVector1D>,
    foldTop: Animatable<Float, AnimationVector1D>
) {
    val tracker = VelocityTracker()
    var dragStarted = false
    // This fixed 600 dp distance, converted to pixels with this scope's density, is the travel
    // passed to drop.settle.
    val dropTravel = 600.dp.toPx()
    detectVerticalDragGestures(
        onDragStart = { tracker.resetTracking(); dragStarted = false; drag.engaged = false },
        onDragEnd = {
            val vUp = tracker.calculateVelocity().y
            if (drag.engaged) liftHeroSettleDrag(
                drag, density, uiScope, dragSettled, dragJob,
                lipGone, hot, pieces, lift, ride, sink, shown, lipBack, open, vUp
            )
            else if (drop != null && drop.engaged) drop.settle(vUp, dropTravel)
        },
        onDragCancel = {
            if (drag.engaged) liftHeroSettleDrag(
                drag, density, uiScope, dragSettled, dragJob,
                lipGone, hot, pieces, lift, ride, sink, shown, lipBack, open, 0f
            )
            else if (drop != null && drop.engaged) drop.settle(0f, dropTravel)
        },
        onVerticalDrag = { change, amount ->
            if (launching.value) return@detectVerticalDragGestures
            if (!dragStarted) {
                // Routing is decided only on the first drag event of a gesture, and later events
                // follow whichever owner engaged.
                dragStarted = true
                // An open or shown drop sheet takes priority. Only an upward move on an open drop
                // begins its drag, and any other first move engages nothing.
                if (drop != null && (drop.open || drop.shown)) {
                    if (drop.open && amount < 0) drop.beginDrag()
                } else if (!open.value && !shown.value && !(amount < 0)) {
                    if (drop != null && amount > 0) drop.beginDrag()
                } else if (if (open.value) amount > 0 else amount < 0) liftHeroBeginDrag(
                    drag, uiScope, onOpenNow, dragJob, dragSettled, open, shown, fold, foldTop
                )
            }
            if (drop != null && drop.engaged) {
                change.consume()
                tracker.addPosition(change.uptimeMillis, change.position)
                // The early return skips the lift update below. There, progress falls by amount
                // divided by travelPx[0], so 50 px upward with 500 px travel adds 0.1, and the
                // result is clamped to 0..1.04.
                drop.drag(amount); return@detectVerticalDragGestures
            }
            if (!drag.engaged) return@detectVerticalDragGestures
            change.consume()
            tracker.addPosition(change.uptimeMillis, change.position)
            val newProgress = (drag.progress - amount / travelPx[0]).coerceIn(0f, 1.04f)
            liftHeroFollow(drag, uiScope, lift, ride, sink, hot, lipGone, pieces, newProgress)
        })
}
