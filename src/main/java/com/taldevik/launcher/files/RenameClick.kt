/*
 * Click handler that makes this file the rename target and then closes the options menu.
 */
package com.taldevik.launcher.files

import androidx.compose.runtime.MutableState
import java.io.File

class RenameClick(
    private val file: File,
    private val renameTarget: MutableState<File?>,
    private val showMenuFor: MutableState<File?>
) : Function0<Unit> {
  override fun invoke() {
    renameTarget.value = file
    showMenuFor.value = null
  }
}
