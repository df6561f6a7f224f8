/*
 * Renders the update-channel section as a composable object: a section label, then a ChannelPicker
 * whose content slot draws a StatusPanel.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R
import com.taldevik.launcher.update.AppUpdates

internal class UpdatesChannelContent(
    private val frontEndState: FrontEndState,
    private val updatesState: UpdatesState,
    private val actions: UpdatesActions,
    private val installed: AppUpdates.Installed,
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        SectionLabel(stringResource(R.string.upd_channel))
        ChannelPicker(updatesState, actions) {
            // The value ChannelPicker hands its slot is forwarded as StatusPanel's last argument,
            // next to the state and actions this object holds.
            StatusPanel(frontEndState, updatesState, actions, installed, it)
        }
    }
}
