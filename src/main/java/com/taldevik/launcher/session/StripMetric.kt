package com.taldevik.launcher.session

/** What the bottom-screen performance strip can show; stored as a comma list of [id]s. */
enum class StripMetric(val id: String) {
    ENGINE("engine"),
    GRAPH("graph"),
    LOWS("lows"),
    LOW001("low001"),
    GPU("gpu"),
    GPU_TEMP("gpuTemp"),
    CPU("cpu"),
    CPU_TEMP("cpuTemp"),
    RAM("ram"),
    VRAM("vram"),
    CLOCK("clock");

    companion object {
        /** Shown until the user picks: the frame graph, lows, GPU and CPU load, and the clock. */
        val defaults: Set<StripMetric> = setOf(GRAPH, LOWS, GPU, CPU, CLOCK)

        /** Stored text to metrics; null (never stored) gives [defaults], unknown ids are skipped. */
        fun parse(text: String?): Set<StripMetric> {
            if (text == null) return defaults
            val ids = text.split(',').map(String::trim).filter(String::isNotEmpty).toSet()
            return entries.filter { it.id in ids }.toSet()
        }

        fun encode(metrics: Set<StripMetric>): String =
            entries.filter { it in metrics }.joinToString(",") { it.id }
    }
}
