/*
 * Opens the entry's folder with renaming turned on; the entry must be a Folder, or the cast
 * throws.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.MutableState

private class OpenAndRenameFolderAction(
    val entry: AppEntry,
    val renameOnOpen: MutableState<Boolean>,
    val openFolder: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        renameOnOpen.value = true
        openFolder.value = (entry as AppEntry.Folder).folder.id
    }
}
