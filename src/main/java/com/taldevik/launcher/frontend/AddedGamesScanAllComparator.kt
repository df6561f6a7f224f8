/*
 * Orders files alphabetically by lowercased name, so "Alpha" and "alpha" compare as equal.
 */
package com.taldevik.launcher.frontend

import java.io.File

class AddedGamesScanAllComparator : java.util.Comparator<File> {
  override fun compare(
    f1: File,
    f2: File,
  ): Int {
    return compareValues(f1.name.lowercase(), f2.name.lowercase())
  }
}
