/*
 * Wraps one label string in a class whose RowScope content draws it as text filling the row's
 * width.
 */
package com.taldevik.launcher.files

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

private class FileButtonLabel(private val label: String) {
    @Composable
    fun RowScope.Content() {
        Text(label, Modifier.fillMaxWidth())
    }
}
