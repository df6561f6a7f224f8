/*
 * Wraps a back-arrow icon button in a class whose instance a dialog calls as a composable. The
 * instance holds the theme colors and the back action, so callers pass nothing when rendering it.
 */
package com.taldevik.launcher.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R

class SgdbSearchDialogBackIcon(
    private val colors: ColorScheme,
    private val back: () -> Unit,
) {

    @Composable
    operator fun invoke() {
        // The AutoMirrored arrow flips direction in right-to-left layouts and is tinted with the
        // scheme's onBackground color.
        SmallIconButton(
            Icons.AutoMirrored.Filled.ArrowBack,
            stringResource(R.string.common_back),
            colors.onBackground,
            back,
        )
    }
}
