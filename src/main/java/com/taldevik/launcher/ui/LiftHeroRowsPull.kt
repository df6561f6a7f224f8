/*
 * Lets a scrolling list of rows share its scroll with the lift panel through nested scrolling.
 * While a panel drag is engaged, upward pre-scroll feeds the panel first and reports back only the
 * part it used. A downward drag that the rows leave over while the panel is open starts a panel
 * drag if needed, and all of it is consumed. A pre-fling on an engaged drag settles the panel with
 * the fling velocity and takes the whole fling away from the rows.
 */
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

internal class LiftHeroRowsPull(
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
    private val onOpenNow: State<() -> Unit>,
    private val dragJob: MutableState<Job?>,
    private val dragSettled: MutableState<Boolean>,
    private val open: MutableState<Boolean>,
    private val shown: MutableState<Boolean>,
    private val fold: Animatable<Float, AnimationVector1D>,
    private val foldTop: Animatable<Float, AnimationVector1D>,
    private val density: Density,
    private val lipBack: MutableState<Boolean>
) : NestedScrollConnection {

    /** While the panel is mid-pull, upward scroll goes to the panel first. */
    override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
        // Downward pre-scroll always reaches the rows first, and a downward pull reaches the panel
        // only through onPostScroll.
        if (!drag.engaged || available.y >= 0f) return Offset.Zero
        val before = drag.progress
        liftHeroFollow(
            drag, scope, lift, ride, sink, hot, lipGone, pieces,
            (before - available.y / travelPx[0]).coerceAtMost(1f)
        )
        // The consumed amount is the change in drag.progress read after the follow call. With
        // travelPx[0] = 1000, before = 0.9 and available.y = -200, the target caps at 1.0, so -100
        // is consumed and -100 is left for the rows.
        return Offset(0f, (drag.progress - before) * -travelPx[0])
    }

    /** Downward drag the rows leave over: keep pulling into the panel. */
    override fun onPostScroll(
        consumed: Offset,
        available: Offset,
        source: NestedScrollSource
    ): Offset {
        // Only direct touch drags count here, not fling motion, and only while the panel is open
        // and not launching.
        if (available.y <= 0f || source != NestedScrollSource.Drag
            || !openState.value || launchingState.value
        ) return Offset.Zero
        if (!drag.engaged) {
            liftHeroBeginDrag(drag, scope, onOpenNow, dragJob, dragSettled, open, shown, fold, foldTop)
        }
        liftHeroFollow(
            drag, scope, lift, ride, sink, hot, lipGone, pieces,
            (drag.progress - available.y / travelPx[0]).coerceIn(0f, 1f)
        )
        // Returning everything stops the rest of the pull from reaching any outer scroll parent.
        return available
    }

    override suspend fun onPreFling(available: Velocity): Velocity {
        if (!drag.engaged) return Velocity.Zero
        liftHeroSettleDrag(
            drag, density, scope, dragSettled, dragJob, lipGone, hot, pieces,
            lift, ride, sink, shown, lipBack, open, available.y
        )
        // Returning the full velocity leaves the rows no fling of their own once the panel has
        // settled.
        return available
    }
}
