/*
 * Effect result that releases the player held in slot 0 of the shared array and clears that slot,
 * ignoring release failures.
 */
package com.taldevik.launcher.ui

import android.media.MediaPlayer

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

class MoviePreviewDisposer(
    private val scope: DisposableEffectScope,
    private val players: Array<MediaPlayer?>,
) : DisposableEffectResult {
    override fun dispose() {
        runCatching { players[0]?.release() }
        players[0] = null
    }
}
