/*
 * Renders a text label inside a row from the comp_game_use_general string resource, appending a
 * space and check mark only when hasGameOverride is false.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R

class FrameGenMenuLabel(private val hasGameOverride: Boolean) {
    @Composable
    fun RowScope.Label() {
        Text(stringResource(R.string.comp_game_use_general) + if (hasGameOverride) "" else " ✓")
    }
}
