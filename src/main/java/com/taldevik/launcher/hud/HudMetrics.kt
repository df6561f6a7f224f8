/*
 * Produces one set of device readings per snapshot call. Each field comes from mangoReadings when
 * set, else from procfs, sysfs, the battery broadcast or TrafficStats. CPU load and network rates
 * are deltas against the previous call, kept in instance fields and guarded by the instance lock.
 * A fresh instance therefore reports null CPU load (unless mangoReadings supplies it) and zero
 * rates. Temperature colouring combines a TempDisplay built from drawer options with per-sensor
 * Thresholds through resolveThresholds, thresholds and tempColor.
 */
package com.taldevik.launcher.hud

import android.content.Context
import com.taldevik.launcher.gpu.Sysfs
import android.content.Intent
import android.content.IntentFilter
import android.net.TrafficStats
import android.os.BatteryManager
import android.os.Build
import android.os.SystemClock
import com.taldevik.launcher.runtime.LinuxRuntime
import java.io.File
import java.util.Locale

/**
 * Device readings for the performance overlay and the bottom-screen pages: CPU and GPU load,
 * clocks and temperatures, memory, battery and network. With [mangoReadings] set the figures come
 * from the same sources MangoHud reads in the guest, so both agree.
 */
class HudMetrics(private val context: Context) {
    enum class TempSensor { CPU, GPU, BATTERY }

    /** Where a sensor's colour turns warm and hot, in °C. */
    data class Thresholds(val warm: Float, val hot: Float)

    /**
     * How temperatures are shown: the unit, the user's own limits (none for the device's) and
     * whether they are coloured at all.
     */
    data class TempDisplay(val fahrenheit: Boolean, val limits: Map<TempSensor, Thresholds>, val bands: Boolean = true) {
        companion object {
            /**
             * From the HUD options as the drawer writes them: "tempUnit", "tempBands" (0: no
             * colours), "tempAuto" (0: the "tempRedCpu/Gpu/Bat" limits, in °C, where red starts).
             */
            fun from(options: KeyValueSet): TempDisplay = TempDisplay(
                options["tempUnit"].equals("f", true) || options.has("temp_fahrenheit") || options.has("fahrenheit"),
                if (options["tempAuto"] != "0") emptyMap() else TempSensor.entries.associateWith { sensor ->
                    // The drawer's defaults; amber starts as far below red as the device's limits.
                    val (key, red, amber) = when (sensor) {
                        TempSensor.CPU -> Triple("tempRedCpu", 90f, 15f)
                        TempSensor.GPU -> Triple("tempRedGpu", 90f, 15f)
                        TempSensor.BATTERY -> Triple("tempRedBat", 48f, 5f)
                    }
                    // When options.float gives null, the drawer's red default stands.
                    val hot = options.float(key) ?: red
                    Thresholds(hot - amber, hot)
                },
                options["tempBands"] != "0",
            )
        }
    }

    /**
     * percent and tempC are null when unknown. runtimeText comes only from mangoReadings.
     */
    class Battery(val percent: Int?, val watts: Float, val charging: Boolean, val tempC: Int?, val runtimeText: String?)

    class Snapshot(
        val cpuPercent: Int?,
        val perCorePercent: IntArray,
        val perCoreClockMhz: IntArray,
        val cpuTempC: Int?,
        val gpuPercent: Int?,
        val gpuClockMhz: Int?,
        val gpuTempC: Int?,
        val ramUsedBytes: Long,
        val ramTotalBytes: Long,
        val swapUsedBytes: Long,
        val swapTotalBytes: Long,
        val vramUsedBytes: Long?,
        val battery: Battery,
        val fanRpm: Int?,
        val netDownBps: Long,
        val netUpBps: Long,
    ) {
        /** Battery drain in watts. */
        val watts: Float get() = battery.watts

        fun ramUsedText(): String = gib(ramUsedBytes)
        fun ramTotalText(): String = gib(ramTotalBytes)
        fun vramText(): String = vramUsedBytes?.let(::gib) ?: "–"

        /**
         * Divides by 2^30, so 3221225472 bytes reads "3.0G".
         */
        private fun gib(bytes: Long) = String.format(Locale.US, "%.1fG", bytes / 1_073_741_824.0)
    }

    /** MangoHud's sources for the running session; null reads the device directly. */
    var mangoReadings: MangoReadings? = null

    /**
     * The JVM name avoids a clash with the setMangoReadings setter generated for the var property.
     */
    @JvmName("useMangoReadings")
    fun setMangoReadings(readings: MangoReadings?) {
        mangoReadings = readings
    }

    /**
     * The previous /proc/stat CPU counters, the baseline for deviceCpuPercent.
     */
    private var lastStat: LongArray? = null
    /**
     * -1 means no network sample yet, which makes the first rates 0.
     */
    private var lastRx = -1L
    private var lastTx = -1L
    private var lastNetAt = 0L

    /** Takes one reading; loads are measured since the previous call. */
    @Synchronized
    fun snapshot(): Snapshot {
        val mango = mangoReadings
        val cpu = mango?.cpu()
        val memory = mango?.memory()
        val mangoBattery = mango?.battery()
        val deviceBattery = deviceBattery()
        // Even with MangoHud battery figures, the temperature always comes from the device's
        // battery broadcast.
        val battery = if (mangoBattery != null) {
            Battery(mangoBattery.percent, mangoBattery.watts, mangoBattery.charging, deviceBattery.tempC, mangoBattery.runtimeText)
        } else deviceBattery
        val mem = memory ?: deviceMemory()
        val now = SystemClock.elapsedRealtime()
        val rx = TrafficStats.getTotalRxBytes()
        val tx = TrafficStats.getTotalTxBytes()
        // Rates are bytes since the last call over the elapsed seconds: 5,000,000 more bytes over
        // 2 s gives 2,500,000 B/s. A counter that falls is clamped to 0.
        val seconds = (now - lastNetAt) / 1000.0
        val down = if (lastRx >= 0 && seconds > 0) ((rx - lastRx) / seconds).toLong().coerceAtLeast(0) else 0L
        val up = if (lastTx >= 0 && seconds > 0) ((tx - lastTx) / seconds).toLong().coerceAtLeast(0) else 0L
        lastRx = rx; lastTx = tx; lastNetAt = now
        // Per-core load and VRAM have no device fallback, giving an empty array and null without
        // mangoReadings.
        return Snapshot(
            cpuPercent = cpu?.percent ?: deviceCpuPercent(),
            perCorePercent = cpu?.perCore ?: IntArray(0),
            perCoreClockMhz = coreClocks(),
            cpuTempC = mango?.cpuTempC() ?: zoneTemp(LinuxRuntime.cpuTempZones()),
            gpuPercent = mango?.gpuPercent() ?: gpuPercent(),
            gpuClockMhz = mango?.gpuClockMhz() ?: gpuClockMhz(),
            gpuTempC = mango?.gpuTempC() ?: LinuxRuntime.gpuTempSource()?.let { readNumber(File(it)) }?.let(::celsius),
            ramUsedBytes = mem.usedBytes,
            ramTotalBytes = mem.totalBytes,
            swapUsedBytes = mem.swapUsedBytes,
            swapTotalBytes = mem.swapTotalBytes,
            vramUsedBytes = mango?.vramBytes(),
            battery = battery,
            fanRpm = fanRpm(),
            netDownBps = down,
            netUpBps = up,
        )
    }

    /** The colour limits of [sensor]: the user's own, else the device's usual ones. */
    fun resolveThresholds(sensor: TempSensor, display: TempDisplay): Thresholds =
        display.limits[sensor] ?: defaults(sensor)

    /** A readable dump of every source the readings come from. */
    fun buildDiagnosticsReport(context: Context): String = buildString {
        append("== HUD diagnostics ==\n")
        append("device: ${Build.MANUFACTURER} ${Build.MODEL} (${Build.HARDWARE}), Android ${Build.VERSION.RELEASE}\n")
        append("gpu: ${gpuName()}\n")
        append("gpu load source: ${LinuxRuntime.gpuLoadSource() ?: "none"}\n")
        append("gpu temp source: ${LinuxRuntime.gpuTempSource() ?: "none"}\n")
        append("mango readings: ${if (mangoReadings != null) "on" else "off"}\n")
        // This snapshot also moves the CPU and network baselines, so the overlay's next deltas
        // cover a shorter span.
        val s = snapshot()
        append("cpu ${s.cpuPercent}% ${s.cpuTempC}°C, cores ${s.perCoreClockMhz.joinToString(" ")} MHz\n")
        append("gpu ${s.gpuPercent}% ${s.gpuClockMhz} MHz ${s.gpuTempC}°C\n")
        append("ram ${s.ramUsedText()}/${s.ramTotalText()}, swap ${s.swapUsedBytes}/${s.swapTotalBytes}\n")
        append("battery ${s.battery.percent}% ${s.battery.watts} W charging=${s.battery.charging} ${s.battery.tempC}°C\n")
        append("fan ${s.fanRpm}\n")
    }

    private fun deviceBattery(): Battery {
        // A null receiver returns the sticky ACTION_BATTERY_CHANGED intent without registering
        // anything.
        val sticky = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val level = sticky?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = sticky?.getIntExtra(BatteryManager.EXTRA_SCALE, 100) ?: 100
        val tempTenths = sticky?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE) ?: Int.MIN_VALUE
        val status = sticky?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        // EXTRA_VOLTAGE is in millivolts.
        val volts = (sticky?.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0) ?: 0) / 1000f
        val manager = context.getSystemService(BatteryManager::class.java)
        // CURRENT_NOW is in microamps and its sign varies, so the product is taken as absolute:
        // −1,500,000 µA at 4.0 V gives 6.0 W.
        val microAmps = manager?.getLongProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW) ?: 0L
        val watts = kotlin.math.abs(microAmps / 1_000_000f * volts)
        // Level 45 on scale 100 gives 45%. Temperature 312 tenths gives 31 °C, truncated. A full
        // battery also counts as charging.
        return Battery(
            if (level >= 0 && scale > 0) level * 100 / scale else null,
            watts,
            status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL,
            if (tempTenths != Int.MIN_VALUE) tempTenths / 10 else null,
            null,
        )
    }

    private fun deviceMemory(): MangoReadings.Memory {
        val info = runCatching { File("/proc/meminfo").readLines() }.getOrDefault(emptyList())
        // "MemTotal:  8000000 kB" gives 8000000 × 1024 bytes. A missing key gives 0.
        fun kb(key: String) = info.firstOrNull { it.startsWith("$key:") }
            ?.substringAfter(':')?.trim()?.substringBefore(' ')?.toLongOrNull()?.times(1024) ?: 0L
        val total = kb("MemTotal")
        return MangoReadings.Memory(total - kb("MemAvailable"), total, kb("SwapTotal") - kb("SwapFree"), kb("SwapTotal"))
    }

    private fun deviceCpuPercent(): Int? {
        val line = runCatching { File("/proc/stat").useLines { it.firstOrNull() } }.getOrNull() ?: return null
        // Drops the "cpu" label and keeps the numeric jiffy counters. Index 3 is idle and index 4
        // is iowait, and both count as idle.
        val values = line.split(Regex("\\s+")).drop(1).mapNotNull { it.toLongOrNull() }.toLongArray()
        if (values.size < 4) return null
        val previous = lastStat
        lastStat = values
        // On the first call, or if the field count changes, only the baseline is stored and null
        // is returned.
        if (previous == null || previous.size != values.size) return null
        val total = values.sum() - previous.sum()
        val idle = (values[3] + values.getOrElse(4) { 0 }) - (previous[3] + previous.getOrElse(4) { 0 })
        // A total delta of 1000 with 250 idle gives 75%.
        return if (total > 0) ((total - idle) * 100 / total).toInt() else null
    }

    private fun coreClocks(): IntArray {
        // The cpu\d+ pattern leaves out directories such as cpufreq. Numeric sorting puts cpu10
        // after cpu9.
        val cpus = File("/sys/devices/system/cpu").listFiles { f -> f.name.matches(Regex("cpu\\d+")) }
            ?.sortedBy { it.name.removePrefix("cpu").toInt() }.orEmpty()
        // scaling_cur_freq is in kHz, so 1804800 gives 1804. An unreadable core reads 0.
        return cpus.map { readNumber(File(it, "cpufreq/scaling_cur_freq"))?.let { khz -> (khz / 1000).toInt() } ?: 0 }
            .toIntArray()
    }

    private fun gpuPercent(): Int? = LinuxRuntime.gpuLoadSource()?.let { readNumber(File(it)) }?.toInt()

    /**
     * clock_mhz is read first, then gpuclk divided by 10^6. Both go through Sysfs.file, so the
     * sysfs root property applies.
     */
    private fun gpuClockMhz(): Int? =
        readNumber(Sysfs.file("/sys/class/kgsl/kgsl-3d0/clock_mhz"))?.toInt()
            ?: readNumber(Sysfs.file("/sys/class/kgsl/kgsl-3d0/gpuclk"))?.let { (it / 1_000_000).toInt() }

    private fun zoneTemp(zones: List<File>): Int? {
        // Averages the readable zones after conversion, dropping values outside −20..150 °C. The
        // mean is an integer.
        val values = zones.mapNotNull { readNumber(File(it, "temp")) }.map(::celsius).filter { it in -20..150 }
        return if (values.isEmpty()) null else values.sum() / values.size
    }

    /**
     * Values above 1000 are treated as millidegrees: 45000 gives 45, while 45 stays 45.
     */
    private fun celsius(raw: Double): Int = (if (raw > 1000) raw / 1000 else raw).toInt()

    /**
     * The same values the companion thresholds() falls back to.
     */
    private fun defaults(sensor: TempSensor): Thresholds = when (sensor) {
        TempSensor.CPU -> Thresholds(70f, 85f)
        TempSensor.GPU -> Thresholds(70f, 85f)
        TempSensor.BATTERY -> Thresholds(40f, 45f)
    }

    /**
     * sample builds a fresh instance, so its CPU load is null and its network rates are 0 unless
     * mangoReadings supplies them.
     */
    companion object {
        /** One reading without a kept instance (loads read 0 on the first call). */
        fun sample(context: Context): Snapshot = HudMetrics(context).snapshot()

        /** The device's colour limits for every sensor under [display]. */
        fun thresholds(display: TempDisplay): Map<TempSensor, Thresholds> =
            TempSensor.entries.associateWith { display.limits[it] ?: when (it) {
                // User limits win per sensor. Otherwise the battery gets 40/45 and the CPU and GPU
                // 70/85.
                TempSensor.BATTERY -> Thresholds(40f, 45f)
                else -> Thresholds(70f, 85f)
            } }

        /** The fan speed of devices with a fan, from hwmon; null without one. */
        fun fanRpm(): Int? = File("/sys/class/hwmon").listFiles()?.asSequence()
            ?.mapNotNull { readNumber(File(it, "fan1_input"))?.toInt() }
            ?.firstOrNull()

        /** The GPU's name as the kernel reports it. */
        fun gpuName(): String =
            runCatching { Sysfs.file("/sys/class/kgsl/kgsl-3d0/gpu_model").readText().trim() }.getOrNull()
                ?: runCatching { File("/sys/kernel/gpu/gpu_model").readText().trim() }.getOrNull()
                ?: ""

        /**
         * The colour of [tempC] against [t]: [plain] below warm, amber up to hot, red above. In
         * Fahrenheit the limits compare in the same unit.
         */
        fun tempColor(tempC: Float, t: Thresholds, display: TempDisplay, plain: Int): Int = when {
            // With bands off, the plain colour is returned whatever the temperature.
            !display.bands -> plain
            // tempC is compared with the limits exactly as passed, and display.fahrenheit is not
            // read. With limits 70/85, 86 is red and 75 amber.
            tempC >= t.hot -> 0xFFFF5252.toInt()
            tempC >= t.warm -> 0xFFFFB74D.toInt()
            else -> plain
        }

        /**
         * Parses the first whitespace-separated token, so "45000\n" gives 45000.0. An unreadable
         * or non-numeric file gives null.
         */
        private fun readNumber(file: File): Double? =
            runCatching { file.readText().trim().split(Regex("\\s+")).first().toDouble() }.getOrNull()
    }
}
