package com.taldevik.launcher.ui

/**
 * Row labels of the flight readout: altitude, throttle, IAS, G load and fuel.
 */
object FlightLabels {
    const val ALTITUDE = "H, m"
    const val THROTTLE = "throttle 1, %"
    const val IAS      = "IAS, km/h"
    const val G        = "Ny"
    const val FUEL     = "Mfuel, kg"

    /** True when the rows contain an IAS or altitude readout. */
    fun drawable(rows: List<Pair<String, String>>): Boolean =
        rows.any { it.first == IAS || it.first == ALTITUDE }
}
