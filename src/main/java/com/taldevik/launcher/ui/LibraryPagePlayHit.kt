/*
 * Plays a soundtrack search hit. The album is loaded on the IO dispatcher, then playback starts on
 * the caller's context with the game name, the track path and dir as root.
 */
package com.taldevik.launcher.ui

import android.content.Context
import com.taldevik.launcher.frontend.Soundtrack
import com.taldevik.launcher.frontend.SoundtrackIndex
import com.taldevik.launcher.playback.SoundtrackController
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun playSoundtrackHit(
    ctx: Context,
    hit: SoundtrackIndex.Hit,
    dir: File,
) {
    val gameDir = dir
    val album =
        withContext(Dispatchers.IO) { Soundtrack.load(ctx, gameDir, hit.game.art) }
    SoundtrackController.play(
        ctx,
        album,
        hit.game.name,
        hit.ref.path,
        root = dir,
    )
}
