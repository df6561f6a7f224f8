package com.taldevik.launcher.session

/**
 * Standardized telemetry record. Fields a source doesn't provide stay null.
 */
data class Telemetry(
    val flavor: String,
    val speedKmh: Float? = null,
    val rpm: Float? = null,
    val maxRpm: Float? = null,
    val gear: String? = null,
    val throttle: Float? = null,
    val brake: Float? = null,
    val lap: Int? = null,
    val totalLaps: Int? = null,
    val position: Int? = null,
    val fuelPct: Float? = null,
    val lapTimeSec: Float? = null,
    val lastLapTimeSec: Float? = null,
    val bestLapTimeSec: Float? = null,
    val gLat: Float? = null,
    val gLon: Float? = null,
    val steer: Float? = null,
    val tyreTemps: List<Float>? = null,
    val turboBar: Float? = null,
    val engineTempC: Float? = null,
    val oilTempC: Float? = null,
    val dashLights: Int? = null,
)
