package com.taldevik.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Velocity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Nested-scroll connection that lets a vertical drag pull the sheet. While a drag is engaged,
 * upward deltas move the sheet before the children see them. Downward deltas left over after
 * a child's drag start (or continue) the pull when the sheet is open and not launching. A fling
 * during an engaged drag settles the sheet and consumes the whole velocity.
 */
class RowsPullConnection(
    private val drag: SheetDrag,
    private val travelPx: FloatArray,
    private val scope: CoroutineScope,
    private val lift: Animatable<Float, AnimationVector1D>,
    private val ride: Animatable<Float, AnimationVector1D>,
    private val sink: Animatable<Float, AnimationVector1D>,
    private val hot: Animatable<Float, AnimationVector1D>,
    private val lipGone: Animatable<Float, AnimationVector1D>,
    private val pieces: List<Animatable<Float, AnimationVector1D>>,
    private val openState: MutableState<Boolean>,
    private val launchingState: MutableState<Boolean>,
    private val onOpenNow: State<(() -> Unit)?>,
    private val dragJob: MutableState<Job?>,
    private val dragSettled: MutableState<Boolean>,
    private val open: MutableState<Boolean>,
    private val shown: MutableState<Boolean>,
    private val fold: Animatable<Float, AnimationVector1D>,
    private val foldTop: Animatable<Float, AnimationVector1D>,
    private val density: Density,
    private val lipBack: MutableState<Boolean>,
) : NestedScrollConnection {
    /**
     * Only upward (negative y) deltas during an engaged drag are taken here; downward deltas reach
     * the children first.
     */
    override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
        if (!drag.engaged || available.y >= 0f) return Offset.Zero
        val before = drag.progress
        // Upward y is negative, so progress rises: travel 800, y -40 gives +0.05. The result is
        // capped at 1.
        val p = (before - available.y / travelPx[0]).coerceAtMost(1f)
        liftHeroFollow(
            drag, scope, lift, ride, sink, hot, lipGone, pieces, p,
        )
        // Reports only the progress actually applied, converted back to pixels, so any remainder
        // still reaches the children.
        return Offset(0f, (drag.progress - before) * -travelPx[0])
    }

    override fun onPostScroll(
        consumed: Offset,
        available: Offset,
        source: NestedScrollSource,
    ): Offset {
        // Only touch-drag leftovers pull the sheet; fling leftovers are ignored.
        if (available.y <= 0f || source != NestedScrollSource.Drag) return Offset.Zero
        // A closed or launching sheet never starts a pull.
        if (!openState.value || launchingState.value) return Offset.Zero
        // The first leftover downward delta starts the drag before following it.
        if (!drag.engaged) {
            liftHeroBeginDrag(
                drag, scope, onOpenNow, dragJob, dragSettled,
                open, shown, fold, foldTop,
            )
        }
        liftHeroFollow(
            drag, scope, lift, ride, sink, hot, lipGone, pieces,
            p = (drag.progress - available.y / travelPx[0])
                .coerceIn(0f, 1f),
        )
        // Consuming everything keeps the row from overscrolling while the sheet moves.
        return available // drag the sheet, not the reel's overscroll
    }

    override suspend fun onPreFling(available: Velocity): Velocity {
        // With no engaged drag, the velocity is left for the row to fling.
        if (!drag.engaged) return Velocity.Zero
        liftHeroSettleDrag(
            drag, density, scope, dragSettled, dragJob, lipGone, hot, pieces, lift,
            ride, sink, shown, lipBack, open, availableY = available.y,
        )
        return available // the sheet settled the gesture; don't fling the row
    }
}
