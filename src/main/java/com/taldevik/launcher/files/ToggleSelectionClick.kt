/*
 * Selection is keyed by absolute path, so separate File objects for one path count once.
 */
package com.taldevik.launcher.files

import androidx.compose.runtime.MutableState
import java.io.File

/** Adds or drops the file's path in the selection. */
class ToggleSelectionClick(
    private val file: File,
    private val selectedPaths: MutableState<Set<String>>
) : Function0<Unit> {
  override fun invoke() {
    // A new set is assigned each time rather than changed in place, so the state sees the change.
    selectedPaths.value =
      if (selectedPaths.value.contains(file.absolutePath)) selectedPaths.value - file.absolutePath
      else selectedPaths.value + file.absolutePath
  }
}
