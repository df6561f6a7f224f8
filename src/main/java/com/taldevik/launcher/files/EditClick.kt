/*
 * Click handler that makes this file the editing target and closes any open options menu.
 */
package com.taldevik.launcher.files

import androidx.compose.runtime.MutableState
import java.io.File

class EditClick(
    private val file: File,
    private val editingTarget: MutableState<File?>,
    private val showMenuFor: MutableState<File?>
) : Function0<Unit> {
  override fun invoke() {
    editingTarget.value = file
    showMenuFor.value = null
  }
}
