package com.taldevik.launcher

import android.content.Intent
import com.taldevik.launcher.frontend.AddedSoundtracks
import com.taldevik.launcher.frontend.Library
import com.taldevik.launcher.frontend.SoundtrackShortcuts
import com.taldevik.launcher.playback.SoundtrackController
import com.taldevik.launcher.session.SessionPrefs

/** The albums the soundtrack page lists: the soundtracks of the guest's Steam library, then the added folders. */
internal fun FrontEndActivity.soundtrackAlbums(): List<Library.SteamGame> =
    runCatching { Library.steamGames(this) }.getOrDefault(emptyList()).filter { it.soundtrack } +
        AddedSoundtracks.games(this)

/** Keeps the in-game playback choice and hands it to the player. */
internal fun FrontEndActivity.setSoundtracksIngame(on: Boolean) {
    SessionPrefs.setSoundtracksIngame(this, on)
    SoundtrackController.setIngame(this, on)
}

/** The page a soundtrack link opens (its album, as "sound:<appId>"), or null for other intents. */
internal fun soundtrackLinkPage(intent: Intent): String? = SoundtrackShortcuts.read(intent)?.let { "sound:$it" }
