/*
 * Closes the row menu by clearing the file it is shown for.
 */
package com.taldevik.launcher.files

import androidx.compose.runtime.MutableState
import java.io.File

private class HideMenuAction(
    private val showMenuFor: MutableState<File?>,
) : () -> Unit {
    override fun invoke() {
        showMenuFor.value = null
    }

}
