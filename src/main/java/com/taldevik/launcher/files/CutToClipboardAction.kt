/*
 * Places one file on the shared clipboard state with the cut flag set, replacing any earlier
 * contents, then closes the row menu.
 */
package com.taldevik.launcher.files

import androidx.compose.runtime.MutableState
import java.io.File

private class CutToClipboardAction(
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
