package com.taldevik.launcher.stores

import java.util.Locale

/** A byte count as "512 B", "1.4 MB", "12.0 GB"; [decimals] digits after the point. */
fun formatBytes(bytes: Long, decimals: Int = 1): String {
    if (bytes < 1024) return "$bytes B"
    val units = arrayOf("KB", "MB", "GB", "TB", "PB")
    var value = bytes / 1024.0
    var unit = 0
    while (value >= 1024 && unit < units.size - 1) {
        value /= 1024
        unit++
    }
    return String.format(Locale.US, "%.${decimals}f %s", value, units[unit])
}

/** Extension form used by the installers: `remaining.formatBytes()`. */
fun Long.formatBytes(): String = formatBytes(this)
