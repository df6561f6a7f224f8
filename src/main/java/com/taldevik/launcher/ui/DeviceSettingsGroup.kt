/*
 * Wraps the device settings rows in a SettingsGroup under the device group title, passing host,
 * state and actions straight through to DeviceSettingsItems.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.taldevik.launcher.R

@Composable
internal fun DeviceSettingsGroup(
    host: MenuHost,
    state: FrontEndState,
    actions: FrontEndActions,
) {
    SettingsGroup(
        title = stringResource(R.string.setup_group_device),
        content = {
            DeviceSettingsItems(host, state, actions)
        }
    )
}
