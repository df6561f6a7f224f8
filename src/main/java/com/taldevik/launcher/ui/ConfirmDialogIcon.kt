/*
 * Draws the 18dp icon for a confirmation dialog, a delete glyph for dangerous actions and a check
 * mark otherwise, tinted with the given accent colour.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun ConfirmDialogIcon(danger: Boolean, accent: Color) {
    // The null content description marks the icon as decorative.
    Icon(
        if (danger) Icons.Outlined.Delete else Icons.Filled.Check,
        null,
        Modifier.size(18.dp),
        accent,
    )
}
