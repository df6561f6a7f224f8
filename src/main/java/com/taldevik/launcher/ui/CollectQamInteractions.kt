package com.taldevik.launcher.ui

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.MutableState

/** Collects the QAM button's interactions.
 *
 * A press closes the open menu and fires the QAM action; a cancelled press
 * clears the started-on-press flag.
 */
internal suspend fun collectQamInteractions(
    qamInteraction: MutableInteractionSource,
    menuHost: MenuHost,
    actions: DrawerActions,
    qamStartedOnPress: MutableState<Boolean>,
) {
    // collect suspends until the calling coroutine is cancelled, so one collector handles every
    // interaction for that lifetime.
    qamInteraction.interactions.collect(
        QamInteractionCollector(
            menuHost = menuHost,
            actions = actions,
            qamStartedOnPress = qamStartedOnPress,
        ),
    )
}
