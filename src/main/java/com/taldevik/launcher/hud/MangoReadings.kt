/*
 * Reads Linux procfs and sysfs files, plus mirrored feeds in the session and root folders, and
 * turns them into HUD figures: CPU busy percent overall and per core, CPU and GPU temperature, GPU
 * load and clock, memory and swap, GPU memory and battery state. CPU usage keeps state between
 * calls, because each call stores per-line tick totals and the next call measures only the ticks
 * since then. Battery readings also keep state, resetting the runtime estimator whenever the
 * discharging state flips. Feed files count only while recently modified, otherwise live system
 * paths or the runtime's sources are used. Read failures become null instead of exceptions.
 */
package com.taldevik.launcher.hud

import android.os.Environment
import com.taldevik.launcher.runtime.LinuxRuntime
import com.taldevik.launcher.session.BatteryRuntimeEstimator
import java.io.File
import kotlin.math.roundToInt

/**
 * Turns raw sysfs/procfs into the HUD's numbers.
 * CPU usage is computed against the previous sample rather than read as a single
 * number, because /proc/stat is cumulative.
 */
class MangoReadings(
    /** Session folder holding mirrored proc-stat and sysfs readings. */
    private val sessionDir: File,
    /** Root folder holding the gpu-mem feed. */
    private val rootDir: File,
) {
    /**
     * Keeps samples across battery() calls and is reset when the discharging state changes.
     */
    private val batteryRuntimeEstimator = BatteryRuntimeEstimator()
    /**
     * Null until the first battery() call, so that first call never triggers a reset.
     */
    private var lastBatteryDischarging: Boolean? = null
    /**
     * Keyed by the stat line label such as "cpu" or "cpu0", holding the six derived totals from
     * the previous sample.
     */
    private val cpuTimes = HashMap<String, LongArray>()
    /**
     * Last percent per key, returned again when no ticks elapsed between samples.
     */
    private val cpuPercents = HashMap<String, Int>()

    /** Overall CPU busy percent and one busy percent per core. */
    class Cpu(val percent: Int, val perCore: IntArray)

    fun cpu(): Cpu? = cpu(statFile())

    fun cpu(stat: File): Cpu? {
        val lines = try {
            stat.readLines()
        } catch (_: Throwable) {
            return null
        }
        var aggregate: Int? = null
        val cores = mutableListOf<Int>()
        for (line in lines) {
            // Stops at the first line not starting with "cpu", since /proc/stat lists all cpu
            // lines first.
            if (!line.startsWith("cpu")) break
            val fields = line.split(WHITESPACE)
            // A usable line needs its label plus ten counters.
            if (fields.size < 11) continue
            // A counter that fails to parse counts as zero.
            val values = LongArray(10) { fields[it + 1].toLongOrNull() ?: 0L }
            val percent = cpuPercent(fields[0], values)
            // The bare "cpu" line is the aggregate; every numbered line becomes a core, in file
            // order.
            if (fields[0] == "cpu") aggregate = percent else cores += percent
        }
        // Without an aggregate line the result is null even if core lines were read.
        return aggregate?.let { Cpu(it, cores.toIntArray()) }
    }

    /**
     * The mirrored copy is used only when /proc/stat is unreadable and the mirror exists as a
     * file.
     */
    private fun statFile(): File =
        File(sessionDir, "proc-stat").takeIf { !File("/proc/stat").canRead() && it.isFile }
            ?: File("/proc/stat")

    /**
     * The ten values follow /proc/stat order: user, nice, system, idle, iowait, irq, softirq,
     * steal, guest, guest_nice.
     */
    private fun cpuPercent(key: String, values: LongArray): Int {
        // user and nice include guest time, which is counted separately.
        val user = values[0] - values[8]
        val nice = values[1] - values[9]
        // Interrupt and softirq time count as system time.
        val system = values[2] + values[5] + values[6]
        // Iowait counts as idle, so it never adds to the busy percent.
        val idle = values[3] + values[4]
        val steal = values[7]
        val guest = values[8] + values[9]
        val current = longArrayOf(
            user,
            nice,
            system,
            steal,
            guest,
            user + nice + system + idle + steal + guest,
        )
        // Stores the new sample before computing, so the next call measures from here; the first
        // call compares against zeros and so reflects totals since boot.
        val previous = cpuTimes.put(key, current) ?: LongArray(6)
        // A counter that went down or stayed flat contributes zero rather than a negative delta.
        fun period(index: Int) = if (current[index] > previous[index]) current[index] - previous[index] else 0L
        val totalAsFloat = period(5).toFloat()
        // No elapsed ticks means no new information, so the previous percent for this key is
        // reused.
        if (totalAsFloat == 0f) return cpuPercents[key] ?: 0
        // Busy share is every category except idle; for example 200 total ticks with 50 user and
        // 30 system gives 25 + 15 = 40 percent.
        return (100f * period(0) / totalAsFloat + 100f * period(1) / totalAsFloat +
            100f * period(2) / totalAsFloat + 100f * (period(3) + period(4)) / totalAsFloat)
            .coerceIn(0f, 100f).toInt().also { cpuPercents[key] = it }
    }

    /** The CPU temperature.
     *
     * A fresh external cpu-temp feed takes precedence; otherwise the readings of
     * the runtime's CPU thermal zones are averaged. */
    fun cpuTempC(): Int? {
        externalCpuTemp()?.let { return it }
        // Zone readings are millidegrees, so each is divided by 1000; unreadable zones are
        // skipped.
        val values = LinuxRuntime.cpuTempZones().mapNotNull { zone ->
            readLong(File(zone, "temp"))?.div(1000f)
        }
        if (values.isEmpty()) return null
        // The average is truncated, so 45.8 and 47.1 give 46.45, reported as 46.
        return (values.sum() / values.size).toInt()
    }

    private fun externalCpuTemp(): Int? {
        val feed = File(Environment.getExternalStorageDirectory(), "TaldeVik/cpu-temp")
        // A missing feed or one older than ten seconds is ignored.
        if (!feed.isFile || System.currentTimeMillis() - feed.lastModified() > CPU_TEMP_FRESH_MS) return null
        // Values that are not finite or lie outside -20 to 150 are rejected.
        return readFloat(feed)?.takeIf { it.isFinite() && it in -20f..150f }?.roundToInt()
    }

    /** The GPU's busy percent, from the session's kgsl perf_now feed or the runtime's load source. */
    fun gpuPercent(): Int? {
        // The session's kgsl feed wins while fresh; otherwise the runtime's load path is used, and
        // with neither the result is null.
        val raw = fresh(File(sessionDir, "sys/kgsl-3d0/perf_now"))
            ?: LinuxRuntime.gpuLoadSource()?.let { File(it) } ?: return null
        // Only the leading number of the first line is read, so "37 %" gives 37.
        val busy = leadingNumber(raw) ?: return null
        return busy.toInt().coerceIn(0, 100)
    }

    /** The GPU clock in MHz. */
    fun gpuClockMhz(): Int? {
        // Falls back to the first readable of the two sysfs paths.
        val file = fresh(File(sessionDir, "sys/kgsl-3d0/cur_freq"))
            ?: listOf("/sys/class/kgsl/kgsl-3d0/devfreq/cur_freq", "/sys/class/kgsl/kgsl-3d0/gpuclk")
                .map(::File).firstOrNull(File::canRead)
            ?: return null
        val hz = leadingNumber(file) ?: return null
        // Integer division from Hz, so 585000000 gives 585; anything under 1 MHz yields null.
        return (hz / 1_000_000).toInt().takeIf { it > 0 }
    }

    /** The GPU temperature, from the runtime's GPU thermal source. */
    fun gpuTempC(): Int? {
        val zone = LinuxRuntime.gpuTempSource() ?: return null
        // The source reports millidegrees, truncated to whole degrees.
        return (readLong(File(zone)) ?: return null).div(1000.0).toInt()
    }

    class Memory(
        val usedBytes: Long,
        val totalBytes: Long,
        val swapUsedBytes: Long,
        val swapTotalBytes: Long,
    )

    fun memory(): Memory? {
        val values = mutableMapOf<String, Long>()
        /**
         * A read failure leaves whatever was parsed so far, and the checks below then decide.
         */
        runCatching {
            File("/proc/meminfo").forEachLine { line ->
                val colon = line.indexOf(':')
                if (colon <= 0) return@forEachLine
                val number = line.substring(colon + 1).trim().split(WHITESPACE).firstOrNull()
                // The key is the text before the colon and the value its first token, in kB.
                number?.toLongOrNull()?.let { values[line.substring(0, colon)] = it }
            }
        }
        /**
         * Without both MemTotal and MemAvailable there is no memory reading.
         */
        val total = values["MemTotal"] ?: return null
        val available = values["MemAvailable"] ?: return null
        /**
         * Missing swap lines mean zero swap.
         */
        val swapTotal = values["SwapTotal"] ?: 0L
        val swapFree = values["SwapFree"] ?: 0L
        /**
         * Meminfo values are kB, so each is multiplied by 1024.
         */
        return Memory(
            usedBytes = (total - available) * 1024L,
            totalBytes = total * 1024L,
            swapUsedBytes = (swapTotal - swapFree) * 1024L,
            swapTotalBytes = swapTotal * 1024L,
        )
    }

    /** GPU memory bytes from the gpu-mem feed, while that feed is fresh. */
    fun vramBytes(): Long? {
        // This feed has a longer fifteen-second freshness window.
        val file = fresh(File(rootDir, VRAM_FILE), VRAM_FRESH_MS) ?: return null
        // Zero or negative values yield null.
        return readLong(file)?.takeIf { it > 0 }
    }

    class Battery(val percent: Int?, val watts: Float, val charging: Boolean, val runtimeText: String?)

    fun battery(): Battery? {
        /**
         * Uses at most two entries whose names contain "BAT", in name order; none gives null.
         */
        val batteries = File(sessionDir, "sys/power_supply")
            .listFiles { file -> file.name.contains("BAT") }
            ?.sortedBy { it.name }
            ?.take(2)
            ?.takeIf { it.isNotEmpty() }
            ?: return null
        var anyDischarging = false
        var sawCharging = false
        var full = true
        /**
         * Stays true only while every pack supplies charge figures, allowing a pooled percent.
         */
        var percentOnly = true
        var chargeNow = 0.0
        var chargeFull = 0.0
        var remainingCharge = 0.0
        /**
         * Both completeness flags gate the runtime estimate, which needs every pack to supply
         * charge and current.
         */
        var chargeComplete = true
        var currentNow = 0.0
        var currentComplete = true
        var singlePackEstimate: Long? = null
        var watts = 0.0
        val percents = mutableListOf<Int>()
        for (battery in batteries) {
            val status = runCatching { File(battery, "status").readLines().firstOrNull() }.getOrNull()
            // "Not charging" is treated as discharging.
            val discharging = status == "Discharging" || status == "Not charging"
            if (discharging) anyDischarging = true
            // "Unknown" is treated as charging.
            if (status == "Charging" || status == "Unknown") sawCharging = true
            // Full only when every pack reports Full.
            if (status != "Full") full = false
            val chargeNowFile = File(battery, "charge_now")
            val chargeFullFile = File(battery, "charge_full")
            val energyNowFile = File(battery, "energy_now")
            val energyFullFile = File(battery, "energy_full")
            val voltageFile = File(battery, "voltage_now")
            val directNow = chargeNowFile.takeIf(File::isFile)?.let(::readFloat)?.toDouble()
            val directFull = chargeFullFile.takeIf(File::isFile)?.let(::readFloat)?.toDouble()
            val energyNow = energyNowFile.takeIf(File::isFile)?.let(::readFloat)?.toDouble()
            val energyFull = energyFullFile.takeIf(File::isFile)?.let(::readFloat)?.toDouble()
            val voltage = voltageFile.takeIf(File::isFile)?.let(::readFloat)?.toDouble()
            // Prefers charge_now when nonnegative, otherwise converts energy with the voltage.
            val packNow = when {
                directNow != null && directNow >= 0.0 -> directNow
                energyNow != null && voltage != null -> BatteryRuntimeEstimator.chargeMicroampHoursFromEnergy(energyNow, voltage)
                else -> null
            }
            val packFull = directFull?.takeIf { it > 0.0 } ?: run {
                if (energyFull != null && voltage != null) BatteryRuntimeEstimator.chargeMicroampHoursFromEnergy(energyFull, voltage) else null
            }
            // With both figures the percent is derived, for example 2400000 of 4000000 gives 60.
            if (packNow != null && packFull != null && packFull > 0.0) {
                chargeNow += packNow
                chargeFull += packFull
                percents += (packNow * 100.0 / packFull).roundToInt().coerceIn(0, 100)
            } else {
                // Otherwise the kernel capacity percent is used, and pooling is disabled.
                readFloat(File(battery, "capacity"))?.let { percents += it.roundToInt().coerceIn(0, 100) }
                percentOnly = false
            }

            // The negated comparison also routes a NaN charge to the energy conversion.
            if (directNow == null || !(directNow >= 0.0)) {
                val packEnergy = if (energyNow != null && voltage != null) {
                    BatteryRuntimeEstimator.chargeMicroampHoursFromEnergy(energyNow, voltage)
                } else null
                if (packEnergy != null) remainingCharge += packEnergy else chargeComplete = false
            } else remainingCharge += directNow

            // A single pack prefers the kernel's time-to-empty seconds, averaged before
            // instantaneous.
            if (batteries.size == 1) {
                singlePackEstimate = readLong(File(battery, "time_to_empty_avg"))?.takeIf { it > 0 }
                    ?: readLong(File(battery, "time_to_empty_now"))?.takeIf { it > 0 }
            }
            val currentFile = File(battery, "current_now")
            val powerFile = File(battery, "power_now")
            val current = currentFile.takeIf(File::isFile)?.let(::readFloat)?.toDouble()
            // Current is taken as a magnitude; without it, it is derived from power and voltage.
            val currentEstimate = when {
                current != null -> kotlin.math.abs(current)
                powerFile.isFile && voltage != null -> powerFile.takeIf(File::isFile)?.let(::readFloat)
                    ?.let { BatteryRuntimeEstimator.currentMicroampsFromPower(it.toDouble(), voltage) }
                else -> null
            }
            if (currentEstimate == null) currentComplete = false else currentNow += currentEstimate
            if (discharging) {
                // Power is in microwatts; otherwise current times voltage in microamps and
                // microvolts, so 500000 × 3800000 / 1e12 gives 1.9 W.
                watts += powerFile.takeIf(File::isFile)?.let(::readFloat)?.let { kotlin.math.abs(it.toDouble()) / 1_000_000.0 }
                    ?: (current?.takeIf { voltage != null }?.let { kotlin.math.abs(it * voltage!!) / 1_000_000_000_000.0 } ?: 0.0)
            }
        }
        val batteryPercent = when {
            // Pooling weights packs by capacity: 3 of 4 and 1 of 2 give 4 of 6, 67, where
            // averaging 75 and 50 gives 63.
            percentOnly && chargeFull > 0.0 -> (chargeNow * 100.0 / chargeFull).roundToInt().coerceIn(0, 100)
            percents.isNotEmpty() -> percents.average().roundToInt().coerceIn(0, 100)
            else -> null
        }
        val last = lastBatteryDischarging
        /**
         * Resetting on a state flip keeps charging and discharging samples from mixing in the
         * estimate.
         */
        if (last != null && last != anyDischarging) batteryRuntimeEstimator.reset()
        lastBatteryDischarging = anyDischarging
        val estimatedRuntime = if (anyDischarging && chargeComplete && currentComplete) {
            batteryRuntimeEstimator.estimateHours(remainingCharge, currentNow)
        } else null
        /**
         * The kernel figure, in seconds, is converted to hours and takes precedence over the
         * estimate.
         */
        val runtimeHours = singlePackEstimate?.let { it / 3600.0 } ?: estimatedRuntime
        val charging = !anyDischarging && sawCharging
        val runtimeLabel = when {
            anyDischarging -> BatteryRuntimeEstimator.formatDuration(runtimeHours)
            charging -> "Charging"
            full -> "Full"
            else -> null
        }
        return Battery(
            percent = batteryPercent,
            watts = watts.toFloat(),
            charging = charging,
            runtimeText = runtimeLabel,
        )
    }

    private fun fresh(file: File, maxAgeMs: Long = FEED_FRESH_MS): File? =
        file.takeIf {
            // Fresh means strictly younger than the limit.
            it.isFile && System.currentTimeMillis() - it.lastModified() < maxAgeMs
        }

    companion object {
        private const val KGSL = "/sys/class/kgsl/kgsl-3d0"
        private const val FEED_FRESH_MS = 10_000L
        // A gpu-mem file older than this counts as stale.
        private const val VRAM_FRESH_MS = 15_000L
        private const val CPU_TEMP_FRESH_MS = 10_000L
        private val WHITESPACE = Regex("\\s+")

        const val VRAM_FILE = "run/taldevik-hud/gpu-mem"

        /**
         * Reads the whole text, trimmed, as one integer.
         */
        private fun readLong(file: File): Long? =
            runCatching { file.readText().trim().toLong() }.getOrNull()

        /**
         * Only the first line is parsed.
         */
        private fun readFloat(file: File): Float? =
            runCatching { file.readLines().first().trim().toFloat() }.getOrNull()

        fun leadingNumber(file: File): Double? =
            runCatching {
                // Matches an optional minus sign, digits and an optional fraction at the start;
                // anything after is ignored, and no match gives null.
                file.readLines().first().let { Regex("^\\s*-?\\d+(\\.\\d+)?").find(it)?.value?.trim()?.toDouble() }
            }.getOrNull()
    }
}
