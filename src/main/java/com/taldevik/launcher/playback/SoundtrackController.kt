/*
 * Wraps a Media3 MediaController connected to SoundtrackService and mirrors its player state into
 * Compose state that the UI reads. Every command goes through run, which uses the live controller
 * or queues the block until the asynchronous connection resolves; then saved speed, pitch,
 * equalizer and in-game settings are pushed before the queued blocks run in order. A
 * Player.Listener copies player state on each event batch and stores a resume point for game
 * albums only, never for background collections. Roots passed to stopIf cannot start again until
 * allow clears them.
 */
package com.taldevik.launcher.playback

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.os.Bundle
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.taldevik.launcher.frontend.Soundtrack
import com.taldevik.launcher.session.SessionPrefs
import com.google.common.util.concurrent.ListenableFuture
import java.io.File
import java.util.Collections
import java.util.HashSet

/** Controles de música (frontend). **/
object SoundtrackController {

    /**
     * Compose-observable mirror of the player: written by sync on each event batch and restored to
     * defaults by reset on disconnect, so the UI recomposes without polling the controller.
     */
    var playing by mutableStateOf(false)
        private set
    var currentId by mutableStateOf<String?>(null)
        private set
    var title by mutableStateOf("")
        private set
    var shuffle by mutableStateOf(false)
        private set
    var repeat by mutableStateOf(Player.REPEAT_MODE_OFF)
        private set
    var durationMs by mutableStateOf(0L)
        private set
    var buffering by mutableStateOf(false)
        private set
    var volume by mutableStateOf(1f)
        private set
    /**
     * Null means a game album is playing. Only play sets it, from its collection argument; sync
     * never reads it from the player.
     */
    var activeCollection by mutableStateOf<Int?>(null)
        private set

    private var app: Context? = null
    /**
     * Last track id written by persistResume, used to save at most once per track while it keeps
     * playing.
     */
    private var savedId: String? = null
    /**
     * Path of the game root that owns the current queue. play sets it, or persistResume recovers
     * it from the stored resume point.
     */
    private var activeRoot: String? = null

    /**
     * Root paths that play and toggle refuse to start. The set is wrapped with synchronizedSet, so
     * each add, remove and contains locks it.
     */
    private val removed = Collections.synchronizedSet(HashSet<String>())

    /**
     * Wall-clock milliseconds when the sleep timer ends, or 0 when no timed sleep is set.
     */
    var sleepEndsAt by mutableLongStateOf(0L)
        private set
    /**
     * True while waiting to stop at the end of the current track; sync clears it once
     * playWhenReady turns false.
     */
    var sleepTrackEnd by mutableStateOf(false)
        private set

    /**
     * controller stays null until the connection resolves; future is non-null from the start of
     * building until a failure or disconnect, and pending holds blocks waiting for it.
     */
    private var controller: MediaController? = null
    private var future: ListenableFuture<MediaController>? = null
    private val pending = ArrayList<(MediaController) -> Unit>()

    /**
     * Leaves shuffle, repeat, sleep state, activeRoot and savedId as they are.
     */
    private fun reset() {
        playing = false
        currentId = null
        title = ""
        durationMs = 0L
        buffering = false
        volume = 1f
        activeCollection = null
    }

    private val listener = object : Player.Listener {
        override fun onEvents(player: Player, events: Player.Events) = sync(player)
    }

    /**
     * Acts only when the disconnected controller is the current one, so a callback from an older
     * controller cannot wipe a newer connection. Clearing future lets the next run build a fresh
     * one.
     */
    private val disconnect = object : MediaController.Listener {
        override fun onDisconnected(controller: MediaController) {
            if (this@SoundtrackController.controller === controller) {
                this@SoundtrackController.controller = null
                future = null
                reset()
            }
        }
    }

    private fun sync(player: Player) {
        playing = player.isPlaying
        buffering = player.playbackState == Player.STATE_BUFFERING
        // Becomes null when the queue is empty, for example after stopIf clears it.
        currentId = player.currentMediaItem?.mediaId?.takeIf { it != null && player.mediaItemCount > 0 }
        title = player.mediaMetadata.title?.toString().orEmpty()
        shuffle = player.shuffleModeEnabled
        repeat = player.repeatMode
        // Unknown duration is reported as a negative unset constant, so it is shown as 0.
        durationMs = player.duration.takeIf { it > 0 } ?: 0L
        volume = player.volume
        if (!player.playWhenReady) sleepTrackEnd = false
        persistResume(player)
    }

    // guarda la posición para reanudar donde se dejó (solo música de juego).
    private fun persistResume(player: Player) {
        val app = this.app ?: return
        val id = currentId ?: return
        if (activeCollection != null) return      // la música de fondo no reanuda
        // Uses activeRoot if set; otherwise it takes the stored resume root only when the current
        // id lies beneath it. For example, root /g/a matches /g/a/01.ogg but not /g/ab/01.ogg,
        // because of the trailing slash.
        val root = activeRoot ?: SoundtrackSettings.resume(app)?.root
            ?.takeIf { id.startsWith("$it/") }?.also { activeRoot = it } ?: return
        // Pausing, buffering or ending on the same track still saves, so the position is captured
        // when playback stops. An ended track saves 0, so the next resume starts that track from
        // the beginning.
        if (id == savedId && player.isPlaying) return   // una actualización por canción
        savedId = id
        SoundtrackSettings.saveResume(app, root, id,
            if (player.playbackState == Player.STATE_ENDED) 0L else player.currentPosition)
    }

    /**
     * Reloads settings from storage and pushes them to the service. This runs once per new
     * connection, before the queued blocks, so they play with these parameters.
     */
    private fun applySettings(c: MediaController) {
        val app = app ?: return
        SoundtrackSettings.load(app)
        c.playbackParameters = PlaybackParameters(SoundtrackSettings.speed, SoundtrackSettings.pitch)
        c.sendCustomCommand(SoundtrackService.SKIP_SILENCE, Bundle().apply { putBoolean("on", SoundtrackSettings.skipSilence) })
        sendEqualizer(c)
        c.sendCustomCommand(SoundtrackService.INGAME, Bundle().apply { putBoolean("on", SessionPrefs.soundtracksIngame(app)) })
    }

    private fun sendEqualizer(c: MediaController) {
        c.sendCustomCommand(SoundtrackService.EQUALIZER, Bundle().apply {
            putBoolean("on", SoundtrackSettings.eqOn)
            putIntArray("bands", SoundtrackSettings.bands.toIntArray())
            putInt("bass", SoundtrackSettings.bass)
        })
    }

    /**
     * The first caller starts the connection and later callers only queue. On failure, the queued
     * blocks are dropped and future is cleared, so the next call tries again. The completion
     * listener runs on the main executor.
     */
    private fun run(context: Context, block: (MediaController) -> Unit) {
        app = context.applicationContext
        val current = controller
        if (current != null) { block(current); return }
        pending += block
        if (future != null) return
        val appCtx = context.applicationContext
        val token = SessionToken(appCtx, ComponentName(appCtx, SoundtrackService::class.java))
        val ticket = MediaController.Builder(appCtx, token)
            .setListener(disconnect)
            .setConnectionHints(Bundle().apply { putBoolean("taldevik.owner", true) })
            .buildAsync()
        future = ticket
        ticket.addListener({
            val built = runCatching { ticket.get() }.getOrNull()
            if (built == null) { future = null; pending.clear(); return@addListener }
            controller = built
            built.addListener(listener)
            applySettings(built)
            sync(built)
            // Snapshot and clear before running, so a block that touches pending does not change
            // the list being iterated.
            val queued = pending.toList()
            pending.clear()
            queued.forEach { it(built) }
        }, ContextCompat.getMainExecutor(appCtx))
    }

    /**
     * An empty block only triggers the connection.
     */
    fun connect(context: Context) { run(context) { } }

    fun position(): Long = controller?.currentPosition ?: 0L

    // pertenece a esta colección de fondo.
    fun belongsCollection(id: Int) = activeCollection == id && currentId != null

    // pertenece al tema de este juego (no música de fondo).
    fun belongs(root: File?): Boolean =
        activeCollection == null && root != null && currentId?.startsWith("${root.path}/") == true

    /**
     * mediaId is the file path, which belongs, stopIf and persistResume prefix-match against the
     * root path. The artist falls back to the album artist, or is null if both are blank; a disc
     * number of 0 or less is omitted.
     */
    private fun items(album: Soundtrack.Album, albumTitle: String): List<MediaItem> {
        val artwork = album.cover?.let { Uri.fromFile(it) }
        return album.tracks.map { t ->
            MediaItem.Builder().setMediaId(t.file.path)
                .setMediaMetadata(MediaMetadata.Builder()
                    .setTitle(t.title)
                    .setArtist(t.artist.ifBlank { album.artist }.takeIf { it.isNotBlank() })
                    .setAlbumTitle(albumTitle)
                    .setTrackNumber(t.number)
                    .setDiscNumber(t.disc.takeIf { it > 0 })
                    .setArtworkUri(artwork)
                    .setIsPlayable(true)
                    .build())
                .build()
        }
    }

    // arranca álbumes (música de juego) o colecciones (fondo).
    fun play(context: Context, album: Soundtrack.Album, albumTitle: String, startId: String?,
             shuffled: Boolean? = null, root: File? = null, startMs: Long = 0L,
             collection: Int? = null) {
        val items = items(album, albumTitle)
        if (items.isEmpty()) return
        run(context) { c ->
            if (root != null && root.path in removed) return@run
            // A null or unknown startId gives -1, which becomes 0, the first track.
            val index = items.indexOfFirst { it.mediaId == startId }.coerceAtLeast(0)
            if (root != null) activeRoot = root.path   // dueño para reanudar
            // Assigned even when null, so starting a game album leaves collection mode.
            activeCollection = collection              // origen de fondo (null = música de juego)
            c.setMediaItems(items, index, startMs)
            if (shuffled != null) c.shuffleModeEnabled = shuffled
            c.prepare()
            c.play()
        }
    }

    // un tema borrado deja de poder arrancar (hasta que vuelva su música).
    fun allow(paths: Collection<String>) {
        removed.removeAll(paths.toSet())
    }

    // con collection: colección de fondo; sin ella: álbum del juego en root.
    fun toggle(context: Context, album: Soundtrack.Album, albumTitle: String, root: File?, collection: Int? = null) {
        run(context) { c ->
            if (root != null && root.path in removed) return@run
            val same = if (collection != null) belongsCollection(collection) else belongs(root)
            // Same source with a non-empty queue only toggles; an ended queue seeks to the start
            // of item 0 first.
            if (same && c.mediaItemCount > 0) {
                if (c.isPlaying) c.pause()
                else {
                    if (c.playbackState == Player.STATE_ENDED) c.seekToDefaultPosition(0)
                    c.play()
                }
            } else {
                // solo si el punto guardado es de ESTE tema (y válido), reanuda; si no, arranca de 0
                val saved = if (collection == null && root != null)
                    // Resumes only when the stored root is this root and its track is still in the
                    // album; otherwise play starts from the first track at 0 ms.
                    SoundtrackSettings.resume(context)
                        ?.takeIf { it.root == root.path && album.tracks.any { t -> t.id == it.id } }
                else null
                play(context, album, albumTitle, saved?.id ?: album.tracks.firstOrNull()?.id,
                    shuffled = null, root = root, startMs = saved?.positionMs ?: 0L,
                    collection = collection)
            }
        }
    }

    fun pause(context: Context) {
        // sin controller aún (conectando): encola la pausa para que no
        // arranque sola cuando la conexión resuelva y haga play.
        val c = controller
        // If there is no controller and no connection in progress, nothing happens and no
        // connection is started.
        if (c != null) c.pause() else if (future != null) pending += { it.pause() }
    }

    fun next(context: Context) = run(context) { it.seekToNext() }
    /**
     * After 3 s it restarts the current track; for example, at 5000 ms it seeks to 0. Earlier, it
     * moves to the previous item.
     */
    fun previous(context: Context) = run(context) { c ->
        if (c.currentPosition > 3_000) c.seekTo(0) else c.seekToPrevious()
    }
    fun seekTo(context: Context, ms: Long) = run(context) { it.seekTo(ms) }
    fun setShuffle(context: Context, on: Boolean) = run(context) { it.shuffleModeEnabled = on }
    /**
     * Cycles OFF to ALL to ONE to OFF; any other value goes to OFF.
     */
    fun cycleRepeat(context: Context) = run(context) { c ->
        c.repeatMode = when (c.repeatMode) {
            Player.REPEAT_MODE_OFF -> Player.REPEAT_MODE_ALL
            Player.REPEAT_MODE_ALL -> Player.REPEAT_MODE_ONE
            else -> Player.REPEAT_MODE_OFF
        }
    }
    /**
     * Values outside 0 to 1 are clamped, for example 1.4 becomes 1.
     */
    fun setVolume(context: Context, volume: Float) = run(context) { it.volume = volume.coerceIn(0f, 1f) }

    /**
     * Loading first means the new value is written on top of the stored ones, and the block reads
     * both speed and pitch, so the other keeps its saved value.
     */
    fun setSpeed(context: Context, value: Float) {
        SoundtrackSettings.load(context); SoundtrackSettings.setSpeed(context, value)
        run(context) { it.playbackParameters = PlaybackParameters(SoundtrackSettings.speed, SoundtrackSettings.pitch) }
    }
    fun setPitch(context: Context, value: Float) {
        SoundtrackSettings.load(context); SoundtrackSettings.setPitch(context, value)
        run(context) { it.playbackParameters = PlaybackParameters(SoundtrackSettings.speed, SoundtrackSettings.pitch) }
    }
    fun setSkipSilence(context: Context, on: Boolean) {
        SoundtrackSettings.load(context); SoundtrackSettings.setSkipSilence(context, on)
        run(context) { it.sendCustomCommand(SoundtrackService.SKIP_SILENCE, Bundle().apply { putBoolean("on", on) }) }
    }
    fun setEqualizer(context: Context, on: Boolean, bands: List<Int>, bass: Int) {
        SoundtrackSettings.load(context); SoundtrackSettings.setEqualizer(context, on, bands, bass)
        run(context) { sendEqualizer(it) }
    }
    /**
     * Not stored here. On reconnect, applySettings reads the value from SessionPrefs instead.
     */
    fun setIngame(context: Context, on: Boolean) = run(context) {
        it.sendCustomCommand(SoundtrackService.INGAME, Bundle().apply { putBoolean("on", on) })
    }

    // 0 apaga el temporizador; negativo = parar al terminar la canción actual.
    fun setSleep(context: Context, minutes: Int) {
        // Multiplying as Long avoids Int overflow for large values; for example, 30 minutes gives
        // now plus 1,800,000 ms.
        sleepEndsAt = if (minutes > 0) System.currentTimeMillis() + minutes * 60_000L else 0L
        sleepTrackEnd = minutes < 0
        run(context) { it.sendCustomCommand(SoundtrackService.SLEEP, Bundle().apply { putInt("minutes", minutes) }) }
    }
    fun sleepRemainingMs(): Long {
        val left = sleepEndsAt - System.currentTimeMillis()
        // Drops an expired timer to 0 so the UI sees it as off. When the timer is off, left is
        // negative and the result is 0.
        if (sleepEndsAt > 0 && left <= 0) sleepEndsAt = 0L
        return left.coerceAtLeast(0L)
    }

    // un tema de juego borrado para la música: para si estaba corriendo y deja de emitirse.
    fun stopIf(context: Context, root: File?) {
        // The root is marked even when it is not playing, so later play and toggle calls for it
        // are ignored until allow. Playback stops only when the current track lies under the root,
        // and the queue is emptied.
        if (root != null) removed += root.path
        if (root != null && currentId?.startsWith("${root.path}/") == true)
            run(context) { it.stop(); it.clearMediaItems() }
    }
}
