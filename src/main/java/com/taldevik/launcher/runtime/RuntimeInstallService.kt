/*
 * Keeps the app in the foreground while the runtime or a package installs, and shows the progress
 * in one notification. Callers set the companion's shared state (title, label, percent and the
 * count of holds) and launch the service. Each start puts it in the foreground and restarts a
 * one-second poll on the main thread. Each poll refreshes the notification from that state, until
 * no hold remains and the installer is idle, and then stops the service.
 */
package com.taldevik.launcher.runtime

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import com.taldevik.launcher.R

/**
 * A foreground service that keeps the app alive while the Linux runtime, or another package, is
 * installed in the background, and shows the progress as a notification. The install itself runs
 * elsewhere ([LinuxRuntimeInstaller]); the service stops once nothing holds it and the installer
 * is idle.
 */
class RuntimeInstallService : Service() {
    private val main = Handler(Looper.getMainLooper())

    /**
     * The stop check runs before the update, so once the service has stopped it posts no
     * notification and does not reschedule itself.
     */
    private val watch = object : Runnable {
        override fun run() {
            if (holds == 0 && !LinuxRuntimeInstaller.isBusy()) {
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
                return
            }
            update(this@RuntimeInstallService)
            main.postDelayed(this, POLL_MS)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        intent?.getStringExtra(EXTRA_TITLE)?.let { title = it }
        // A refused foreground start is only logged; the poll still runs and still stops the
        // service later.
        runCatching { startForeground(NOTIFICATION_ID, notification(this)) }
            .onFailure { Log.w(TAG, "could not go to the foreground: ${it.message}") }
        // Removing first keeps repeated starts from stacking several polling loops.
        main.removeCallbacks(watch)
        main.postDelayed(watch, POLL_MS)
        // If the system kills the service, it is not recreated.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        main.removeCallbacks(watch)
        super.onDestroy()
    }

    companion object {
        private const val TAG = "RuntimeInstallService"
        private const val CHANNEL_ID = "runtime-install"
        private const val NOTIFICATION_ID = 41
        private const val EXTRA_TITLE = "title"
        private const val POLL_MS = 1_000L

        /**
         * Written from install threads and read on the main thread; percent below zero means the
         * bar shows no known amount.
         */
        @Volatile private var title: String? = null
        @Volatile private var label: String? = null
        @Volatile private var percent = -1
        @Volatile private var holds = 0

        /** Shows the runtime install of [release] until the installer is done. */
        fun start(context: Context, release: LinuxRuntimeInstaller.Release) {
            label = release.version
            percent = -1
            launch(context, context.getString(R.string.load_runtime))
        }

        /** Keeps the service up for another package's install; the returned call lets it go. */
        fun holdForPackage(context: Context, title: String): () -> Unit {
            // Every call adds a hold, and the service stays up until every returned release has
            // run.
            synchronized(this) { holds++ }
            launch(context, title)
            // The flag makes the release idempotent: a second call does not lower the count again.
            var released = false
            return {
                synchronized(this) {
                    if (!released) {
                        released = true
                        holds--
                    }
                }
            }
        }

        /** The package install's current step and percent. */
        fun packageProgress(label: String, percent: Int) {
            this.label = label
            this.percent = percent
        }

        private fun launch(context: Context, title: String) {
            val app = context.applicationContext
            app.startForegroundService(Intent(app, RuntimeInstallService::class.java).putExtra(EXTRA_TITLE, title))
        }

        private fun update(context: Context) {
            context.getSystemService(NotificationManager::class.java)?.notify(NOTIFICATION_ID, notification(context))
        }

        private fun notification(context: Context): Notification {
            val manager = context.getSystemService(NotificationManager::class.java)
            manager?.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, context.getString(R.string.setup_runtime), NotificationManager.IMPORTANCE_LOW),
            )
            // The value is read once so the bar and its indeterminate flag agree. For example, -1
            // shows an indeterminate bar at 0, and 150 shows 100.
            val p = percent
            return Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_session)
                .setContentTitle(title ?: context.getString(R.string.load_runtime))
                .setContentText(label)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setProgress(100, p.coerceIn(0, 100), p < 0)
                .build()
        }
    }
}
