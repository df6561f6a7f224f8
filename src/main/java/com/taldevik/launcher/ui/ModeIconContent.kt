/*
 * Draws one second-screen mode's icon for the screen picker menu, tinted with the stored color
 * scheme's onBackground color.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.taldevik.launcher.input.SecondScreenMode

/** Extracts a second-screen mode icon's builder content for [ScreenPickerMenu]. */
internal class ModeIconContent(
    private val mode: SecondScreenMode,
    private val colors: ColorScheme,
) {
    @Composable
    operator fun invoke() {
        // The icon has no content description and a fixed 18 dp size.
        Icon(
            imageVector = mode.icon,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = colors.onBackground,
        )
    }
}
