package com.taldevik.launcher.ui

import android.content.Context

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

import com.taldevik.launcher.R

/**
 * Settings for home navigation, display and input. The three MutableState flags belong to the
 * caller, which reads them.
 */
internal class DeviceSettingsContent(
    private val host: MenuHost,
    private val state: FrontEndState,
    private val actions: FrontEndActions,
    private val ctx: Context,
    private val hideHomeFromRecents: MutableState<Boolean>,
    private val steamOrientation: MutableState<Int>,
    private val desktopOrientation: MutableState<Int>,
) {
    @Composable
    operator fun invoke() {
        SettingsGroup(stringResource(R.string.setup_group_home_navigation)) {
            HomeNavigationContent(host, state, actions, ctx, hideHomeFromRecents)
        }

        SettingsGroup(stringResource(R.string.setup_group_display)) {
            DisplaySettingsContent(
                state,
                actions,
                host,
                ctx,
                steamOrientation,
                desktopOrientation,
            )
        }

        SettingsGroup(stringResource(R.string.setup_group_input)) {
            ToggleRow(
                host,
                "controller-haptics",
                stringResource(R.string.setup_controller_haptics),
                stringResource(R.string.setup_controller_haptics_hint),
                state.controllerHaptics,
                focusable = true,
                onAct = { actions.onControllerHaptics(it) },
            )
            // The text-field keyboard toggle appears only when state.dualScreenDevice is true.
            // Other devices never show it.
            if (state.dualScreenDevice) {
                ToggleRow(
                    host,
                    "android-text-field-keyboard",
                    stringResource(R.string.setup_android_text_field_keyboard),
                    null,
                    state.androidTextFieldKeyboard,
                    focusable = true,
                    onAct = { actions.onAndroidTextFieldKeyboard(it) },
                )
            }
        }
    }
}
