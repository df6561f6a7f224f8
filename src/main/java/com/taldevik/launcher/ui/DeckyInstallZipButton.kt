package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource

import com.taldevik.launcher.R

/**
 * Button that starts installing a Decky plugin from a zip file.
 */
@Composable
fun DeckyInstallZipButton(
    settings: ModeSettings,
    idle: Boolean,
    actions: ModeSettingsActions,
) {
    // While a Decky stage is running and a download is in flight,
    // the label switches to the downloading text.
    val downloading = settings.deckyStage != null && settings.deckyDownloadingBinary
    // The downloading label needs both a running stage and the download flag, so a leftover
    // download flag alone keeps the install label. The enabled state follows only idle.
    SecondaryButton(
        label = stringResource(
            if (downloading) R.string.mode_decky_plugin_downloading
            else R.string.mode_decky_plugin_install_zip,
        ),
        enabled = idle,
        onClick = actions.onPickDeckyPluginZip,
        modifier = Modifier.testTag("decky-install-zip"),
    )
}
