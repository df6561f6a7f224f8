package com.taldevik.launcher.files

import androidx.compose.runtime.MutableState
import java.io.File

internal class ToggleSelectionAction(
    private val file: File,
    private val selectedPaths: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        // Adds the path if absent and removes it if present. A new set is written each time.
        writeSelectedPaths(
            selectedPaths,
            if (readSelectedPaths(selectedPaths).contains(file.absolutePath)) readSelectedPaths(
                selectedPaths
            ) - file.absolutePath else readSelectedPaths(
                selectedPaths
            ) + file.absolutePath
        )
    }
}
