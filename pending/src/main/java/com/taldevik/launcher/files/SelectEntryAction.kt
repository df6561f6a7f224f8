package com.taldevik.launcher.files

import androidx.compose.runtime.MutableState
import java.io.File

internal class SelectEntryAction(
    private val file: File,
    private val selectedEntry: MutableState<File?>,
    private val showMenuFor: MutableState<File?>,
) : () -> Unit {
    override fun invoke() {
        // Records the chosen entry, then closes the menu that offered it.
        writeSelectedEntry(selectedEntry, file)
        writeShowMenuFor(showMenuFor, null)
    }
}
