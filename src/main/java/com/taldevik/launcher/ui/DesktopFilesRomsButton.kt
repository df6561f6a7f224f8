/*
 * Shows a full-width secondary button, labelled with the setup_choose string, that calls
 * actions.onRoms when clicked.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R

@Composable
internal fun DesktopFilesRomsButton(actions: FrontEndActions) {
    SecondaryButton(
        stringResource(R.string.setup_choose),
        fillWidth = true,
        onClick = actions.onRoms,
    )
}
