/*
 * Mirrors Android's music-stream volume, screen brightness and HDR flag into files under a session
 * root, and applies changes that a client writes back as small request files. Outgoing state goes
 * through publish, which writes volume.state, backlight brightness files and a revisioned
 * state.json, each replaced atomically and skipped when unchanged. Changes are noticed through a
 * settings observer, volume broadcasts, a request-file watcher and a 250 ms polling loop. All of
 * them run on the main-thread handler and check the running flag, so nothing is applied before
 * start and stop silences every source.
 */
package com.taldevik.launcher.runtime

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.ContentObserver
import android.media.AudioManager
import android.os.Build
import android.os.FileObserver
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import com.taldevik.launcher.FrontEndActivity
import com.taldevik.launcher.R
import com.taldevik.launcher.core.SessionPart
import com.taldevik.launcher.session.SessionHdr
import com.taldevik.launcher.session.SessionPrefs
import com.taldevik.launcher.session.SessionState
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlin.math.roundToInt
import org.json.JSONObject

/**
 * activityVisible decides whether a toast accompanies the brightness-permission notification; the
 * default never shows one.
 */
class DeviceControlsComponent(
    context: Context,
    root: File,
    private val activityVisible: () -> Boolean = { false },
) : SessionPart() {
    private val context = context.applicationContext
    private val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    // Built at construction, so the backlight files exist with the current brightness before
    // start; apply runs prepareBacklight only for its side effect and keeps the directory from
    // directory(root), not the backlight subfolder it returns.
    private val directory = directory(root).apply { prepareBacklight(context, root) }
    private val handler = Handler(Looper.getMainLooper())
    // Set and cleared only inside handler posts, so every callback that checks it on the main
    // thread sees a consistent value.
    private var running = false
    // Limits the permission notification to one per start; start resets it.
    private var permissionNotified = false
    // revision keeps counting across stop and start; previous holds the last published JSON
    // without its revision, so unchanged state is not rewritten.
    private var revision = 0L
    private var previous = ""

    private val observer = object : ContentObserver(handler) {
        override fun onChange(selfChange: Boolean) {
            if (running) publish()
        }
    }
    private val volumeSteps = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (running) publishVolume()
        }
    }

    // Request files are picked up once they are fully written or moved into place.
    private val requests = object : FileObserver(directory.path, MOVED_TO or CLOSE_WRITE) {
        override fun onEvent(event: Int, s: String?) {
            // Events arrive on the FileObserver's own thread, and posting moves consumption to the
            // main handler; .processing and .tmp names are not in REQUESTS and are ignored.
            if (s in REQUESTS) handler.post { if (running) consume() }
        }
    }
    // Polls as a fallback for missed file events and to notice when write-settings permission has
    // been granted, so the notification can be withdrawn.
    private val refresh = object : Runnable {
        override fun run() {
            if (!running) return
            consume()
            if (permissionNotified && Settings.System.canWrite(context)) {
                context.getSystemService(NotificationManager::class.java)?.cancel(PERMISSION_NOTIFICATION)
            }
            publish()
            handler.postDelayed(this, 250)
        }
    }

    override fun start() {
        handler.post {
            // Stale requests and half-processed copies from an earlier run are discarded, so they
            // are not applied on start.
            REQUESTS.forEach {
                File(directory, it).delete()
                File(directory, "$it.processing").delete()
            }
            running = true
            permissionNotified = false
            context.contentResolver.registerContentObserver(Settings.System.CONTENT_URI, true, observer)
            requests.startWatching()
            val filter = IntentFilter().apply {
                addAction(VOLUME_CHANGED_ACTION)
                addAction(STREAM_MUTE_CHANGED_ACTION)
            }
            // Android 13 and later require an explicit export flag for runtime receivers; both
            // branches deliver broadcasts on the main handler.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(
                    volumeSteps,
                    filter,
                    null,
                    handler,
                    Context.RECEIVER_NOT_EXPORTED,
                )
            } else {
                context.registerReceiver(volumeSteps, filter, null, handler)
            }
            // Runs the first poll at once, and that run schedules the following ones.
            refresh.run()
        }
    }

    override fun stop() {
        handler.post {
            // Cleared first, so any posts already queued become no-ops.
            running = false
            handler.removeCallbacks(refresh)
            requests.stopWatching()
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered, such as a stop without a prior start; that case is ignored.
            try {
                context.unregisterReceiver(volumeSteps)
            } catch (_: IllegalArgumentException) {
            }
            context.contentResolver.unregisterContentObserver(observer)
            context.getSystemService(NotificationManager::class.java)?.cancel(PERMISSION_NOTIFICATION)
        }
    }

    // Handles each request name at most once per call; the atomic move to .processing claims the
    // file, so a request written during handling stays as a new request for the next pass.
    private fun consume() {
        for (name in REQUESTS) {
            val request = File(directory, name)
            if (!request.isFile) continue
            val processing = File(directory, "$name.processing")
            try {
                Files.move(
                    request.toPath(),
                    processing.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE,
                )
                // Requests over 64 bytes are dropped unread; the finally block still republishes
                // and deletes them.
                if (processing.length() > 64) continue
                val value = processing.readText().trim()
                // Mute and HDR accept only exactly 0 or 1, and brightness must be a finite
                // fraction in 0..1; anything else is ignored without an error.
                when (name) {
                    "volume.request" -> value.toIntOrNull()?.let {
                        audio.setStreamVolume(
                            AudioManager.STREAM_MUSIC,
                            it.coerceIn(0, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)),
                            0,
                        )
                    }
                    "mute.request" -> if (value == "0" || value == "1") {
                        audio.adjustStreamVolume(
                            AudioManager.STREAM_MUSIC,
                            if (value == "1") AudioManager.ADJUST_MUTE else AudioManager.ADJUST_UNMUTE,
                            0,
                        )
                    }
                    "brightness.request" -> value.toFloatOrNull()
                        ?.takeIf { !it.isInfinite() && !it.isNaN() && it in 0f..1f }
                        ?.let(::brightness)
                    "hdr.request" -> if (value == "0" || value == "1") {
                        // The HDR choice is stored for the preference mode of the current session
                        // mode.
                        SessionHdr.set(context, SessionPrefs.prefMode(SessionState.mode), value == "1")
                    }
                }
            } catch (exception: Exception) {
                Log.w(TAG, "Could not apply $name", exception)
            } finally {
                // A forced publish gives state.json a new revision even when nothing changed, so
                // every handled request, including ignored or failed ones, is answered by a
                // revision bump.
                publish(true)
                processing.delete()
            }
        }
    }

    // Without write-settings permission the value is dropped and, once per start, a notification
    // is posted that opens FrontEndActivity on the brightness feature; with permission the value
    // is written.
    private fun brightness(value: Float) {
        if (!Settings.System.canWrite(context)) {
            if (!permissionNotified) {
                permissionNotified = true
                try {
                    val intent = Intent(context, FrontEndActivity::class.java)
                        .setAction("com.taldevik.launcher.STEAM_INTEGRATION")
                        .putExtra("integration_feature", "BRIGHTNESS")
                        .addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK or
                                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                                Intent.FLAG_ACTIVITY_SINGLE_TOP,
                        )
                    val notifications = context.getSystemService(NotificationManager::class.java)
                    notifications?.createNotificationChannel(
                        NotificationChannel(
                            PERMISSION_CHANNEL,
                            context.getString(R.string.brightness_permission_title),
                            NotificationManager.IMPORTANCE_DEFAULT,
                        ),
                    )
                    val pendingIntent = PendingIntent.getActivity(
                        context,
                        0,
                        intent,
                        PendingIntent.FLAG_IMMUTABLE,
                    )
                    notifications?.notify(
                        PERMISSION_NOTIFICATION,
                        Notification.Builder(context, PERMISSION_CHANNEL)
                            .setSmallIcon(R.drawable.ic_stat_session)
                            .setContentTitle(context.getString(R.string.brightness_permission_title))
                            .setContentText(context.getString(R.string.brightness_permission_text))
                            .setContentIntent(pendingIntent)
                            .setOnlyAlertOnce(true)
                            .setAutoCancel(true)
                            .build(),
                    )
                    // The toast appears only when the callback reports the activity visible; the
                    // notification is posted either way.
                    if (activityVisible()) {
                        Toast.makeText(
                            context,
                            R.string.integration_brightness_needed,
                            Toast.LENGTH_LONG,
                        ).show()
                    }
                } catch (exception: Exception) {
                    Log.w(TAG, "Could not open brightness permission", exception)
                }
            }
            return
        }
        // Maps 0..1 onto 1..255, the inverse of the fraction in publish: 0 gives 1, 0.5 gives 128
        // and 1 gives 255.
        val raw = (value * 254).roundToInt() + 1
        try {
            Settings.System.putInt(
                context.contentResolver,
                Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL,
            )
            Settings.System.putInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS, raw)
        } catch (exception: SecurityException) {
            Log.w(TAG, "Brightness permission was revoked", exception)
        }
    }

    // Replaces a state file atomically through a .tmp sibling, so readers never see a partial
    // file; identical content is left untouched, so the 250 ms poll does not rewrite unchanged
    // files.
    private fun write(name: String, text: String) {
        val state = File(directory, name)
        if (state.isFile && state.readText() == text) return
        val temporary = File(directory, "$name.tmp")
        temporary.writeText(text)
        Files.move(
            temporary.toPath(),
            state.toPath(),
            StandardCopyOption.REPLACE_EXISTING,
            StandardCopyOption.ATOMIC_MOVE,
        )
    }

    private fun publishVolume() {
        try {
            directory.mkdirs()
            val maximum = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
            // Format is current level, maximum and mute flag separated by spaces, e.g. "7 15 0".
            write(
                "volume.state",
                "${audio.getStreamVolume(AudioManager.STREAM_MUSIC)} $maximum " +
                    "${if (audio.isStreamMute(AudioManager.STREAM_MUSIC)) 1 else 0}\n",
            )
        } catch (exception: Exception) {
            Log.w(TAG, "Could not publish Android volume", exception)
        }
    }

    // Called by the poll, the settings observer and after every request; volume.state changes
    // whenever volume does, while state.json gets a new revision only when its content differs
    // from previous or force is set.
    fun publish(force: Boolean = false) {
        publishVolume()
        try {
            directory.mkdirs()
            val brightness = Settings.System.getInt(
                context.contentResolver,
                Settings.System.SCREEN_BRIGHTNESS,
                128,
            )
            // The backlight files take the raw setting, matching the 255 maximum declared by
            // prepareBacklight.
            write("backlight/taldevik/brightness", "$brightness\n")
            write("backlight/taldevik/actual_brightness", "$brightness\n")
            // Brightness as a fraction: raw 128 gives (128 - 1) / 254 = 0.5; values outside 1..255
            // are clamped first, so 0 reads as 0.0.
            val json = JSONObject()
                .put("brightness", (brightness.coerceIn(1, 255) - 1) / 254.0)
                .put("brightnessWritable", Settings.System.canWrite(context))
            if (SessionState.hdrCapable) json.put("", SessionState.hdr)
            val state = json.toString()
            if (force || state != previous) {
                val nextRevision = ++revision
                // The revision goes only into a copy, so previous compares the real state and a
                // new revision alone never counts as a change.
                val revisioned = JSONObject(state).put("revision", nextRevision).toString()
                write("state.json", revisioned)
                previous = state
            }
        } catch (exception: Exception) {
            Log.w(TAG, "Could not publish Android controls", exception)
        }
    }

    companion object {
        private const val TAG = "DeviceControls"
        private const val PERMISSION_CHANNEL = "brightness_permission"
        private const val PERMISSION_NOTIFICATION = 17474
        private const val VOLUME_CHANGED_ACTION = "android.media.VOLUME_CHANGED_ACTION"
        private const val STREAM_MUTE_CHANGED_ACTION = "android.media.STREAM_MUTE_CHANGED_ACTION"
        private val REQUESTS = setOf(
            "brightness.request",
            "volume.request",
            "mute.request",
            "hdr.request",
        )

        /**
         * Resolves the control directory relative to root; JvmStatic exposes it as a static method
         * to Java.
         */
        @JvmStatic
        fun directory(root: File): File = File(root, "etc/taldevik-device-controls")

        /**
         * Creates backlight/taldevik with attribute files named like a Linux sysfs backlight
         * device, seeded from the current brightness and overwriting existing values, and returns
         * the backlight directory.
         */
        @JvmStatic
        fun prepareBacklight(context: Context, root: File): File {
            val classDirectory = File(directory(root), "backlight")
            val device = File(classDirectory, "taldevik")
            device.mkdirs()
            val brightness = Settings.System.getInt(
                context.contentResolver,
                Settings.System.SCREEN_BRIGHTNESS,
                128,
            )
            mapOf(
                "type" to "raw",
                "max_brightness" to "255",
                "brightness" to brightness.toString(),
                "actual_brightness" to brightness.toString(),
                "bl_power" to "0",
                "scale" to "linear",
            ).forEach { (name, value) -> File(device, name).writeText("$value\n") }
            return classDirectory
        }
    }
}
