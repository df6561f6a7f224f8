/*
 * Routes the vertical drags on the hero to one of two sheets: the lift sheet, through
 * liftHeroBeginDrag, liftHeroFollow and liftHeroSettleDrag, or the drop sheet, through its
 * beginDrag, drag and settle. The first movement of each gesture picks the target once. Every
 * later movement goes to whichever sheet is engaged, and the drop sheet is checked first. Velocity
 * comes only from movements that were consumed. Release settles with that velocity, while cancel
 * settles with zero. Progress is a fraction of travelPx[0], so that entry must be nonzero before a
 * drag can follow.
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

/**
 * Vertical drags on the hero move either the lift sheet or the drop sheet by
 * hand, then settle it on release using the drag velocity. Ignored while
 * launching.
 */
internal suspend fun PointerInputScope.liftHeroDragSheet(
    drag: SheetDrag,
    drop: DropSheetState?,
    density: Density,
    scope: CoroutineScope,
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
    val velTracker = VelocityTracker()
    // This flag is reset on each drag start, so a gesture that later reverses direction stays with
    // the sheet its first movement chose.
    var decided = false

    // Distance handed to the drop sheet when it settles.
    val slackPx = 600.dp.toPx()

    detectVerticalDragGestures(
        onDragStart = {
            velTracker.resetTracking()
            decided = false
            drag.engaged = false
        },
        onDragEnd = {
            when {
                drag.engaged -> liftHeroSettleDrag(
                    drag, density, scope, dragSettled, dragJob, lipGone, hot, pieces,
                    lift, ride, sink, shown, lipBack, open,
                    velTracker.calculateVelocity().y
                )
                // This branch runs only when the lift sheet is not engaged, and it hands slackPx
                // to the drop sheet's settle.
                drop != null && drop.engaged -> drop.settle(velTracker.calculateVelocity().y, slackPx)
            }
        },
        onDragCancel = {
            when {
                // A cancelled gesture settles at zero velocity instead of using the tracked fling
                // speed.
                drag.engaged -> liftHeroSettleDrag(
                    drag, density, scope, dragSettled, dragJob, lipGone, hot, pieces,
                    lift, ride, sink, shown, lipBack, open, 0f
                )
                drop != null && drop.engaged -> drop.settle(0f, slackPx)
            }
        },
        onVerticalDrag = { ch, dy ->
            if (!launching.value) {
                if (!decided) {
                    decided = true
                    // Once decided is true, a first movement that matches no branch leaves the
                    // whole gesture inert. For example, if the drop sheet is shown but not open
                    // and dy is -5, nothing engages.
                    when {
                        // Drop sheet open or showing: an upward pull drags it shut.
                        drop != null && (drop.open || drop.shown) -> {
                            if (drop.open && dy < 0f) drop.beginDrag()
                        }
                        // Hero panel: when open a downward pull drags it, otherwise
                        // an upward one.
                        open.value || shown.value || dy < 0f ->
                            if (if (open.value) dy > 0f else dy < 0f)
                                // If the panel is open, the drag needs dy > 0. If it is only
                                // shown, or resting and pulled upward, it needs dy < 0. For
                                // example, open with dy = -3 starts nothing.
                                liftHeroBeginDrag(
                                    drag, scope, onOpenNow, dragJob, dragSettled,
                                    open, shown, fold, foldTop
                                )
                        // Resting, dragging down: opens the drop sheet.
                        drop != null && dy > 0f -> drop.beginDrag()
                    }
                }
                if (drop != null && drop.engaged) {
                    ch.consume()
                    // Positions are tracked only while a sheet is engaged, so the velocity
                    // reflects the sheet drag alone.
                    velTracker.addPosition(ch.uptimeMillis, ch.position)
                    drop.drag(dy)
                } else if (drag.engaged) {
                    ch.consume()
                    velTracker.addPosition(ch.uptimeMillis, ch.position)
                    // Upward finger motion raises progress. With travelPx[0] = 1000, progress 0.5
                    // and dy = -100, the target is 0.6. The 1.04 cap allows a slight overshoot
                    // past fully open.
                    liftHeroFollow(
                        drag, scope, lift, ride, sink, hot, lipGone, pieces,
                        (drag.progress - dy / travelPx[0]).coerceIn(0f, 1.04f)
                    )
                }
            }
        }
    )
}
