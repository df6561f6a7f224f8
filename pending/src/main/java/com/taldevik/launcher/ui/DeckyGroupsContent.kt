package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.taldevik.launcher.R

/**
 * Decky card row with the install/check button and, once Decky is
 * installed, the uninstall button. The button label depends on the
 * current stage, whether a check is running, and whether a release is
 * known or newer than the installed one. The button is disabled while
 * a stage or check is running or a Decky session is active.
 */
@Composable
fun DeckyGroupsContent(
    settings: ModeSettings,
    updateAvailable: Boolean,
    actions: ModeSettingsActions,
    idle: Boolean,
) {
    // Order matters: a running stage outranks a running check, and both outrank the labels based
    // on the release.
    val checkLabel = when {
        settings.deckyStage != null -> stringResource(R.string.common_working)
        settings.deckyChecking -> stringResource(R.string.common_checking)
        settings.deckyInstalled == null &&
            settings.deckyLatestRelease != null ->
            // Nothing installed yet but a release is known —
            // install it directly instead of checking again.
            stringResource(R.string.mode_decky_install_latest)
        settings.deckyInstalled != null && updateAvailable ->
            stringResource(R.string.common_update)
        else -> stringResource(R.string.common_check)
    }
    val checkBlocked = settings.deckyStage != null ||
        settings.deckyChecking ||
        settings.deckySessionRunning
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        SecondaryButton(
            label = checkLabel,
            enabled = !checkBlocked,
            onClick = {
                val pendingLatest = settings.deckyLatestRelease
                if (pendingLatest != null &&
                    (settings.deckyInstalled == null || updateAvailable)
                ) {
                    // The release is installed only when one is known and either nothing is
                    // installed or an update is flagged. Every other click runs a fresh check.
                    actions.onDeckyInstall(pendingLatest)
                } else {
                    actions.onDeckyCheck()
                }
            },
        )
        if (settings.deckyInstalled != null) {
            // Gated by idle rather than checkBlocked, so it has its own enable rule.
            DeckyUninstall(enabled = idle, onTap = actions.onDeckyUninstall)
        }
    }
}
