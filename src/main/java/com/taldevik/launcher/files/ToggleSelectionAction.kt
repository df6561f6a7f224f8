/*
 * Flips this file's membership in selectedPaths by absolute path, assigning a new set each time,
 * and checks neither selection nor pick mode.
 */
package com.taldevik.launcher.files

import androidx.compose.runtime.MutableState
import java.io.File

internal class ToggleSelectionAction(
    private val file: File,
    private val selectedPaths: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        selectedPaths.value = if (selectedPaths.value.contains(file.absolutePath))
            selectedPaths.value - file.absolutePath
        else selectedPaths.value + file.absolutePath
    }

}
