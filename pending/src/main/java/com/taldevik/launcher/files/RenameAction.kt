package com.taldevik.launcher.files

import androidx.compose.runtime.MutableState
import java.io.File

internal class RenameAction(
    private val file: File,
    private val renameTarget: MutableState<File?>,
    private val showMenuFor: MutableState<File?>,
) : () -> Unit {
    override fun invoke() {
        // Marks the file for renaming, then closes the menu that offered it.
        writeRenameTarget(renameTarget, file)
        writeShowMenuFor(showMenuFor, null)
    }
}
