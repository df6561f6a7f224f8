package com.taldevik.launcher.session

import java.util.Locale

/** USB drives: the /storage spelling of a volume path, and the link speed a drive negotiated. */
object UsbLink {
    /** A drive linked below USB 3 speed; [portLimited] when the port itself offers no more. */
    class SlowDrive(val name: String, val mbps: Double, val portLimited: Boolean)

    /** `/mnt/media_rw/<volume>/…` as `/storage/<volume>/…`; other paths unchanged. */
    fun storagePath(path: String): String =
        if (path.startsWith("/mnt/media_rw/")) "/storage/" + path.removePrefix("/mnt/media_rw/") else path

    /** Usable throughput of a link of [mbps] megabits per second, in megabytes per second (8b/10b coding below 10 Gbit/s). */
    fun megabytesPerSecond(mbps: Double): String {
        val bytes = if (mbps >= 10_000) mbps * 128.0 / 132.0 / 8.0 else mbps * 0.8 / 8.0
        return String.format(Locale.US, "%.0f", bytes)
    }

    /** The USB generation name of a link speed: 1.1 (12), 2.0 (480), 3.2 Gen 1 (5000)… */
    fun generation(mbps: Double): String = when {
        mbps <= 12 -> "1.1"
        mbps <= 480 -> "2.0"
        mbps <= 5_000 -> "3.2 Gen 1"
        mbps <= 10_000 -> "3.2 Gen 2"
        else -> "3.2 Gen 2x2"
    }
}
