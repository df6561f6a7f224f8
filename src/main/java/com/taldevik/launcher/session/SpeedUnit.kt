package com.taldevik.launcher.session

/**
 * Dashboard speed unit (session setting `statsSpeedUnit`).
 *
 * [AUTO] is resolved from the country each time [resolve] is called.
 */
enum class SpeedUnit(val id: String, val label: String, val perKmh: Float) {
    AUTO("auto", "", 1f),
    KMH("kmh", "km/h", 1f),
    /**
     * Multiplier from km/h, e.g. 100 km/h × 0.621371 ≈ 62.1 mph.
     */
    MPH("mph", "mph", 0.621371f);

    /** Concrete unit for a resolved country. Only [AUTO] depends on it. */
    fun resolve(country: String): SpeedUnit =
        when (this) {
            // Matches case-insensitively, so "us" gives MPH. An empty or unlisted code gives KMH.
            AUTO -> if (country.uppercase() in MPH_REGIONS) MPH else KMH
            else -> this
        }

    /**
     * Cycles AUTO, KMH, MPH, then back to AUTO.
     */
    fun next(): SpeedUnit = entries[(ordinal + 1) % entries.size]

    companion object {
        /**
         * A null or unknown id falls back to AUTO.
         */
        fun from(id: String?): SpeedUnit = entries.firstOrNull { it.id == id } ?: AUTO

        /** Regions whose road speeds are shown in mph. */
        private val MPH_REGIONS =
            setOf(
                "US", "PR", "GU", "VI", "AS", "MP",
                "GB", "IM", "JE", "GG",
                "LR", "BS", "BZ",
            )
    }
}
