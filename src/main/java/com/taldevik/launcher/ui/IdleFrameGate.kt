package com.taldevik.launcher.ui

/**
 * Fixed-rate frame pacing.
 *
 * [due] lets at most one new frame through per frame period (allowing a small
 * vsync tolerance), and answers true again for the timestamp already shown.
 */
class IdleFrameGate {
    private var next = Long.MIN_VALUE
    private var shown = Long.MIN_VALUE

    fun due(nanos: Long): Boolean {
        // A repeated timestamp is the frame already let through, so it passes again.
        if (nanos == shown) return true
        if (nanos + VSYNC_TOLERANCE_NS < next) return false
        // If the frame is a whole period or more late, the schedule restarts from now. Otherwise
        // it advances one period, so slightly late frames don't shift the cadence.
        next = if (next == Long.MIN_VALUE || nanos - next >= FRAME_NS) {
            nanos + FRAME_NS
        } else {
            next + FRAME_NS
        }
        shown = nanos
        return true
    }

    private companion object {
        const val FRAME_NS = 16_666_666L          // 60Hz target period
        const val VSYNC_TOLERANCE_NS = 500_000L   // vsync jitter tolerance
    }
}
