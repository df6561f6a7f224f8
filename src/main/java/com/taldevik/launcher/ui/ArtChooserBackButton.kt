/*
 * Holds a color scheme and back action so that invoking it as a composable draws a small
 * back-arrow button.
 */
package com.taldevik.launcher.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R

private class ArtChooserBackButton(
    private val colors: ColorScheme,
    private val back: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        // The arrow is auto-mirrored, so it flips in right-to-left layouts, and it is tinted with
        // onBackground.
        SmallIconButton(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.common_back),
            colors.onBackground, back)
    }
}
