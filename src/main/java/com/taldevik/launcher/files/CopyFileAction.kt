/*
 * Copy-file menu action that replaces the clipboard with just this file, clears the cut flag so it
 * counts as a copy, and closes the menu.
 */
package com.taldevik.launcher.files

import androidx.compose.runtime.MutableState

import java.io.File

internal class CopyFileAction(
    private val file: File,
    private val clipboardFiles: MutableState<List<File>>,
    private val isCutOperation: MutableState<Boolean>,
    private val showMenuFor: MutableState<File?>,
) : () -> Unit {
    override fun invoke() {
        clipboardFiles.value = listOf(file)
        isCutOperation.value = false
        showMenuFor.value = null
    }
}
