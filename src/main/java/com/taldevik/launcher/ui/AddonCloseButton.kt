/*
 * Shows a small close icon button in the theme's error color, passing the common close string and
 * the supplied close callback to SmallIconButton.
 */
package com.taldevik.launcher.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R

private class CloseButtonContent(private val close: () -> Unit) {
    @Composable
    operator fun invoke() {
        SmallIconButton(Icons.Filled.Close, stringResource(R.string.common_close), MaterialTheme.colorScheme.error, close)
    }
}
