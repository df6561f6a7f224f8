/*
 * Orders files by name, using case-sensitive lexicographic String comparison.
 */
package com.taldevik.launcher.session

import java.io.File

import kotlin.comparisons.compareValues

class FileNameComparator : Comparator<File> {
    override fun compare(a: File, b: File) = compareValues(a.name, b.name)
}
