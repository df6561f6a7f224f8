package com.taldevik.launcher.sync

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import com.taldevik.launcher.FrontEndActivity
import com.taldevik.launcher.R

/**
 * Foreground service for syncthing in background run mode: it shows the sync status notification,
 * with pause and turn-off actions, and keeps running while no screen is open.
 */
class SyncthingService : Service() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_OFF -> {
                Syncthing.setEnabled(this, false)
                return START_NOT_STICKY
            }
            ACTION_PAUSE -> Syncthing.setPaused(this, !Syncthing.userPaused)
        }
        if (!SyncPrefs.enabled(this) || SyncPrefs.runMode(this) != "background") {
            stopSelf()
            return START_NOT_STICKY
        }
        val notification = notification()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(ID, notification)
        }

        // Refresh the notification whenever the sync state changes.
        val service = this
        Syncthing.onChange = {
            service.getSystemService(NotificationManager::class.java)?.notify(ID, service.notification())
        }
        // Evaluated once the hook is in place.
        Syncthing.evaluate()
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        Syncthing.onChange = null
        super.onDestroy()
    }

    private fun notification(): Notification {
        channel(this)
        val snapshot = Syncthing.snapshot
        val title = getString(when {
            Syncthing.phase == Syncthing.Phase.FAILED -> R.string.sync_status_failed
            Syncthing.phase != Syncthing.Phase.RUNNING -> R.string.sync_status_starting
            // The label follows what was asked, not only what has landed yet.
            Syncthing.pauseRequested && Syncthing.devicesPaused -> R.string.sync_status_paused
            Syncthing.pauseRequested -> R.string.sync_status_pausing
            Syncthing.devicesPaused -> R.string.sync_status_resuming
            snapshot?.needsAttention == true -> R.string.sync_status_attention
            snapshot?.syncing == true -> R.string.sync_status_syncing
            else -> R.string.sync_status_up_to_date
        })
        val body = snapshot?.let { shot ->
            getString(R.string.sync_summary,
                shot.folders.size,
                shot.devices.count { it.connected },
                shot.devices.size)
        }.orEmpty()

        val open = PendingIntent.getActivity(this, 0,
            Intent(this, FrontEndActivity::class.java)
                .putExtra("taldevik.nav", NAV)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        return Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_session)
            .setContentTitle(title)
            .setContentText(body)
            .setContentIntent(open)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            // Pause or resume straight from the shade.
            .addAction(Notification.Action.Builder(null,
                getString(if (Syncthing.userPaused) R.string.sync_resume else R.string.sync_pause),
                action(ACTION_PAUSE, 1)).build())
            // Turning off goes through Syncthing.setEnabled.
            .addAction(Notification.Action.Builder(null,
                getString(R.string.sync_turn_off), action(ACTION_OFF, 2)).build())
            .build()
    }

    private fun action(name: String, code: Int) = PendingIntent.getService(this, code,
        Intent(this, SyncthingService::class.java).setAction(name),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

    companion object {
        /** The setup section that owns this subsystem, and therefore what a tap opens. */
        const val NAV = "setup:sync"
        private const val CHANNEL = "syncthing"
        private const val ID = 9203
        private const val ACTION_PAUSE = "taldevik.sync.PAUSE"
        private const val ACTION_OFF = "taldevik.sync.OFF"

        // Whether a start has been requested and not yet stopped, so the service is started once.
        @Volatile private var running = false

        // Creates the notification channel on first use.
        private fun channel(context: Context) {
            val manager = context.getSystemService(NotificationManager::class.java) ?: return
            if (manager.getNotificationChannel(CHANNEL) == null) {
                manager.createNotificationChannel(
                    NotificationChannel(CHANNEL,
                        context.getString(R.string.sync_notification_channel),
                        NotificationManager.IMPORTANCE_LOW).apply { setShowBadge(false) })
            }
        }

        fun start(context: Context) {
            if (running) return
            // A start that throws never produced the service, so the flag is released again.
            running = true
            try {
                context.startForegroundService(Intent(context, SyncthingService::class.java))
            } catch (t: Throwable) {
                running = false
            }
        }

        fun stop(context: Context) {
            if (!running) return
            running = false
            context.stopService(Intent(context, SyncthingService::class.java))
        }
    }
}
