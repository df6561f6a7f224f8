package com.taldevik.launcher.files

import androidx.compose.runtime.MutableState
import java.io.File

/** Opens the options menu for this file. */
class ShowMenuClick(private val file: File, private val showMenuFor: MutableState<File?>) :
    Function0<Unit> {
  /**
   * The state holds a single file, so only one menu is open at a time.
   */
  override fun invoke() {
    showMenuFor.value = file
  }
}
