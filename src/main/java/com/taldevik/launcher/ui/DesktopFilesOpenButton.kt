/*
 * Shows a full-width secondary button, labelled with the store_open string, that calls
 * actions.onFiles when clicked.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R

@Composable
internal fun DesktopFilesOpenButton(actions: FrontEndActions) {
    SecondaryButton(
        stringResource(R.string.store_open),
        fillWidth = true,
        onClick = actions.onFiles,
    )
}
