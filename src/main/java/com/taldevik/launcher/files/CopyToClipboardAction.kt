/*
 * Places one file on the shared clipboard state as a copy, clears the cut flag, and closes the row
 * menu by nulling its target.
 */
package com.taldevik.launcher.files

import androidx.compose.runtime.MutableState
import java.io.File

private class CopyToClipboardAction(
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
