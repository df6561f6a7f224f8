/*
 * Handles a tap on a file row: it does nothing in pick mode, and otherwise either toggles the
 * file's selection or opens its row menu.
 */
package com.taldevik.launcher.files

import androidx.compose.runtime.MutableState
import java.io.File

private class FileRowClickAction(
    private val pickMode: Boolean,
    private val file: File,
    private val selectionMode: MutableState<Boolean>,
    private val selectedPaths: MutableState<Set<String>>,
    private val showMenuFor: MutableState<File?>,
) : () -> Unit {
    override fun invoke() {
        if (!pickMode) {
            if (selectionMode.value) {
                // Selection is keyed by absolute path, so a path already in the set is removed and
                // any other is added, e.g. {/a} tapped on /a gives {}.
                selectedPaths.value = if (selectedPaths.value.contains(file.absolutePath))
                    selectedPaths.value - file.absolutePath
                else selectedPaths.value + file.absolutePath
            } else showMenuFor.value = file
        }
    }

}
