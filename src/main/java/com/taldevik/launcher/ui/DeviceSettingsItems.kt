/*
 * Builds the device section's rows from the current FrontEndState and keeps no state of its own:
 * each row reads its value from state and sends edits to the matching FrontEndActions callback.
 * The default-home and dual-screen rows appear only while the state flags they depend on allow
 * them, so the list changes when those flags change. Choice options are pairs of a stored value
 * and a localized label.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.taldevik.launcher.R
import com.taldevik.launcher.core.AppUiPrefs
import com.taldevik.launcher.session.SessionPrefs

@Composable
internal fun ColumnScope.DeviceSettingsItems(
    host: MenuHost,
    state: FrontEndState,
    actions: FrontEndActions,
) {
    // The hint changes with homeScreenEnabled, so the row describes the current on or off setting
    // rather than showing a fixed text.
    ToggleRow(
        host = host,
        key = "home-screen",
        label = stringResource(R.string.setup_home),
        hint = stringResource(
            if (state.homeScreenEnabled) R.string.setup_home_on else R.string.setup_home_off
        ),
        checked = state.homeScreenEnabled,
        onChange = { actions.onHomeScreen(it) }
    )
    // The default home app row shows only while the home screen toggle is on; when
    // defaultHomeLabel is null, the hint becomes a prompt to choose one.
    if (state.homeScreenEnabled) {
        ActionRow(
            title = stringResource(R.string.setup_default_home),
            hint = state.defaultHomeLabel
                ?: stringResource(R.string.setup_choose_home),
            actionLabel = stringResource(R.string.setup_choose),
            onClick = actions.onHomeApp
        )
    }
    // AppUiPrefs supplies value and label-resource pairs; the labels are resolved here so the row
    // gets plain strings beside the values that state and the callback use.
    ChoiceRow(
        host = host,
        key = "launcher-orientation",
        title = stringResource(R.string.setup_launcher_orientation),
        hint = null,
        options = AppUiPrefs.orientationOptions.map { (value, labelRes) ->
            value to stringResource(labelRes)
        },
        selected = state.launcherOrientation,
        onChange = actions.onLauncherOrientation
    )
    // This uses the same mapping as the launcher row but draws on SessionPrefs, and it keeps
    // session orientation in its own state field and action.
    ChoiceRow(
        host = host,
        key = "orientation",
        title = stringResource(R.string.setup_session_orientation),
        hint = stringResource(R.string.setup_session_orientation_hint),
        options = SessionPrefs.orientationOptions.map { (value, labelRes) ->
            value to stringResource(labelRes)
        },
        selected = state.orientation,
        onChange = actions.onOrientation
    )
    ToggleRow(
        host = host,
        key = "launcher-fullscreen",
        label = stringResource(R.string.setup_fullscreen),
        hint = stringResource(
            if (state.launcherFullscreen) R.string.setup_fullscreen_on else R.string.setup_fullscreen_off
        ),
        checked = state.launcherFullscreen,
        onChange = { actions.onLauncherFullscreen(it) }
    )
    // The mode choice appears only on devices flagged as dual-screen; its values are the literal
    // strings auto, on and off.
    if (state.dualScreenDevice) {
        ChoiceRow(
            host = host,
            key = "dual-screen",
            title = stringResource(R.string.setup_dual_screen),
            hint = stringResource(R.string.setup_dual_screen_hint),
            options = listOf(
                "auto" to stringResource(R.string.setup_dual_screen_auto),
                "on" to stringResource(R.string.setup_dual_screen_on),
                "off" to stringResource(R.string.setup_dual_screen_off)
            ),
            selected = state.dualScreenMode,
            onChange = actions.onDualScreenMode
        )
    }
    // Both toggles need a dual-screen device and a mode other than "off", so "auto" and "on" show
    // them, and so does any other mode string.
    if (state.dualScreenDevice && state.dualScreenMode != "off") {
        ToggleRow(
            host = host,
            key = "dual-screen-menu",
            label = stringResource(R.string.setup_dual_screen_menu),
            hint = stringResource(R.string.setup_dual_screen_menu_hint),
            checked = state.dualScreenLauncher,
            onChange = { actions.onDualScreenLauncher(it) }
        )
        ToggleRow(
            host = host,
            key = "dual-screen-controls",
            label = stringResource(R.string.setup_dual_screen_controls),
            hint = stringResource(R.string.setup_dual_screen_controls_hint),
            checked = state.dualScreenControls,
            onChange = { actions.onDualScreenControls(it) }
        )
    }
}
