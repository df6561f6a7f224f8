/*
 * Draws CollectionsIcon at 18 dp, tinted with the palette's signal colour.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class CollectionsButtonIcon(
    internal val pal: Palette
) {
  @Composable
  operator fun invoke() {
    // The null content description marks the icon as decorative, so accessibility services do not
    // announce it.
    Icon(CollectionsIcon, null, Modifier.size(18.dp), pal.signal)
  }
}
