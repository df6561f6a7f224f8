package com.taldevik.launcher.input

import kotlin.math.abs

/** Holding the middle button for [HOLD_MS] without moving more than [SLOP] opens the menu.
 * The owner supplies the scheduling. */
internal class MouseMenuHold(
    /** Schedules a callback after a delay in milliseconds. */
    private val schedule: (Runnable, Long) -> Unit,
    private val cancel: (Runnable) -> Unit,
    /** Opens the menu once the hold has elapsed. */
    private val onMenu: () -> Unit,
) {
    private var holding = false
    private var travel = 0

    // A single runnable, so it can be cancelled; it does nothing once the hold has ended.
    private val fire = Runnable {
        if (!holding) return@Runnable
        holding = false
        onMenu()
    }

    fun onButton(index: Int, down: Boolean) {
        if (index != MIDDLE) return
        // Cancel first so a repeated press restarts the 2000 ms timer instead of stacking
        // callbacks, and a release stops it.
        cancel(fire)
        holding = down
        travel = 0
        if (down) schedule(fire, HOLD_MS)
    }

    /** Moving past [SLOP] during the hold cancels it. */
    fun onMove(dx: Int, dy: Int) {
        if (!holding) return
        // Travel adds up across moves. For example, (30, 0) then (0, -20) gives 50, which is over
        // 48 and cancels.
        travel += abs(dx) + abs(dy)
        if (travel > SLOP) reset()
    }

    /** Cancels any pending hold. */
    fun reset() {
        holding = false
        cancel(fire)
    }

    companion object {
        /** Movement allowed during the hold. */
        const val SLOP = 48
        const val MIDDLE = 2
        const val HOLD_MS = 2000L
    }
}
