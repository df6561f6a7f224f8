/*
 * Handles a tap on a track: in selection mode it flips the track's pick, on the current track it
 * toggles playback, and otherwise it plays this track.
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.taldevik.launcher.frontend.Soundtrack
import com.taldevik.launcher.playback.SoundtrackController

internal class TrackPlayClick(
    private val flip: () -> Unit, private val id: String, private val current: String?,
    private val ctx: Context, private val album: Soundtrack.Album, private val title: String,
    private val target: PlayTarget, private val selecting: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Selection is checked first, so a tap while selecting never reaches the player, even on
        // the current track.
        when {
            selecting.value -> flip()
            id == current -> SoundtrackController.toggle(ctx, album, title, target.root, target.collection)
            else -> SoundtrackController.play(ctx, album, title, id, root = target.root, collection = target.collection)
        }
    }
}
