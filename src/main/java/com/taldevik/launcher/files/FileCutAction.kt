/*
 * Used as a no-argument callback that puts one file on the clipboard as a cut and closes the open
 * file menu.
 */
package com.taldevik.launcher.files

import androidx.compose.runtime.MutableState
import java.io.File

private class FileCutAction(
    private val source: File,
    private val clipboardFiles: MutableState<List<File>>,
    private val isCutOperation: MutableState<Boolean>,
    private val showMenuFor: MutableState<File?>,
) : () -> Unit {
    override fun invoke() {
        // The list is replaced rather than appended to, so any earlier clipboard entries are
        // dropped.
        clipboardFiles.value = listOf(source)
        isCutOperation.value = true
        showMenuFor.value = null
    }
}
