package com.taldevik.launcher.glasses

import java.util.Locale

/** Formats the lengths shown in the spatial settings. */
object SpatialMeasurements {
    /** [metres] with one decimal, e.g. "2.5 m". */
    fun distance(metres: Float): String = String.format(Locale.getDefault(), "%.1f m", metres)

    /** A height in centimetres, e.g. "165 cm". */
    fun height(cm: Int): String = "$cm cm"
}
