/*
 * Orders pairs by the modification time of their file, newest first, and ignores the second
 * element.
 */
package com.taldevik.launcher.session

import java.io.File
import java.util.Comparator

import kotlin.Pair

internal class SessionLogLegacyNewestFirst : Comparator<Pair<File, *>> {
    override fun compare(first: Pair<File, *>, second: Pair<File, *>): Int =
        second.first.lastModified().compareTo(first.first.lastModified())
}
