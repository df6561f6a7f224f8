/*
 * Draws a header choice's leading icon at 18 dp, tinted with the palette's signal colour. It only
 * reads the two constructor values.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/** Body composable for [HeaderChoiceButton]'s leading icon slot. */
internal class HeaderChoiceIconContent(
    private val pal: Palette,
    private val icon: ImageVector,
) {
    @Composable
    fun invoke() {
        // The null content description marks the icon as decorative, so accessibility services
        // skip it.
        Icon(icon, null, Modifier.size(18.dp), pal.signal)
    }
}
