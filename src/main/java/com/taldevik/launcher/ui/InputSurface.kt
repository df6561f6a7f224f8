/*
 * Shows the input settings page in a full-screen surface. The page's editing callback writes a
 * shared Boolean, which then picks the surface colour.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

@Composable
internal fun InputSurface(
    editingSurface: MutableState<Boolean>,
    onBack: () -> Unit,
    onChanged: () -> Unit
) {
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = if (editingSurface.value) {
            Color.Transparent
        } else {
            MaterialTheme.colorScheme.surface
        }
    ) {
        // Remembered so that every recomposition passes the same lambda instance to the page.
        val onEditing = remember {
            { editing: Boolean -> editingSurface.value = editing }
        }
        InputSettingsPage(
            onBack = onBack,
            onChanged = onChanged,
            editingSurface = onEditing
        )
    }
}
