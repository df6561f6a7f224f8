package com.taldevik.launcher.ui

import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.net.Uri
import android.view.Surface
import android.view.TextureView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.taldevik.launcher.R
import java.io.File

/** Looping video preview in a rounded, focus-bordered box; click or controller confirm toggles playback. */
@Composable
private fun MoviePreview(url: String, modifier: Modifier = Modifier) {
    val palette = LocalPalette.current
    val shape = RoundedCornerShape(10.dp)
    val interaction = remember { MutableInteractionSource() }
    val hot = interaction.rememberHot()
    // Keyed on url, so a new url starts again at 0 (loading).
    var status by remember(url) { mutableIntStateOf(0) } // 0 loading, 1 playing, 2 failed
    // 16:9 holds the layout until the video reports its real size.
    var videoAspect by remember(url) { mutableFloatStateOf(16f / 9f) }
    // Single-slot holder so the dispose effect and the surface listener share the current player.
    val players = remember(url) { arrayOfNulls<MediaPlayer>(1) }
    // Runs when url changes or the preview leaves composition. Both this and
    // onSurfaceTextureDestroyed null the slot, so whichever runs second finds nothing to release.
    DisposableEffect(url) {
        onDispose {
            // stop can throw IllegalStateException if the player never finished preparing; each
            // call is wrapped so release still runs.
            players[0]?.runCatching { stop() }
            players[0]?.runCatching { release() }
            players[0] = null
        }
    }

    // Does nothing while no player is stored. Any exception from a player that is not yet prepared
    // is swallowed.
    val togglePlay: () -> Unit = {
        runCatching { players[0]?.let { if (it.isPlaying) it.pause() else it.start() } }
    }

    Box(
        modifier
            .clip(shape)
            .background(Color.Black)
            .glideBorder(hot, shape, palette.signal, palette.line)
            .hoverable(interactionSource = interaction)
            .clickable(
                interactionSource = interaction,
                indication = null,
                role = Role.Button,
                onClick = togglePlay,
            )
            .controllerConfirm { togglePlay() },
        contentAlignment = Alignment.Center,
    ) {
        AndroidView(
            modifier = Modifier.aspectRatio(videoAspect),
            factory = { context ->
                TextureView(context).apply {
                    surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                        override fun onSurfaceTextureAvailable(
                            st: SurfaceTexture,
                            width: Int,
                            height: Int,
                        ) {
                            runCatching {
                                val mp = MediaPlayer()
                                mp.setSurface(Surface(st))
                                mp.setDataSource(context, Uri.fromFile(File(url)))
                                // Zero sizes are ignored so the ratio is never zero or infinite;
                                // 1920x1080 gives about 1.78.
                                mp.setOnVideoSizeChangedListener { _, w, h ->
                                    if (w > 0 && h > 0) videoAspect = w.toFloat() / h.toFloat()
                                }
                                mp.setOnPreparedListener { player ->
                                    player.isLooping = true
                                    player.start()
                                    status = 1
                                }
                                mp.prepareAsync()
                                // The player is stored only after prepareAsync returns, so if any
                                // earlier step throws, the slot keeps its previous value and only
                                // status changes to 2.
                                players[0] = mp
                            }.onFailure { status = 2 }
                        }

                        override fun onSurfaceTextureSizeChanged(
                            st: SurfaceTexture,
                            width: Int,
                            height: Int,
                        ) = Unit

                        override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
                            players[0]?.runCatching { stop() }
                            players[0]?.runCatching { release() }
                            players[0] = null
                            // Returning true lets TextureView release the SurfaceTexture itself;
                            // the player is already released and cleared, so nothing draws to it
                            // afterwards.
                            return true
                        }

                        override fun onSurfaceTextureUpdated(st: SurfaceTexture) = Unit
                    }
                }
            },
        )
        if (status == 0) Text(
            stringResource(R.string.common_working),
            color = Color.White.copy(alpha = 0.8f),
            fontSize = 13.sp,
        )
        if (status == 2) Text(
            stringResource(R.string.boot_movie_repo_preview_failed),
            color = Color.White.copy(alpha = 0.8f),
            fontSize = 13.sp,
            modifier = Modifier.padding(12.dp),
        )
    }
}

/** Joins the formatted video and poster sizes; returns either one alone when the other is unknown. */
private fun combinedSizeText(videoBytes: Long, posterBytes: Long): String? {
    val v = formatBytes(videoBytes)
    val p = formatBytes(posterBytes)
    // If both sizes are unknown, this returns null. 1 MB and 200 KB become "1 MB, 200 KB".
    if (v == null) return p
    if (p == null) return v
    return "$v, $p"
}
