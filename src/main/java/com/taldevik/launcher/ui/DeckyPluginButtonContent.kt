/*
 * Shows one secondary button that hands off to actions.onPickDeckyPluginZip, with its label and
 * enabled state read from ModeSettings on each composition.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R

class DeckyPluginButtonContent(
    private val settings: ModeSettings,
    private val actions: ModeSettingsActions,
) {
    @Composable
    operator fun invoke() {
        // A stage without the binary flag keeps the install label, yet the button stays disabled
        // while any stage is set.
        val installing = settings.deckyStage != null && settings.deckyDownloadingBinary
        val label = if (
            installing
        ) {
            stringResource(R.string.mode_decky_plugin_downloading)
        } else {
            stringResource(R.string.mode_decky_plugin_install_zip)
        }
        SecondaryButton(
            label = label,
            enabled = settings.deckyInstalled != null &&
                settings.deckyStage == null &&
                !settings.deckySessionRunning,
            onClick = actions.onPickDeckyPluginZip,
        )
    }

}
