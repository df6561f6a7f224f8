/*
 * Sets this file as selectedEntry and sets showMenuFor to null, so choosing an entry also
 * dismisses its menu target.
 */
package com.taldevik.launcher.files

import androidx.compose.runtime.MutableState

import java.io.File

internal class SelectEntryAction(
    private val file: File,
    private val selectedEntry: MutableState<File?>,
    private val showMenuFor: MutableState<File?>,
) : () -> Unit {
    override fun invoke() {
        selectedEntry.value = file
        showMenuFor.value = null
    }
}
