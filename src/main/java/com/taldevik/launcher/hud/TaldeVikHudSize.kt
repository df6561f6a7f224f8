/*
 * Defines the HUD layout presets and, through the companion tables, gives each one an ordered
 * default row list and a style of dimensions. from() turns a stored token back into a preset, and
 * next() steps through the presets in declaration order. rowsFor() combines the user's stored
 * order from TaldeVikHudConfig with the preset's defaults through rowsIn. Stored ordering wins,
 * and every default row still shows up. rows and style read ROWS and STYLE with getValue, so every
 * constant needs an entry in both maps or the lookup throws.
 */
package com.taldevik.launcher.hud

/**
 * HUD size presets. Each size has an ordered default row list and a [TaldeVikHudStyle].
 * Rows in [EXTRAS] are left out of the MEGA preset.
 */
enum class TaldeVikHudSize(val token: String, val label: String) {
    /**
     * The token is the persisted key matched by from(), and declaration order sets the cycle that
     * next() follows.
     */
    FULL("full", "Full"),
    TILES("tiles", "Tiles"),
    PILL("pill", "Pill"),
    MINIMAL("minimal", "Minimal"),
    MEGA("mega", "Mega"),
    STRIP("strip", "Strip"),
    SIDE_STRIP("side_strip", "Side strip");

    /** Default rows for this size, in order. */
    val rows: List<String> get() = ROWS.getValue(this)
    val style: TaldeVikHudStyle get() = STYLE.getValue(this)

    /** Next preset in the cycle, wrapping around after the last one. */
    fun next(): TaldeVikHudSize {
        // The index wraps with modulo. For example, SIDE_STRIP has ordinal 6, so (6 + 1) % 7 = 0
        // gives FULL.
        val all = values(); return all[(ordinal + 1) % all.size]
    }

    /** This size's rows found in [stored], in stored order, followed by its rows missing from [stored]. */
    fun rowsIn(stored: List<String>): List<String> = stored.filter { it in rows } + rows.filter { it !in stored }

    companion object {
        // Rows excluded from the MEGA preset.
        private val EXTRAS = setOf("showClock")

        /**
         * Matching ignores case, so "Mega" gives MEGA. A null or unknown token matches nothing and
         * falls back to FULL.
         */
        fun from(token: String?): TaldeVikHudSize = values().firstOrNull { it.token.equals(token, true) } ?: FULL

        /**
         * The stored order is filtered down to this size's rows, and any missing defaults are
         * appended. For PILL with stored ["showRAM", "showFoo", "showFPS"], the result starts with
         * showRAM and showFPS, drops showFoo, then continues with PILL's remaining rows in default
         * order.
         */
        fun rowsFor(size: TaldeVikHudSize, values: Map<String, String>): List<String> =
            size.rowsIn(TaldeVikHudConfig.storedOrder(values, size))

        /**
         * MEGA is derived from TaldeVikHudConfig.ORDER rather than listed, so its rows follow
         * that order minus EXTRAS, while the other sizes keep their own fixed lists.
         */
        val ROWS: Map<TaldeVikHudSize, List<String>> = mapOf(
            FULL to listOf(
                "showFPS", "showFPSGraph", "showGpuModel", "showDisplay", "showHdr",
                "showGPULoad", "showGpuTemp", "showCPUUsage", "showTemp", "showVram", "showRAM", "showBattery", "showBatteryTemp", "showBatteryTime", "showPower",
                "showLatency", "showAvg", "showLow1", "showLow01", "showLow001",
            ),
            TILES to listOf(
                "showFPS", "showFPSGraph", "showLatency", "showGPULoad", "showGpuTemp",
                "showCPUUsage", "showTemp", "showVram", "showRAM", "showEngine",
                "showDisplay", "showHdr",
                "showAvg", "showLow1", "showLow01", "showLow001",
                "showGpuModel", "showBattery", "showBatteryTemp", "showBatteryTime", "showPower",
            ),
            PILL to listOf(
                "showFPS", "showFPSGraph", "showGpuModel", "showGPULoad",
                "showGpuTemp", "showCPUUsage", "showTemp", "showRAM",
                "showBattery", "showBatteryTemp", "showBatteryTime", "showPower",
                "showLatency", "showDisplay", "showVram", "showHdr",
            ),
            MINIMAL to listOf(
                "showFPS", "showBatteryTime", "showFPSGraph", "showLow1",
                "showLow01", "showLow001", "showAvg", "showLatency",
                "showEngine", "showDisplay", "showHdr",
            ),
            MEGA to TaldeVikHudConfig.ORDER.filter { it !in EXTRAS },
            STRIP to listOf(
                "showFPS", "showFPSGraph", "showLow1", "showLow01", "showLow001",
                "showGPULoad", "showGpuTemp", "showCPUUsage", "showTemp", "showVram", "showRAM", "showBattery", "showBatteryTemp",
                "showBatteryTime", "showPower", "showDisplay", "showHdr", "showGpuModel",
            ),
            SIDE_STRIP to listOf(
                "showFPS", "showFPSGraph",
                "showAvg", "showLow1", "showGPULoad", "showGpuTemp",
                "showCPUUsage", "showTemp", "showRAM", "showVram", "showPower", "showBattery",
                "showBatteryTemp", "showBatteryTime",
            ),
        )

        /**
         * Only the fields passed here differ from zero. For example, tileGap and innerPad are
         * non-zero only for TILES, and band and gutter only for MEGA.
         */
        val STYLE: Map<TaldeVikHudSize, TaldeVikHudStyle> = mapOf(
            FULL to TaldeVikHudStyle(row = 12f, unit = 7.44f, pad = 10f, lineGap = 4f, labelGap = 8f),
            TILES to TaldeVikHudStyle(
                row = 18f, unit = 11f, pad = 9f, lineGap = 4f, labelGap = 8f,
                key = 10f, sub = 10f, innerPad = 8f, tileGap = 6f,
            ),
            PILL to TaldeVikHudStyle(row = 30f, unit = 10.8f, pad = 10f, lineGap = 3f, labelGap = 12f, sub = 11.5f),
            MINIMAL to TaldeVikHudStyle(row = 34f, unit = 10.88f, pad = 10f, lineGap = 4f, labelGap = 8f, sub = 11.5f, foot = 9.5f),
            MEGA to TaldeVikHudStyle(row = 11.5f, unit = 7.13f, pad = 10f, lineGap = 3.5f, labelGap = 7f, band = 9.5f, gutter = 16f),
            STRIP to TaldeVikHudStyle(row = 11.5f, unit = 9.2f, pad = 10f, lineGap = 0f, labelGap = 13f),
            SIDE_STRIP to TaldeVikHudStyle(
                row = 11.5f, unit = 9f, pad = 8f, lineGap = 4f, labelGap = 4f,
                key = 9f,
            ),
        )
    }
}
