/*
 * Callable that hands null for the shared showMenuFor state to writeShowMenuFor.
 */
package com.taldevik.launcher.files

import androidx.compose.runtime.MutableState
import java.io.File

internal class CloseMenuAction(
    private val showMenuFor: MutableState<File?>,
) : () -> Unit {
    override fun invoke() {
        writeShowMenuFor(showMenuFor, null)
    }
}
