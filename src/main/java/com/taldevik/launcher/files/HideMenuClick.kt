/*
 * Click handler that dismisses the options menu by clearing its file.
 */
package com.taldevik.launcher.files

import androidx.compose.runtime.MutableState
import java.io.File

class HideMenuClick(private val showMenuFor: MutableState<File?>) : Function0<Unit> {
  override fun invoke() {
    showMenuFor.value = null
  }
}
