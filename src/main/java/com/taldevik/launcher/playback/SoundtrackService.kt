/*
 * Plays the launcher's soundtrack files through one ExoPlayer, wrapped in a MediaSession whose
 * callback decides which controllers may connect and which commands each may send. Player events
 * drive the rest: shuffle or repeat changes rebuild the custom buttons, audio-session changes
 * reattach the equalizer and bass boost, and item transitions start background cover extraction
 * and carry out an end-of-track sleep. Owner-only commands store effect settings or a sleep
 * request, then call applyEffects or setSleep. The main-thread handler runs the sleep timer and
 * brings cover results back from the background thread. onDestroy stops the timer and cover
 * thread, then releases the effects, player and session.
 */
package com.taldevik.launcher.playback

import android.app.PendingIntent
import android.content.Intent
import android.media.audiofx.BassBoost
import android.media.audiofx.Equalizer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Process
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.CommandButton
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionResult
import com.taldevik.launcher.R
import com.taldevik.launcher.frontend.Soundtrack
import com.taldevik.launcher.session.SessionPrefs
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.io.File
import java.util.concurrent.Executors

class SoundtrackService : MediaSessionService() {
    private var exo: ExoPlayer? = null
    private var session: MediaSession? = null
    private var equalizer: Equalizer? = null
    private var bassBoost: BassBoost? = null
    /**
     * Audio session id the current effects were built for; 0 means none, and applyEffects compares
     * against it to decide between reusing and rebuilding the effects.
     */
    private var effectsSession = 0
    private var eqOn = false
    /**
     * Band levels last sent by the owner; it stays empty until an EQUALIZER command arrives, so no
     * band level is set before then.
     */
    private var eqBands = IntArray(0)
    /**
     * Bass boost strength as sent; it is clamped to 0..1000 when applied, and zero or less leaves
     * the boost disabled.
     */
    private var eqBass = 0
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Pauses through the session's player, so it does nothing once the session has been cleared.
     */
    private val sleepRunnable = Runnable { session?.player?.pause() }
    /**
     * A single daemon thread runs cover extractions one at a time off the main thread and does not
     * keep the process alive.
     */
    private val covers = Executors.newSingleThreadExecutor { Thread(it, "soundtrack-cover").apply { isDaemon = true } }
    /**
     * Set by a negative sleep value and cleared by a pause, by the next setSleep, or when it
     * triggers.
     */
    private var sleepAtTrackEnd = false

    override fun onCreate() {
        super.onCreate()
        // Audio focus is handled only while in-game soundtracks are off, the same rule the INGAME
        // command applies later.
        val player = ExoPlayer.Builder(this)
            .setAudioAttributes(mediaAttributes(), !SessionPrefs.soundtracksIngame(this))
            .setHandleAudioBecomingNoisy(true)
            .setWakeMode(C.WAKE_MODE_LOCAL)
            .build()
        exo = player

        // Null when the package has no launch intent, in which case no session activity is set.
        val contentIntent = packageManager.getLaunchIntentForPackage(packageName)
            ?.let { PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT) }
        player.addListener(object : Player.Listener {
            override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) = refreshButtons()

            override fun onRepeatModeChanged(repeatMode: Int) = refreshButtons()

            // effects are bound to the player's audio session ID
            override fun onAudioSessionIdChanged(audioSessionId: Int) = applyEffects()

            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                // pausing drops a pending end-of-track timer
                if (!playWhenReady) sleepAtTrackEnd = false
            }

            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                refreshTrackCover(mediaItem)
                // Only automatic advances and repeat loops count, so a manual skip does not
                // trigger a pending end-of-track sleep; with repeat-one, the loop back to the same
                // track also counts.
                val advanced = reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO ||
                    reason == Player.MEDIA_ITEM_TRANSITION_REASON_REPEAT
                if (sleepAtTrackEnd && advanced) {
                    sleepAtTrackEnd = false
                    player.pause()
                }
            }
        })
        session = MediaSession.Builder(this, player)
            .apply { contentIntent?.let { setSessionActivity(it) } }
            .setCallback(Resolver())
            .build()

        setMediaNotificationProvider(EdgeButtonsProvider(this).apply { setSmallIcon(R.drawable.ic_soundtrack) })
    }

    private fun mediaAttributes() = AudioAttributes.Builder()
        .setUsage(C.USAGE_MEDIA)
        .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
        .build()

    /**
     * Both buttons take their icon and label from the player's current state, so the layout has to
     * be rebuilt after every shuffle or repeat change.
     */
    private fun buttons(player: Player) = ImmutableList.of(
        CommandButton.Builder()
            .setDisplayName(getString(R.string.soundtracks_shuffle))
            .setIconResId(if (player.shuffleModeEnabled) R.drawable.ic_shuffle_on else R.drawable.ic_shuffle_off)
            .setSessionCommand(SHUFFLE)
            .build(),
        CommandButton.Builder()
            .setDisplayName(getString(when (player.repeatMode) {
                Player.REPEAT_MODE_ONE -> R.string.soundtracks_repeat_one
                Player.REPEAT_MODE_ALL -> R.string.soundtracks_repeat_all
                else -> R.string.soundtracks_repeat_off
            }))
            .setIconResId(when (player.repeatMode) {
                Player.REPEAT_MODE_ONE -> R.drawable.ic_repeat_one
                Player.REPEAT_MODE_ALL -> R.drawable.ic_repeat_all
                else -> R.drawable.ic_repeat_off
            })
            .setSessionCommand(REPEAT)
            .build()
    )

    private fun refreshButtons() {
        // Events that arrive before the session is assigned are skipped; onConnect supplies the
        // initial layout anyway.
        val current = session ?: return
        current.setCustomLayout(buttons(current.player))
    }

    // Loads the track's cover in the background and swaps it into the
    // current item, unless the item already carries pinned art.
    private fun refreshTrackCover(item: MediaItem?) {
        if (item == null || hasPinnedArt(item)) return
        // The media id is treated as a file path, just as onAddMediaItems does when it queues
        // items.
        val file = File(item.mediaId)
        covers.execute {
            // When no cover is found, nothing is posted and the item keeps its current art.
            val cover = Soundtrack.trackCover(this, file) ?: return@execute
            // The result is applied on the main looper, the thread the player was built on in
            // onCreate.
            handler.post {
                val player = exo ?: return@post
                val current = player.currentMediaItem ?: return@post
                val artwork = Uri.fromFile(cover)
                // the track can change, or pinned art can be set, while the
                // cover is being extracted in the background
                if (current.mediaId != item.mediaId
                    || current.mediaMetadata.artworkUri == artwork
                    || hasPinnedArt(current)
                ) return@post
                // Swaps the item in place at the current index, so only its metadata changes.
                player.replaceMediaItem(
                    player.currentMediaItemIndex,
                    current.buildUpon()
                        .setMediaMetadata(current.mediaMetadata.buildUpon().setArtworkUri(artwork).build())
                        .build()
                )
            }
        }
    }

    // artwork stored in the app's steam-art or soundtrack-art folders counts as pinned
    private fun hasPinnedArt(item: MediaItem): Boolean {
        // An item without artwork yields an empty path and so never counts as pinned.
        val path = item.mediaMetadata.artworkUri?.path.orEmpty()
        return "/steam-art/" in path || "/soundtrack-art/" in path
    }

    // audio effects follow the platform audio session, so they have to be
    // rebuilt whenever the session changes; without an active session there
    // is nothing to attach to and nothing to restore
    private fun applyEffects() {
        // With no player, sessionId is 0.
        val sessionId = exo?.audioSessionId ?: 0
        if (!eqOn || C.AUDIO_SESSION_ID_UNSET == sessionId) {
            releaseEffects()
            return
        }
        // Effects are rebuilt only for a new session id; with the same id, the existing objects
        // just get their levels reapplied.
        if (sessionId != effectsSession) {
            releaseEffects()
            effectsSession = sessionId
            // Priority 0; if creation fails, the field stays null and the blocks below skip that
            // effect.
            equalizer = runCatching { Equalizer(0, sessionId) }.getOrNull()
            bassBoost = runCatching { BassBoost(0, sessionId) }.getOrNull()
        }
        runCatching {
            equalizer?.let { eq ->
                val range = eq.bandLevelRange
                // Only bands both sides know are set: a 5-band device given 10 levels sets 5, and
                // given 3 levels leaves bands 3 and 4 untouched.
                val bands = minOf(eq.numberOfBands.toInt(), eqBands.size)
                for (band in 0 until bands) {
                    // Out-of-range levels are clamped, so with a range of -1500..1500 a value of
                    // 2000 becomes 1500.
                    val level = eqBands[band].coerceIn(range[0].toInt(), range[1].toInt())
                    eq.setBandLevel(band.toShort(), level.toShort())
                }
                eq.enabled = true
            }
        }
        runCatching {
            bassBoost?.let { boost ->
                if (boost.strengthSupported) boost.setStrength(eqBass.coerceIn(0, 1000).toShort())
                boost.enabled = eqBass > 0
            }
        }
    }

    private fun releaseEffects() {
        runCatching { equalizer?.release() }
        runCatching { bassBoost?.release() }
        equalizer = null
        bassBoost = null
        // Resetting the id forces the next applyEffects with a live session to create fresh
        // effects.
        effectsSession = 0
    }

    private fun setSleep(minutes: Int) {
        // Any earlier timer is cancelled first, so at most one sleep is ever pending.
        handler.removeCallbacks(sleepRunnable)
        sleepAtTrackEnd = false
        when {
            // A positive value is a delay in minutes, so 15 schedules the pause 900000 ms ahead;
            // zero only cancels, and a negative value waits for the track's end.
            minutes > 0 -> handler.postDelayed(sleepRunnable, minutes * 60_000L)
            minutes < 0 -> sleepAtTrackEnd = true
        }
    }

    /**
     * Every accepted controller gets the same session; filtering happens in onConnect.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = session

    // Stop the service when the task is swiped away and playback is not
    // actually active, so a paused or finished queue does not keep the
    // process alive.
    override fun onTaskRemoved(rootIntent: Intent?) {
        val player = session?.player
        // Stops when playback is paused, the queue is empty or playback has ended.
        if (player == null || !player.playWhenReady || player.mediaItemCount == 0 ||
            player.playbackState == Player.STATE_ENDED
        ) {
            stopSelf()
        }
        // while something is actively playing, keep running in the background
    }

    override fun onDestroy() {
        // The timer and cover thread are stopped first so neither can touch the player after it is
        // released.
        handler.removeCallbacks(sleepRunnable)
        covers.shutdownNow()
        releaseEffects()
        session?.run {
            player.release()
            release()
        }
        session = null
        super.onDestroy()
    }

    private inner class Resolver : MediaSession.Callback {
        /**
         * Both checks are required: same process uid and the owner hint set true at connection.
         */
        private fun isOwner(controller: MediaSession.ControllerInfo) =
            controller.uid == Process.myUid() && controller.connectionHints.getBoolean(HINT_OWNER, false)

        override fun onConnect(
            session: MediaSession,
            controller: MediaSession.ControllerInfo,
        ): MediaSession.ConnectionResult {
            // Controllers from other apps need platform trust, while same-uid ones are always
            // admitted; owner-only commands are still checked separately.
            if (controller.uid != Process.myUid() && !controller.isTrusted) {
                return MediaSession.ConnectionResult.reject()
            }
            // All six custom commands are advertised; the four owner-only ones are checked again
            // when they arrive.
            return MediaSession.ConnectionResult.AcceptedResultBuilder(session)
                .setAvailableSessionCommands(
                    MediaSession.ConnectionResult.DEFAULT_SESSION_COMMANDS.buildUpon()
                        .add(SHUFFLE)
                        .add(REPEAT)
                        .add(SKIP_SILENCE)
                        .add(EQUALIZER)
                        .add(SLEEP)
                        .add(INGAME)
                        .build(),
                )
                .setCustomLayout(buttons(session.player))
                .build()
        }

        override fun onCustomCommand(
            session: MediaSession,
            controller: MediaSession.ControllerInfo,
            customCommand: SessionCommand,
            args: Bundle,
        ): ListenableFuture<SessionResult> {
            val player = session.player
            when (customCommand.customAction) {
                // Button icons update through the player listener rather than here.
                SHUFFLE.customAction -> player.shuffleModeEnabled = !player.shuffleModeEnabled
                // Repeat cycles OFF to ALL to ONE and back to OFF.
                REPEAT.customAction -> player.repeatMode = when (player.repeatMode) {
                    Player.REPEAT_MODE_OFF -> Player.REPEAT_MODE_ALL
                    Player.REPEAT_MODE_ALL -> Player.REPEAT_MODE_ONE
                    else -> Player.REPEAT_MODE_OFF
                }
                // only the app's own controller may change these
                SKIP_SILENCE.customAction, EQUALIZER.customAction, SLEEP.customAction, INGAME.customAction -> {
                    // Other controllers get a permission error and nothing changes.
                    if (!isOwner(controller)) return Futures.immediateFuture(SessionResult(SessionResult.RESULT_ERROR_PERMISSION_DENIED))
                    when (customCommand.customAction) {
                        // A missing ARG_ON reads as false.
                        SKIP_SILENCE.customAction -> exo?.setSkipSilenceEnabled(args.getBoolean(ARG_ON))
                        // in-game playback does not handle audio focus, so it
                        // can play alongside the game
                        INGAME.customAction ->
                            exo?.setAudioAttributes(mediaAttributes(), !args.getBoolean(ARG_ON))
                        EQUALIZER.customAction -> {
                            eqOn = args.getBoolean(ARG_ON)
                            // Missing bands become an empty array, so no levels are set, yet the
                            // equalizer is still enabled when eqOn is true.
                            eqBands = args.getIntArray(ARG_BANDS) ?: IntArray(0)
                            eqBass = args.getInt(ARG_BASS)
                            applyEffects()
                        }
                        else -> setSleep(args.getInt(ARG_MINUTES))
                    }
                }
                else -> return Futures.immediateFuture(SessionResult(SessionResult.RESULT_ERROR_NOT_SUPPORTED))
            }
            return Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
        }

        override fun onAddMediaItems(
            mediaSession: MediaSession,
            controller: MediaSession.ControllerInfo,
            mediaItems: MutableList<MediaItem>,
        ): ListenableFuture<List<MediaItem>> {
            // queue files only from the app itself, never from other controllers
            if (!isOwner(controller)) {
                // Other controllers get a failed future, so nothing is queued.
                return Futures.immediateFailedFuture(SecurityException("Only TaldeVik can queue soundtrack files"))
            }
            return Futures.immediateFuture(
                mediaItems.mapNotNull { item ->
                    val file = File(item.mediaId)
                    // Items that are not audio files are dropped, and any supplied URI is replaced
                    // with a file URI built from the media id.
                    if (Soundtrack.isAudio(file)) item.buildUpon().setUri(Uri.fromFile(file)).build() else null
                },
            )
        }
    }

    companion object {
        /**
         * Keys and commands the app's own controller uses; SHUFFLE and REPEAT stay private because
         * they are only reached through the custom buttons.
         */
        const val HINT_OWNER = "taldevik.owner"
        const val ARG_ON = "on"
        const val ARG_BANDS = "bands"
        const val ARG_BASS = "bass"
        const val ARG_MINUTES = "minutes"
        private val SHUFFLE = SessionCommand("taldevik.shuffle", Bundle.EMPTY)
        private val REPEAT = SessionCommand("taldevik.repeat", Bundle.EMPTY)
        val SKIP_SILENCE = SessionCommand("taldevik.skipsilence", Bundle.EMPTY)
        val EQUALIZER = SessionCommand("taldevik.equalizer", Bundle.EMPTY)
        val SLEEP = SessionCommand("taldevik.sleep", Bundle.EMPTY)
        val INGAME = SessionCommand("taldevik.ingame", Bundle.EMPTY)
    }
}
