package com.taldevik.launcher

import com.taldevik.launcher.gpu.SteamVr

class QuestSteamVrWatch(start: Long) {
    private var startupDeadline = start + STARTUP_MS
    private var lastRunning: Long? = null
    private var graceUntil = start
    private var wasPaused = false

    fun stopped(now: Long, status: SteamVr.Status, paused: Boolean): Boolean {
        // Paused time never counts toward stopping, and resuming opens a 15 s grace window.
        if (paused) {
            wasPaused = true
            return false
        }
        if (wasPaused) {
            wasPaused = false
            graceUntil = now + RESUME_GRACE_MS
        }
        if (status == SteamVr.Status.RUNNING) {
            lastRunning = now
            graceUntil = now
            return false
        }
        // The deadline is 5 s after the last RUNNING, or 30 s from start if it never ran, but
        // never before the grace window ends.
        val deadline = maxOf(lastRunning?.plus(RUNNING_GRACE_MS) ?: startupDeadline, graceUntil)
        return now >= deadline
    }

    companion object {
        const val STARTUP_MS = 30_000L
        const val RUNNING_GRACE_MS = 5_000L
        const val RESUME_GRACE_MS = 15_000L
    }
}
