/*
 * Orders files alphabetically by name, ignoring case, so identical lowercase names compare equal.
 */
package com.taldevik.launcher.frontend

import java.io.File

class AddedGamesGroupGamesComparator : java.util.Comparator<File> {
  override fun compare(
    f1: File,
    f2: File,
  ) = compareValues(f1.name.lowercase(), f2.name.lowercase())
}
