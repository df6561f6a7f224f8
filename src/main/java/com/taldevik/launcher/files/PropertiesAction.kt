/*
 * Menu action that records the file as propertiesTarget and then passes null for showMenuFor to
 * writeShowMenuFor.
 */
package com.taldevik.launcher.files

import androidx.compose.runtime.MutableState
import java.io.File

internal class PropertiesAction(
    private val file: File,
    private val propertiesTarget: MutableState<File?>,
    private val showMenuFor: MutableState<File?>,
) : () -> Unit {
    override fun invoke() {
        writePropertiesTarget(propertiesTarget, file)
        writeShowMenuFor(showMenuFor, null)
    }
}
