package com.taldevik.launcher.session

import java.io.File

/** The device fan, for handhelds that report it through hwmon (fan speed files under /sys/class/hwmon). */
object HwmonComponent {
    private val HWMON = File("/sys/class/hwmon")

    /** The first readable fan speed file, or null when the device reports no fan. */
    fun fanSource(): String? =
        HWMON.listFiles()?.sortedBy { it.name }?.asSequence()
            ?.flatMap { dir -> (dir.listFiles { f -> f.name.matches(Regex("fan[0-9]+_input")) } ?: emptyArray()).sortedBy { it.name }.asSequence() }
            ?.firstOrNull { it.canRead() }
            ?.path

    /** The fan speed in RPM read from [path]. */
    fun readRpm(path: String): Long = File(path).readText().trim().toLong()
}
