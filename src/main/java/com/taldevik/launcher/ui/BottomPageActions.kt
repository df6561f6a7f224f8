package com.taldevik.launcher.ui

import android.graphics.Bitmap
import android.graphics.RectF

/**
 * Runtime data & callbacks the session-HUD bottom pages need from the session
 * that *spawns* them. The page list is fixed (see [sessionBottomPages]); this
 * just carries the live values (FPS, running game) the telemetry page reads and
 * the callbacks the other pages invoke.
 */
class BottomPageActions(
    /**
     * Captures the current mirror frame; the callback receives whether it
     * succeeded. Null when screenshots are unavailable.
     */
    val takeScreenshot: (((Boolean) -> Unit) -> Unit)? = null,
    /** Current decoded frame rate, or null when there's no video. */
    val fps: () -> Float? = { null },
    /**
     * The package (or synthetic id) of the game currently running, used to
     * group fps samples per game. Null when no game is known.
     */
    val runningGame: () -> String? = { null },
    /** Identity of the running game; defaults to [runningGame]. */
    val gameKey: () -> String? = runningGame,
    /**
     * Copies a normalized region of the mirror frame into a bitmap of the given
     * size; the result is null if no source frame is available.
     */
    val copyRegion: ((RectF?, Int, Int, (Bitmap?) -> Unit) -> Unit)? = null,
    /** Current source frame's display aspect. */
    val sourceAspect: () -> Float = { 16f / 9f },
    /**
     * Freezes/unfreezes mirror-hole encoding to the public display while the
     * local HUD is visibly expanded.
     */
    val holdComposed: (Boolean) -> Unit = {},
    /** Masks the given normalized region out of the mirrored output. */
    val maskRegion: (RectF?, Boolean) -> Unit = { _, _ -> },
)
