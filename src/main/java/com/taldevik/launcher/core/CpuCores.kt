package com.taldevik.launcher.core

import java.io.File

/** The device's CPU cores, from sysfs. */
object CpuCores {
    /** The core numbers, in order. */
    val all: List<Int> by lazy {
        File("/sys/devices/system/cpu").listFiles { f -> f.name.matches(Regex("cpu\\d+")) }
            ?.map { it.name.removePrefix("cpu").toInt() }?.sorted()
            ?: List(Runtime.getRuntime().availableProcessors()) { it }
    }

    /** The core's top clock in GHz, or null when it can't be read. */
    fun maxGhz(core: Int): Float? =
        runCatching { File("/sys/devices/system/cpu/cpu$core/cpufreq/cpuinfo_max_freq").readText().trim().toLong() }
            .getOrNull()?.let { it / 1_000_000f }

    /** The cores of a list such as "4-7" or "0,2,4-5"; anything unreadable is left out. */
    fun parse(spec: String): Set<Int> = spec.split(',').flatMap { part ->
        val range = part.trim()
        val dash = range.indexOf('-')
        if (dash > 0) {
            val from = range.substring(0, dash).toIntOrNull()
            val to = range.substring(dash + 1).toIntOrNull()
            if (from != null && to != null && from <= to) (from..to).toList() else emptyList()
        } else listOfNotNull(range.toIntOrNull())
    }.toSet()
}
