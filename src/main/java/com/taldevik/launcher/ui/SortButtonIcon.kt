/*
 * Draws the filled Sort icon at 18dp in the palette's signal colour, with no content description.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Sort
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun SortButtonIcon(pal: Palette) {
    val pal = pal
    Icon(
        imageVector = Icons.Filled.Sort,
        tint = pal.signal,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
    )
}
