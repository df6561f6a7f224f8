package com.taldevik.launcher.files

import androidx.compose.runtime.MutableState
import java.io.File

/** Row click outside pick mode: toggles the selection while selecting, otherwise opens the file's menu. */
class FileRowClick(
    private val pickMode: Boolean,
    private val file: File,
    private val selectionMode: MutableState<Boolean>,
    private val selectedPaths: MutableState<Set<String>>,
    private val showMenuFor: MutableState<File?>
) : Function0<Unit> {
  override fun invoke() {
    // In pick mode this click does nothing.
    if (!pickMode) {
      if (selectionMode.value) {
        // Keyed by absolute path, so any File for the same path toggles one entry; a new set is
        // assigned so the change is observed.
        selectedPaths.value =
          if (selectedPaths.value.contains(file.absolutePath)) selectedPaths.value - file.absolutePath
          else selectedPaths.value + file.absolutePath
      }
      else showMenuFor.value = file
    }
  }
}
