/*
 * Funnels every interaction from qamInteraction into a QamPressCollector, suspending until the
 * collecting coroutine is cancelled.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.MutableState

internal suspend fun collectQamPresses(
    qamInteraction: MutableInteractionSource,
    host: MenuHost,
    actions: DrawerActions,
    qamStartedOnPress: MutableState<Boolean>,
) {
    qamInteraction.interactions.collect(QamPressCollector(host, actions, qamStartedOnPress))
}
