/*
 * Draws a compact secondary button labeled with the developer-options setup string, which runs the
 * given callback when clicked.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R

internal class SetupDevOptionsButton(
    private val onOpenDeveloperOptions: () -> Unit,
    private val busyState: MutableState<Boolean>,
) {
    @Composable
    fun invoke() {
        // The button is disabled while busyState holds true, and reading the value here redraws
        // the button when it changes.
        SecondaryButton(
            stringResource(R.string.setup_dev_options),
            enabled = !busyState.value,
            compact = true,
            onClick = onOpenDeveloperOptions,
        )
    }
}
