package com.taldevik.launcher.session

/**
 * The stats view's dashboards. [AUTO] picks one from the telemetry source:
 * Forza gets the circuit view, OutGauge the dials, any other source the
 * speedometer. Any other value pins that dashboard.
 */
enum class StatsDash(val id: String) {
    AUTO("auto"),
    SPEEDOMETER("speedometer"),
    CIRCUIT("circuit"),
    TRACE("trace"),
    DIALS("dials"),
    GLANCE("glance");

    /**
     * The dashboard actually drawn: [AUTO] resolves against the telemetry
     * source; the concrete dashboards are themselves.
     */
    fun resolve(source: String): StatsDash =
        when {
            // A pinned dashboard ignores the source; only AUTO looks at it.
            this != AUTO -> this
            // Source names are matched exactly, so a differently cased name falls through to the
            // speedometer.
            source == "Forza" -> CIRCUIT
            source == "OutGauge" -> DIALS
            else -> SPEEDOMETER
        }

    companion object {
        /**
         * A null or unknown id falls back to AUTO.
         */
        fun from(id: String?): StatsDash = entries.firstOrNull { it.id == id } ?: AUTO

        /** The tap cycle; a dashboard outside it (AUTO) starts at the first entry. */
        private val DRAWN = listOf(SPEEDOMETER, CIRCUIT, TRACE, DIALS, GLANCE)

        /**
         * The last entry wraps: GLANCE at index 4 gives (4 + 1) % 5 = 0, SPEEDOMETER.
         */
        fun tapped(shown: StatsDash): StatsDash = DRAWN[(DRAWN.indexOf(shown) + 1) % DRAWN.size]
    }
}
