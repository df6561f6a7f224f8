/*
 * Estimates remaining battery runtime in hours by dividing the present charge by a rolling average
 * of recent current draw. Companion helpers turn raw readings into microamps or microamp-hours and
 * turn an estimate into seconds or a label. Callers pass each reading to estimateHours, and reset
 * clears the history.
 */
package com.taldevik.launcher.session

import java.util.ArrayDeque
import kotlin.math.abs
import kotlin.math.roundToLong

class BatteryRuntimeEstimator {
    /**
     * Holds at most MAX_SAMPLES absolute current readings, oldest first, shared by both
     * synchronized methods.
     */
    private val currentSamples = ArrayDeque<Double>()

    @Synchronized
    fun reset() {
        currentSamples.clear()
    }

    @Synchronized
    fun estimateHours(chargeNowUah: Double, currentSampleUa: Double): Double? {
        // Zero or non-finite readings are skipped, and a valid reading is kept even when the
        // charge below it is rejected.
        if (currentSampleUa.isFinite() && currentSampleUa != 0.0) {
            currentSamples.addLast(abs(currentSampleUa))
            while (currentSamples.size > MAX_SAMPLES) {
                currentSamples.removeFirst()
            }
        }
        if (!chargeNowUah.isFinite() || chargeNowUah <= 0.0 || currentSamples.isEmpty()) {
            return null
        }
        val averageCurrent = currentSamples.average()
        if (!averageCurrent.isFinite() || averageCurrent <= 0.0) {
            return null
        }
        // For example, 3,000,000 µAh over an average of 500,000 µA gives 6.0 hours.
        val result = chargeNowUah / averageCurrent
        return result.takeIf { it.isFinite() && it > 0.0 }
    }

    companion object {
        private const val MAX_SAMPLES = 25
        private const val MILLIAMP_CEILING = 10_000L

        // Small magnitudes are taken as milliamps and scaled up to microamps.
        @JvmStatic
        fun toMicroamps(raw: Long): Long {
            // abs of Long.MIN_VALUE overflows and stays negative, so that value maps to zero
            // instead.
            if (raw == Long.MIN_VALUE) {
                return 0L
            }
            // For example, 500 becomes 500,000, while 250,000 is returned unchanged.
            return if (abs(raw) < MILLIAMP_CEILING) raw * 1_000L else raw
        }

        @JvmStatic
        fun chargeMicroampHoursFromEnergy(energyUwh: Double, voltageUv: Double): Double? {
            if (!energyUwh.isFinite() || energyUwh <= 0.0 ||
                !voltageUv.isFinite() || voltageUv <= 0.0
            ) {
                return null
            }
            // For example, 11,550,000 µWh at 3,850,000 µV gives 3,000,000 µAh.
            return (energyUwh * 1_000_000.0 / voltageUv).takeIf { it.isFinite() && it > 0.0 }
        }

        @JvmStatic
        fun currentMicroampsFromPower(powerUw: Double, voltageUv: Double): Double? {
            if (!powerUw.isFinite() || voltageUv <= 0.0 || voltageUv.isInfinite() || voltageUv.isNaN()) {
                return null
            }
            return (abs(powerUw) * 1_000_000.0 / voltageUv).takeIf { it.isFinite() && it > 0.0 }
        }

        @JvmStatic
        fun secondsFromHours(hours: Double?): Long {
            if (hours == null || !hours.isFinite() || hours <= 0.0) return 0L
            val seconds = hours * 3_600.0
            // Products too large for a Long give 0 instead of saturating.
            return if (seconds.isInfinite() || seconds.isNaN() || seconds >= Long.MAX_VALUE.toDouble()) {
                0L
            } else {
                seconds.toLong()
            }
        }

        @JvmStatic
        fun formatDuration(hours: Double?): String? {
            if (hours == null || !hours.isFinite() || hours <= 0.0) return null
            // Rounding to whole minutes, floored at one, makes 1.5 hours read "1 hr 30 mins" and
            // 0.001 hours read "1 min".
            val totalMinutes = (hours * 60.0).roundToLong().coerceAtLeast(1L)
            val wholeHours = totalMinutes / 60L
            val minutes = totalMinutes % 60L
            val hourLabel = if (wholeHours == 1L) "hr" else "hrs"
            val minuteLabel = if (minutes == 1L) "min" else "mins"
            return when {
                wholeHours > 0L && minutes > 0L -> "$wholeHours $hourLabel $minutes $minuteLabel"
                wholeHours > 0L -> "$wholeHours $hourLabel"
                else -> "$minutes $minuteLabel"
            }
        }
    }
}
