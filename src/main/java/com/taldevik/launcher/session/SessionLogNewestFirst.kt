/*
 * Sorts files newest first by modification time, so missing files, which report zero, sort last.
 */
package com.taldevik.launcher.session

import java.io.File
import java.util.Comparator

internal class SessionLogNewestFirst : Comparator<File> {
    override fun compare(first: File, second: File): Int =
        second.lastModified().compareTo(first.lastModified())
}
