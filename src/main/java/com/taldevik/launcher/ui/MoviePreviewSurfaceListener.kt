/*
 * Plays a looping preview from a URL on a TextureView, creating the player when the surface
 * appears and releasing player and surface when it is destroyed. The player sits in slot 0 of the
 * shared array, where other code can also release it.
 */
package com.taldevik.launcher.ui

import android.content.Context
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.net.Uri
import android.view.Surface
import android.view.TextureView

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState

// State values: 1 = playing, 2 = error.
class MoviePreviewSurfaceListener(
    private val players: Array<MediaPlayer?>,
    private val viewContext: Context,
    private val url: String,
    private val ratio: MutableFloatState,
    private val state: MutableIntState,
) : TextureView.SurfaceTextureListener {
    /**
     * Kept so the Surface wrapping the texture can be released on destroy.
     */
    private var surface: Surface? = null

    override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
        val player = MediaPlayer()
        players[0] = player
        try {
            player.setDataSource(
                viewContext,
                Uri.parse(url),
                mapOf("User-Agent" to "TaldeVik"),
            )
            player.setSurface(Surface(texture).also { surface = it })
            player.isLooping = true
            // Ignores zero sizes; a 1920x1080 video gives a ratio of about 1.78.
            player.setOnVideoSizeChangedListener { _, w, h ->
                if (w > 0 && h > 0) ratio.floatValue = w.toFloat() / h.toFloat()
            }
            player.setOnPreparedListener {
                it.start()
                state.intValue = 1
            }
            // Returning true marks the error handled, so no completion callback follows.
            player.setOnErrorListener { _, _, _ ->
                state.intValue = 2
                true
            }
            player.prepareAsync()
        } catch (_: Exception) {
            // Any exception during setup shows the error state.
            state.intValue = 2
        }
    }

    override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) = Unit

    override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
        runCatching { players[0]?.release() }
        players[0] = null
        surface?.release()
        surface = null
        // Returning true lets the system release the SurfaceTexture.
        return true
    }

    override fun onSurfaceTextureUpdated(texture: SurfaceTexture) = Unit
}
