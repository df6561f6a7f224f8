/*
 * Stores this file in showMenuFor; other actions here reset that state to null.
 */
package com.taldevik.launcher.files

import androidx.compose.runtime.MutableState
import java.io.File

internal class ShowMenuAction(
    private val file: File,
    private val showMenuFor: MutableState<File?>,
) : () -> Unit {
    override fun invoke() {
        showMenuFor.value = file
    }

}
