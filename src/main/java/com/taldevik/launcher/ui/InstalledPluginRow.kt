/*
 * Renders the action row for one installed Decky plugin. An update button appears only when a
 * store plugin is passed, and the remove button only records the plugin in the shared removing
 * state for the caller to act on. Both buttons are enabled only while idle.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.taldevik.launcher.R
import com.taldevik.launcher.runtime.DeckyStore

@Composable
internal fun InstalledPluginRow(
    update: DeckyStore.Plugin?,
    idle: Boolean,
    actions: ModeSettingsActions,
    plugin: DeckyStore.Installed,
    removing: MutableState<DeckyStore.Installed?>,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Updating reuses the store-install action with the passed store plugin.
        if (update != null) {
            SecondaryButton(
                label = stringResource(R.string.common_update),
                enabled = idle,
                true,
                onClick = { actions.onDeckyStoreInstall(update) },
            )
        }
        // The test tag embeds the plugin folder, so each row's remove button gets its own tag.
        SecondaryButton(
            label = stringResource(R.string.decky_remove),
            enabled = idle,
            true,
            onClick = { removing.value = plugin },
            modifier = Modifier.testTag("decky-remove-${plugin.folder}"),
        )
    }
}
