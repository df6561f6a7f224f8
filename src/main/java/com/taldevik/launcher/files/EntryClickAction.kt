/*
 * Click handler for one listed entry: outside pick mode it either toggles the entry's selection or
 * hands the file to the menu state, and in pick mode it does nothing.
 */
package com.taldevik.launcher.files

import androidx.compose.runtime.MutableState
import java.io.File

internal class EntryClickAction(
    private val pickMode: Boolean,
    private val file: File,
    private val selectionMode: MutableState<Boolean>,
    private val selectedPaths: MutableState<Set<String>>,
    private val showMenuFor: MutableState<File?>,
) : () -> Unit {
    override fun invoke() {
        if (!pickMode) {
            // In selection mode a new set is written with the absolute path removed if present or
            // added if absent, e.g. {"/x"} clicked on /x becomes {}.
            if (readSelectionMode(selectionMode)) writeSelectedPaths(
                selectedPaths,
                if (readSelectedPaths(selectedPaths).contains(
                        file.absolutePath
                    )
                ) readSelectedPaths(selectedPaths) - file.absolutePath else readSelectedPaths(
                    selectedPaths
                ) + file.absolutePath
            ) else writeShowMenuFor(
                showMenuFor, file
            )
        }
    }
}
