package com.taldevik.launcher.ui

/**
 * The label and the two timestamps the drawer's orderings compare.
 */
interface AppEntryKey {
    /**
     * Every sort compares it case-insensitively; the time sorts use it to break ties.
     */
    val label: String
    val installedAt: Long
    val updatedAt: Long
}
