package com.taldevik.launcher.ui

import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/** Opens the quick-access menu as soon as the QAM button is pressed, closing any
 *  open menu and remembering that the QAM was started by this press. */
internal class QamPressCollector(
    private val host: MenuHost,
    private val actions: DrawerActions,
    private val qamStartedOnPress: MutableState<Boolean>,
) : FlowCollector<Interaction> {
    override suspend fun emit(value: Interaction) {
        // Only presses count, so the menu opens on touch-down. Releases and cancels are ignored.
        if (value !is PressInteraction.Press) return
        // The flag is set before onQam runs.
        qamStartedOnPress.value = true
        host.open = null
        actions.onQam?.invoke()
    }
}
