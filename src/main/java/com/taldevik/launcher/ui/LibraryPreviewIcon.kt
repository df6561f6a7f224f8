/*
 * Supplies the library-preview step's mark as a composable: the factory binds a palette and
 * returns an instance that draws the outlined Science icon at 18 dp in the palette's signal
 * colour.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Science
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The fixed Science mark of the library-preview step. */
internal fun interface LibraryPreviewIcon {
    @Composable
    operator fun invoke()
}

internal fun LibraryPreviewIcon(pal: Palette) = LibraryPreviewIcon {
    // The content description is null, so the icon gives no spoken label of its own.
    Icon(
        Icons.Outlined.Science, null, Modifier.size(18.dp),
        tint = pal.signal,
    )
}
