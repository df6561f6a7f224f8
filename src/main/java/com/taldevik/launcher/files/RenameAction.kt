/*
 * Menu action that sets the file as renameTarget and sets showMenuFor to null directly, without
 * the write helpers.
 */
package com.taldevik.launcher.files

import androidx.compose.runtime.MutableState
import java.io.File

internal class RenameAction(
    private val file: File,
    private val renameTarget: MutableState<File?>,
    private val showMenuFor: MutableState<File?>,
) : () -> Unit {
    override fun invoke() {
        renameTarget.value = file
        showMenuFor.value = null
    }

}
