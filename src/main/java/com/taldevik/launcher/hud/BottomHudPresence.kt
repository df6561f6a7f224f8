package com.taldevik.launcher.hud

import android.os.SystemClock

/**
 * Whether the bottom screen's strip is showing readings the HUD also takes (GPU, VRAM): it beats
 * while it does, and counts as present for a few seconds after the last beat.
 */
object BottomHudPresence {
    private const val WINDOW_MS = 3_000L

    @Volatile private var lastBeat = 0L

    fun beat() {
        lastBeat = SystemClock.elapsedRealtime()
    }

    val present: Boolean
        get() = lastBeat != 0L && SystemClock.elapsedRealtime() - lastBeat < WINDOW_MS
}
