package com.taldevik.launcher.ui

/** File-level diff summary: counts of lines starting with `+` (added) and `-` (removed). */
class Diff(val path: String, val lines: List<String>) {
    /**
     * Only the first character counts, so other lines add to neither total.
     */
    val added = lines.count { it.startsWith("+") }
    val removed = lines.count { it.startsWith("-") }
}
