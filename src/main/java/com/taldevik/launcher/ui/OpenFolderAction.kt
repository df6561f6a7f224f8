/*
 * Opens the entry's folder with renaming off; renameOnOpen is set before openFolder, and
 * non-Folder entries throw.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.MutableState

private class OpenFolderAction(
    val entry: AppEntry,
    val renameOnOpen: MutableState<Boolean>,
    val openFolder: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        renameOnOpen.value = false
        openFolder.value = (entry as AppEntry.Folder).folder.id
    }
}
