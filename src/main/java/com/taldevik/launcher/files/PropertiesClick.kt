/*
 * Click handler that makes this file the properties target and then closes the options menu.
 */
package com.taldevik.launcher.files

import androidx.compose.runtime.MutableState
import java.io.File

class PropertiesClick(
    private val file: File,
    private val propertiesTarget: MutableState<File?>,
    private val showMenuFor: MutableState<File?>
) : Function0<Unit> {
  override fun invoke() {
    propertiesTarget.value = file
    showMenuFor.value = null
  }
}
