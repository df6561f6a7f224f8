/*
 * Draws the session drawable as an 18 dp icon for the screen picker menu, tinted with the stored
 * color scheme's onBackground color.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.taldevik.launcher.R

/** Extracts the session icon's builder content for [ScreenPickerMenu]. */
internal class SessionIconContent(
    private val colors: ColorScheme,
) {
    @Composable
    operator fun invoke() {
        // painterResource reads the drawable, so invoke must run inside a composition;
        // contentDescription is null.
        Icon(
            painter = painterResource(R.drawable.ic_stat_session),
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = colors.onBackground,
        )
    }
}
