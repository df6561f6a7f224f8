/*
 * Draws the delete glyph shown on the remove button.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Delete icon of the remove button, tinted with the theme's error colour. */
@Composable
internal fun GameDetailRemoveButtonIcon(colors: ColorScheme) {
    // The null content description means accessibility services do not announce the icon; its size
    // is fixed at 18dp.
    Icon(
        Icons.Outlined.Delete,
        contentDescription = null,
        tint = colors.error,
        modifier = Modifier.size(18.dp),
    )
}
