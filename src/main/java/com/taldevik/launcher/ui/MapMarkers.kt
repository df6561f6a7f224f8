package com.taldevik.launcher.ui

import kotlin.math.hypot
import kotlin.math.max

// Pure helpers: distance for picking the marker nearest the cursor, and a power-of-two
// downsample factor for decoding the map bitmap.
object MapMarkers {

    /** Euclidean distance between two points (marker picking compares these). */
    fun distance(x0: Float, y0: Float, x1: Float, y1: Float): Float = hypot(x0 - x1, y0 - y1)

    /** Smallest power-of-two `inSampleSize` so `max(w, h)` lands at or under [longest]. */
    fun sampleSize(width: Int, height: Int, longest: Int): Int {
        var sample = 1
        // Integer division; for example, 4000x3000 with longest 1024 gives 4000, 2000, then 1000,
        // so sample is 4.
        while (max(width, height) / sample > longest) sample *= 2
        return sample
    }
}
