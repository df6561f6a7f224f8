/*
 * Cut-file menu action that replaces the clipboard with just this file, sets the cut flag, unlike
 * the copy action, and closes the open menu.
 */
package com.taldevik.launcher.files

import androidx.compose.runtime.MutableState

import java.io.File

internal class CutFileAction(
    private val file: File,
    private val clipboardFiles: MutableState<List<File>>,
    private val isCutOperation: MutableState<Boolean>,
    private val showMenuFor: MutableState<File?>,
) : () -> Unit {
    override fun invoke() {
        clipboardFiles.value = listOf(file)
        isCutOperation.value = true
        showMenuFor.value = null
    }
}
