package com.taldevik.launcher.session

/**
 * Standardized telemetry record. Fields a source doesn't provide stay null.
 */
data class Telemetry(
    val source: String,
    val speedKmh: Float? = null,
    val rpm: Float? = null,
    val maxRpm: Float? = null,
    val gear: String? = null,
    val throttle: Float? = null,
    val brake: Float? = null,
    val lap: Int? = null,
    val laps: Int? = null,
    val position: Int? = null,
    val fuel: Float? = null,
    val currentLapS: Float? = null,
    val lastLapS: Float? = null,
    val bestLapS: Float? = null,
    val gLat: Float? = null,
    val gLon: Float? = null,
    val steer: Float? = null,
    val tireTempsC: List<Float>? = null,
    val turboBar: Float? = null,
    val engineTempC: Float? = null,
    val oilTempC: Float? = null,
    val lights: Int? = null,
)
