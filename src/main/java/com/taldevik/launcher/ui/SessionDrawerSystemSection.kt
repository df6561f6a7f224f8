/*
 * Builds up to three rows from DrawerActions. The mic toggle appears only when a.micAvailable. The
 * suspend-policy choice is always shown. The background-downloads toggle appears only for Steam
 * when the policy is not "never". The steam flag also switches the suspend hint text and adds a
 * "native" option. Only the mic and suspend rows receive focus.track modifiers.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R

/**
 * System section: mic toggle, suspend-policy choice and the Steam background
 * downloads follow-up. The mic and suspend rows are focus-tracked.
 */
@Composable
internal fun ColumnScope.SessionDrawerSystemSection(
    a: DrawerActions,
    host: MenuHost,
    focus: DrawerFocus,
    page: SessionDrawerPage,
) {
    if (a.micAvailable) {
        ToggleRow(
            label = stringResource(R.string.mode_mic),
            hint = stringResource(R.string.drawer_mic_hint),
            checked = a.micEnabled,
            host = host,
            key = "microphone",
            onChange = a.onMicEnabled,
            modifier = focus.track(page, "microphone"),
        )
    }

    // Options are value-to-label pairs matched against a.suspendPolicy. Non-Steam sessions get
    // three options ("auto", "manual", "never"), and Steam gets four.
    ChoiceRow(
        title = stringResource(R.string.mode_suspend),
        hint = stringResource(if (a.steam) R.string.mode_suspend_steam_note else R.string.mode_suspend_note),
        options = listOf(
            "auto" to stringResource(R.string.common_auto),
            "manual" to stringResource(R.string.mode_suspend_manual),
            "never" to stringResource(R.string.common_never),
        ) + if (a.steam) {
            // "native" is appended last, so it follows the three shared options.
            listOf("native" to stringResource(R.string.mode_suspend_native))
        } else {
            emptyList()
        },
        selected = a.suspendPolicy,
        host = host,
        key = "suspend",
        onChange = a.onSuspendPolicy,
        modifier = focus.track(page, "suspend"),
    )

    // For example, Steam with "manual" shows this toggle, while "never" hides it; non-Steam
    // sessions never show it.
    if (a.steam && a.suspendPolicy != "never") {
        ToggleRow(
            label = stringResource(R.string.mode_background_downloads),
            hint = stringResource(R.string.mode_background_downloads_hint),
            checked = a.steamDownloadsInBackground,
            host = host,
            key = "background-downloads",
            onChange = a.onSteamDownloadsInBackground,
        )
    }

}
