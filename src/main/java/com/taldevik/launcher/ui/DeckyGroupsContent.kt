package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned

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

/** Removes the Decky loader; asks first in a step-out from the button. */
@Composable
internal fun DeckyUninstall(enabled: Boolean, onTap: () -> Unit) {
    val colors = androidx.compose.material3.MaterialTheme.colorScheme
    var at by androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf<androidx.compose.ui.geometry.Rect?>(null) }
    val title = stringResource(R.string.mode_decky_remove_title)
    val body = stringResource(R.string.mode_decky_remove_text)
    val remove = stringResource(R.string.settings_remove)
    SecondaryButton(
        label = remove,
        enabled = enabled,
        modifier = androidx.compose.ui.Modifier.onGloballyPositioned { at = it.boundsInRoot() },
        onClick = {
            val anchor = at ?: return@SecondaryButton
            Steps.ask(
                StepAsk(anchor, StepSide.Left, colors.error, 12.dp, 3) {
                    StepTitle(title)
                    androidx.compose.material3.Text(
                        body, color = colors.onSurfaceVariant, fontSize = 13.sp,
                        modifier = stepItem(androidx.compose.ui.Modifier, 1).padding(start = 4.dp, bottom = 8.dp),
                    )
                    StepChoice(remove, modifier = stepItem(androidx.compose.ui.Modifier, 2), open = open, destructive = true) {
                        Steps.fold()
                        onTap()
                    }
                },
            )
        },
    )
}
