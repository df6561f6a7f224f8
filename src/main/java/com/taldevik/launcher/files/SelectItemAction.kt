/*
 * Selection state is keyed by absolute path, so selecting a file that is already selected leaves
 * the set unchanged.
 */
package com.taldevik.launcher.files

import androidx.compose.runtime.MutableState

import java.io.File

/** Enters multi-select mode and pre-selects this entry. */
private class SelectItemAction(
    private val file: File,
    private val selectionMode: MutableState<Boolean>,
    private val selectedPaths: MutableState<Set<String>>,
    private val showMenuFor: MutableState<File?>,
) : () -> Unit {
    override fun invoke() {
        selectionMode.value = true
        // Assigns a new set rather than mutating the old one, so readers of the state see the
        // change.
        selectedPaths.value = selectedPaths.value + file.absolutePath
        showMenuFor.value = null
    }
}
