package com.taldevik.launcher.files

import androidx.compose.runtime.MutableState
import java.io.File

private class FileRowClick(
    private val pickMode: Boolean,
    private val source: File,
    private val selectionMode: MutableState<Boolean>,
    private val selectedPaths: MutableState<Set<String>>,
    private val showMenuFor: MutableState<File?>,
) : () -> Unit {
    override fun invoke() {
        // Row clicks do nothing in pick mode.
        if (pickMode) return
        // Selection is keyed by absolute path; a click adds the path if absent and removes it if
        // present.
        if (selectionMode.value) selectedPaths.value =
            if (source.absolutePath in selectedPaths.value)
                selectedPaths.value - source.absolutePath
            else selectedPaths.value + source.absolutePath
        else showMenuFor.value = source
    }
}
