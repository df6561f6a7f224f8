/*
 * Reacts to QAM button interactions: a press sets the started-on-press flag and closes any open
 * menu before running the QAM action, a cancel clears the flag, and releases and all other
 * interactions are ignored.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class QamInteractionCollector(
    private val menuHost: MenuHost,
    private val actions: DrawerActions,
    private val qamStartedOnPress: MutableState<Boolean>,
) : FlowCollector<Interaction> {
    override suspend fun emit(value: Interaction) {
        when (value) {
            is PressInteraction.Press -> {
                qamStartedOnPress.value = true
                menuHost.open = null
                // With no onQam set, the flag and the menu close still take effect.
                actions.onQam?.invoke()
            }
            is PressInteraction.Cancel -> qamStartedOnPress.value = false
            else -> Unit
        }
    }
}
