/*
 * Turns selection mode on and adds this file's absolute path, then passes null for showMenuFor.
 */
package com.taldevik.launcher.files

import androidx.compose.runtime.MutableState
import java.io.File

internal class StartSelectionAction(
    private val file: File,
    private val selectionMode: MutableState<Boolean>,
    private val selectedPaths: MutableState<Set<String>>,
    private val showMenuFor: MutableState<File?>,
) : () -> Unit {
    override fun invoke() {
        writeSelectionMode(selectionMode, true)
        // Set addition keeps a path only once, so starting selection on an already selected file
        // leaves the set unchanged.
        writeSelectedPaths(selectedPaths, readSelectedPaths(selectedPaths) + file.absolutePath)
        writeShowMenuFor(showMenuFor, null)
    }
}
