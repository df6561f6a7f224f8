package com.taldevik.launcher.files

import androidx.compose.runtime.MutableState
import java.io.File

/** Enters selection mode with this file selected and closes the menu. */
class StartSelectionClick(
    private val file: File,
    private val selectionMode: MutableState<Boolean>,
    private val selectedPaths: MutableState<Set<String>>,
    private val showMenuFor: MutableState<File?>
) : Function0<Unit> {
  override fun invoke() {
    selectionMode.value = true
    // Adds rather than replaces, so earlier selections stay; re-adding an already selected path
    // changes nothing.
    selectedPaths.value = selectedPaths.value + file.absolutePath
    showMenuFor.value = null
  }
}
