/*
 * Makes the file the target of the properties view and closes the row menu.
 */
package com.taldevik.launcher.files

import androidx.compose.runtime.MutableState
import java.io.File

private class ShowPropertiesAction(
    private val file: File,
    private val propertiesTarget: MutableState<File?>,
    private val showMenuFor: MutableState<File?>,
) : () -> Unit {
    override fun invoke() {
        propertiesTarget.value = file
        showMenuFor.value = null
    }

}
