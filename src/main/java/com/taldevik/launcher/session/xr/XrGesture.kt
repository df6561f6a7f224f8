package com.taldevik.launcher.session.xr

/**
 * Detects the summon gesture: both controllers' aim points brought within [ARM_METRES], and held that
 * way for [HOLD_MS].
 *
 * Two thresholds, not one. Arming starts inside [ARM_METRES]; cancelling needs the gap to widen past
 * the separate, larger [CANCEL_METRES].
 *
 * Once it fires it must be *released* — the hands drawn apart past the cancel distance — before it
 * can fire again.
 */
class XrGesture {
    enum class Phase {
        /** Hands apart (or apart since the last firing). */
        IDLE,

        /** Close together, counting down to the summon. */
        ARMING,

        /** Fired on the last update. */
        FIRED,
    }

    var phase = Phase.IDLE
        private set

    /** 0..1 through the hold, while [Phase.ARMING]. */
    var progress = 0f
        private set

    /** Halfway between the two aim points. */
    var midpoint = Vec3.ZERO
        private set

    private var startedMs = 0L
    private var needsRelease = false

    /** Step the machine. Returns true on the single frame it fires. */
    fun update(left: XrHand, right: XrHand, nowMs: Long): Boolean {
        if (!left.active || !right.active) {
            // A hand dropping tracking cancels the pending summon outright — not progress, not a fire.
            reset(release = false)
            return false
        }

        val a = left.aim.position
        val b = right.aim.position
        val gap = (a - b).length
        // Set before the release check, so the midpoint follows the hands on every frame where
        // both are active.
        midpoint = Vec3.lerp(a, b, 0.5f)

        if (needsRelease) {
            // After firing, the hands must part past [CANCEL_METRES] before it can arm again.
            if (gap > CANCEL_METRES) needsRelease = false
            // Forced to IDLE on every frame of the wait, so FIRED lasts exactly one update.
            phase = Phase.IDLE
            progress = 0f
            return false
        }

        when (phase) {
            Phase.IDLE, Phase.FIRED -> {
                // Between 0.09 and 0.14 m nothing changes: a held gap of 0.10 m keeps a hold
                // running but cannot start one.
                if (gap < ARM_METRES) {
                    phase = Phase.ARMING
                    startedMs = nowMs
                    progress = 0f
                }
            }
            Phase.ARMING -> {
                if (gap > CANCEL_METRES) {
                    phase = Phase.IDLE
                    progress = 0f
                } else {
                    // Elapsed time over HOLD_MS: 750 ms in gives 0.5. Clamped, so a clock running
                    // backwards reads 0, not negative.
                    progress = ((nowMs - startedMs).toFloat() / HOLD_MS).coerceIn(0f, 1f)
                    if (progress >= 1f) {
                        phase = Phase.FIRED
                        // The hands are still close on this frame, so without the release wait the
                        // next update would arm again at once.
                        needsRelease = true
                        return true
                    }
                }
            }
        }
        return false
    }

    /**
     * release = true makes the hands part past CANCEL_METRES before arming again; false leaves any
     * pending release wait as it was.
     */
    fun reset(release: Boolean) {
        phase = Phase.IDLE
        progress = 0f
        if (release) needsRelease = true
    }

    companion object {
        /** Hands close enough to begin the hold. */
        const val ARM_METRES = 0.09f

        /** Distance the hands must open past to disarm — and, once it fires, to re-arm. */
        const val CANCEL_METRES = 0.14f

        const val HOLD_MS = 1_500L
    }
}
