/*
 * Finds GPU clock frequencies in sysfs by probing ordered lists of candidate files for the
 * available steps, the maximum clock and the minimum clock. Each list checks fixed kgsl and gpu
 * paths first, then GPU devfreq nodes listed when the call runs. `first` returns the first path
 * whose contents parse to any positive value, with parsing done by `read` and unit scaling by
 * `mhz`.
 */
package com.taldevik.launcher.gpu

import java.io.File

object GpuLimits {
    private const val KGSL = "/sys/class/kgsl/kgsl-3d0"
    private const val QCOM_GPU = "/sys/kernel/gpu"

    fun stepSources(): List<String> = listOf(
        "$KGSL/gpu_available_frequencies",
        "$KGSL/freq_table_mhz",
        "$KGSL/devfreq/available_frequencies",
        "$QCOM_GPU/gpu_freq_table"
    ) + devfreq("available_frequencies")

    fun maxSources(): List<String> = listOf(
        "$KGSL/max_gpuclk",
        "$KGSL/max_clock_mhz",
        "$KGSL/devfreq/max_freq",
        "$QCOM_GPU/gpu_max_clock"
    ) + devfreq("max_freq")

    fun minSources(): List<String> = listOf(
        "$KGSL/min_clock_mhz",
        "$KGSL/devfreq/min_freq",
        "$QCOM_GPU/gpu_min_clock"
    ) + devfreq("min_freq")

    fun first(sources: List<String>): Found? = sources.firstNotNullOfOrNull { path ->
        val mhz = read(path)
        // An empty list means the file is missing or unreadable or holds no positive number, so
        // the search moves to the next path.
        if (mhz.isEmpty()) null else Found(path, mhz)
    }

    fun read(path: String): List<Long> =
        runCatching {
            // Every digit run counts, so "600000000 450000000" yields [450, 600]; any read failure
            // gives an empty list.
            Regex("""\d+""").findAll(File(path).readText()).map { mhz(it.value.toLong()) }.filter { it > 0 }.distinct().sorted().toList()
        }.getOrElse { emptyList() }

    // Normalizes values given in Hz or kHz to MHz.
    fun mhz(raw: Long): Long = when {
        // For example, 585000000 Hz becomes 585, 585000 kHz becomes 585 in the next branch, and
        // 585 stays as it is.
        raw > 10_000_000 -> raw / 1_000_000
        raw > 10_000 -> raw / 1_000
        else -> raw
    }

    // GPU devfreq nodes, skipping bus/bandwidth/memory-latency governors.
    private fun devfreq(file: String): List<String> =
        File("/sys/class/devfreq").listFiles()
            .orEmpty()
            .filter { entry ->
                val name = entry.name.lowercase()
                (name.contains("gpu") || name.contains("mali") || name.contains("kgsl-3d")) &&
                    listOf("bus", "bw", "memlat").none(name::contains)
            }
            .sortedBy { it.name }
            .map { "${it.path}/$file" }

    class Found(
        val path: String,
        val mhz: List<Long>
    )
}
