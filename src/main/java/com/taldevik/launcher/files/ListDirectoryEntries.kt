/*
 * Reads the children of dir, keeps what the pick mode allows, drops dot-prefixed names unless
 * hidden files are shown, and sorts with the comparator for the chosen key and direction.
 */
package com.taldevik.launcher.files

import androidx.compose.runtime.MutableState
import java.io.File

/** Lists, filters and sorts directory entries */
internal fun listDirectoryEntries(
    dir: File,
    pickDirMode: Boolean,
    pickMode: Boolean,
    lowerExts: List<String>,
    showHidden: MutableState<Boolean>,
    sortBy: MutableState<String>,
    sortDesc: MutableState<Boolean>
): List<File> {
    // listFiles returns null when dir is not a readable directory, which yields an empty list
    // here.
    val children = dir.listFiles() ?: return emptyList()
    return children
        .asSequence()
        .filter { f ->
            when {
                pickDirMode -> f.isDirectory
                pickMode -> f.isDirectory || matchesPickExt(lowerExts, f)
                else -> true
            }
        }
        .filter { f -> if (showHidden.value) true else !f.name.startsWith(".") }
        .sortedWith(comparatorFor(sortBy.value, sortDesc.value))
        .toList()
}
