package com.taldevik.launcher.session

/** Keeps a slow launch on the loading surface; only a launch that never became active returns to the launcher. */
internal object SessionLoadingDecision {
    const val TIMEOUT_MS = 10_000L

    fun shouldReturnToLauncher(
        startedAt: Long,
        now: Long,
        running: Boolean,
        phase: SessionPhase,
    ): Boolean {
        val neverBecameActive = !running && phase in setOf(SessionPhase.IDLE, SessionPhase.FAILED)
        // For example, startedAt 1000 and now 11000 gives 10000 ≥ TIMEOUT_MS, so it returns true.
        return neverBecameActive && now - startedAt >= TIMEOUT_MS
    }
}
