/*
 * Draws the filled Material Visibility icon at 18 dp with the palette's signal tint and no content
 * description, matching the size and tint of CollectionsButtonIcon.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class DisplayIcon(
    internal val pal: Palette
) {
  @Composable
  operator fun invoke() {
    Icon(Icons.Filled.Visibility, null, Modifier.size(18.dp), pal.signal)
  }
}
