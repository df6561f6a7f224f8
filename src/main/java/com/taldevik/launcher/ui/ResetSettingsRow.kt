/*
 * Shows one action row that hands its click straight to actions.onResetSettings.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R

/**
 * Row that resets the settings.
 */
internal class ResetSettingsRow(
    private val actions: FrontEndActions,
) {
    @Composable
    operator fun invoke(settingsGroup: ColumnScope) {
        // onClick takes the existing actions.onResetSettings value directly, so no remember is
        // needed here.
        ActionRow(
            title = stringResource(R.string.setup_reset_settings),
            hint = stringResource(R.string.setup_reset_settings_hint),
            actionLabel = stringResource(R.string.setup_reset_settings_button),
            onClick = actions.onResetSettings,
            showDivider = true,
        )
    }
}
