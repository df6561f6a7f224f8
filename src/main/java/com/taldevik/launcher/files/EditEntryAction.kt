/*
 * Callable action that stores a file as the edit target in shared Compose state and clears the
 * menu target.
 */
package com.taldevik.launcher.files

import androidx.compose.runtime.MutableState

import java.io.File

internal class EditEntryAction(
    private val file: File,
    private val editingTargetState: MutableState<File?>,
    private val showMenuForState: MutableState<File?>
) : () -> Unit {
    override fun invoke() {
        editingTargetState.value = file
        // Setting null drops whichever file the menu was shown for.
        showMenuForState.value = null
    }
}
