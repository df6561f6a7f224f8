/*
 * Renders a full-width secondary button, labeled from string resources, whose click is handed
 * unchanged to the all-files-access action.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R

/** The secondary button that asks for all-files access. */
@Composable
internal fun ModeSheetAllowAccessButton(
    actions: ModeSettingsActions,
) {
    SecondaryButton(
        stringResource(R.string.libraries_access_allow),
        onClick = actions.onAllowAllFilesAccess,
        fillWidth = true,
    )
}
