package com.taldevik.launcher.playback

import android.content.Context
import androidx.annotation.OptIn
import androidx.core.app.NotificationCompat
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.session.CommandButton
import androidx.media3.session.DefaultMediaNotificationProvider
import androidx.media3.session.MediaNotification
import androidx.media3.session.MediaSession
import com.google.common.collect.ImmutableList

/**
 * The soundtrack notification with the session's own buttons at the edges: the first custom
 * button (shuffle) before the transport controls, the others (repeat) after them. The compact
 * view shows the transport controls.
 */
@OptIn(UnstableApi::class)
class EdgeButtonsProvider(context: Context) : DefaultMediaNotificationProvider(context) {
    override fun getMediaButtons(
        session: MediaSession,
        playerCommands: Player.Commands,
        customLayout: ImmutableList<CommandButton>,
        showPauseButton: Boolean,
    ): ImmutableList<CommandButton> {
        val buttons = super.getMediaButtons(session, playerCommands, customLayout, showPauseButton)
        val custom = buttons.filter { it.sessionCommand != null }
        if (custom.isEmpty()) return buttons
        return ImmutableList.builder<CommandButton>()
            .add(custom.first())
            .addAll(buttons.filter { it.sessionCommand == null })
            .addAll(custom.drop(1))
            .build()
    }

    override fun addNotificationActions(
        mediaSession: MediaSession,
        mediaButtons: ImmutableList<CommandButton>,
        builder: NotificationCompat.Builder,
        actionFactory: MediaNotification.ActionFactory,
    ): IntArray {
        val compact = super.addNotificationActions(mediaSession, mediaButtons, builder, actionFactory)
        val transport = mediaButtons.indices.filter { mediaButtons[it].sessionCommand == null }.take(3)
        return if (transport.isEmpty()) compact else transport.toIntArray()
    }
}
