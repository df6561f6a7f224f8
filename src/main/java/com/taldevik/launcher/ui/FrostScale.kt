package com.taldevik.launcher.ui

/**
 * Maps a 0..100 percent to a value by linear interpolation across three anchors:
 * 0 gives [solid], 50 gives [default], 100 gives [clear].
 */
internal class FrostScale(val solid: Float, val default: Float, val clear: Float) {
    fun at(percent: Int): Float {
        // Out-of-range percents clamp, so t spans 0..2; 75 gives 1.5, halfway default-to-clear.
        val t = percent.coerceIn(0, 100) / 50f
        return if (t <= 1f) solid + (default - solid) * t else default + (clear - default) * (t - 1f)
    }
}
