/*
 * Lays out the tool panel of a floating surface as one scrollable column: a divider, the toolbar
 * wired to the save and leave callbacks, a second divider, then the selection controls for the
 * same draft. Toolbar and selection read one shared draft.
 */
package com.taldevik.launcher.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class FloatingSurfaceToolsContent(
    private val expandedWidth: Float,
    private val draft: SurfaceDraft,
    private val onSave: () -> Unit,
    private val onLeave: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        // requiredWidth pins the column to expandedWidth dp whatever constraints the parent
        // passes, and verticalScroll keeps content taller than the available height reachable.
        Column(
            modifier = Modifier.requiredWidth(expandedWidth.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            HorizontalDivider()
            SurfaceToolbar(draft, onSave, onLeave)
            HorizontalDivider()
            SurfaceSelection(draft)
        }
    }
}
