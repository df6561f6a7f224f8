package com.taldevik.launcher.agent

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.os.SystemClock

import com.taldevik.launcher.FrontEndActivity
import com.taldevik.launcher.R

/**
 * Foreground service that keeps the process up while the agent works, runs setup or builds in the
 * lab, with an ongoing notification showing progress and a Stop action.
 */
class AgentHostService : Service() {

  override fun onStartCommand(
    intent:  Intent?,
    flags:   Int,
    startId: Int,
  ): Int {
    // The Stop action of our own notification.
    if (intent?.action == ACTION_STOP) {
      // The lab build is cancelled before the service goes away.
      if (AgentHost.lab?.running == true) AgentHost.cancelLabBuild(this)
      AgentHost.stop(this)
      return START_NOT_STICKY
    }
    // Each delivered start answers one pending startForegroundService. The count never goes below
    // zero.
    synchronized(AgentHostService) {
      awaiting = (awaiting - 1).coerceAtLeast(0)
      // Every startForegroundService has to be answered with startForeground, even when the service
      // was stopped in the meantime; it goes away right after once nothing else is pending.
      startForeground(NOTIFICATION_ID, build(this))
      if (!started && awaiting == 0) stopSelf()
    }
    return START_NOT_STICKY
  }

  override fun onBind(intent: Intent?): IBinder? = null

  companion object {
    private const val NOTIFICATION_ID = 4107
    private const val CHANNEL_ID = "agent"
    private const val ACTION_STOP = "com.taldevik.launcher.agent.STOP"

    /**
     * Volatile because start and stop may be called off the main thread.
     */
    @Volatile private var started = false

    /** Starts requested with startForegroundService whose onStartCommand hasn't run yet. */
    private var awaiting = 0

    /** Setup installs in progress; the service stays up while any runs. */
    private var setupSteps = 0

    /** Set between [waitForBackground] and [backgroundDone]; the service stays up meanwhile. */
    @Volatile private var waiting = false

    fun start(context: Context): Throwable? {
      if (started) {
        update(context)
        return null
      }
      // Cleared so the first update after a start always posts.
      lastText = null
      // Starting a foreground service can throw; the failure goes back to the caller.
      synchronized(this) {
        val started = runCatching { context.startForegroundService(Intent(context, AgentHostService::class.java)) }
        if (started.isSuccess) {
          // Qualified because the local `started` shadows this property.
          AgentHostService.started = true
          awaiting++
        }
        return started.exceptionOrNull()
      }
    }

    fun stop(context: Context) {
      // A stop is ignored while a setup install or a background wait holds the service. setupEnded
      // and backgroundDone call stop again once those end.
      if (setupSteps > 0 || waiting) return
      synchronized(this) {
        started = false
        // With a start still pending, onStartCommand calls startForeground first and stops the
        // service itself.
        if (awaiting == 0) context.stopService(Intent(context, AgentHostService::class.java))
      }
    }

    /** Keeps the service up until [backgroundDone]. */
    fun waitForBackground(context: Context): Throwable? {
      waiting = true
      // Already running: only the notification is refreshed.
      return if (started) {
        update(context)
        null
      } else start(context)
    }

    fun backgroundDone(context: Context) {
      // A second call without a wait in between does nothing.
      if (!waiting) return
      waiting = false
      // While a turn is WORKING, the service is left running.
      if (AgentHost.state != AgentHost.State.WORKING) stop(context)
    }

    /** A setup install keeps the service up the same way a turn does. */
    fun setupStarted(context: Context) {
      setupSteps++
      start(context)
    }

    fun setupEnded(context: Context) {
      // Clamped so an extra setupEnded can't make the count negative.
      setupSteps = (setupSteps - 1).coerceAtLeast(0)
      if (AgentHost.state != AgentHost.State.WORKING) stop(context)
    }

    /** The last text posted; [update] skips the post when it hasn't changed. */
    private var lastText: String? = null

    fun update(context: Context) {
      // Nothing is posted once stopped, so a stopped service's notification isn't brought back.
      if (!started) return
      val text = describe(context)
      if (text == lastText) return
      lastText = text
      context.getSystemService(NotificationManager::class.java)?.notify(NOTIFICATION_ID, build(context))
    }

    private fun describe(context: Context): String {
      AgentHost.lab?.takeIf(LabProgress::running)?.let {
        // permille / 10 is a whole percent, for example 537 becomes 53.
        return context.getString(R.string.agent_lab_progress, it.permille / 10, minutes(it.etaSeconds.coerceAtLeast(0).toLong()))
      }
      // While GitHub sign-in waits on the user, show the device code.
      val prompt = AgentSetup.detail[AgentSetup.Step.GITHUB]
        ?.takeIf {
          AgentSetup.status[AgentSetup.Step.GITHUB] == AgentSetup.Status.WORKING &&
            it.startsWith("GitHub device code:")
        }
      if (prompt != null) return prompt
      if (AgentHost.state != AgentHost.State.WORKING)
        // The "waiting" text shows only when no setup install runs at the same time.
        return context.getString(if (waiting && setupSteps == 0) R.string.agent_waiting_background else R.string.agent_setting_up)
      val running = AgentHost.running()
      // elapsedRealtime is in milliseconds. For example, 125000 ms becomes "2m 5s".
      val elapsed = minutes((SystemClock.elapsedRealtime() - AgentHost.turnStarted) / 1000)
      val body    = running?.let {
        "${it.tool} · ${it.detail}".take(120) + " · $elapsed"
      } ?: context.getString(R.string.agent_thinking_for, elapsed)
      return body
    }

    /** Formats [seconds] as `Ns`, or `Mm Ns` from a minute on. */
    private fun minutes(seconds: Long): String =
      if (seconds < 60) "${seconds.coerceAtLeast(0L)}s"
      else "${seconds / 60}m ${seconds % 60}s"

    private fun build(context: Context): Notification {
      val manager = context.getSystemService(NotificationManager::class.java)
      if (manager != null) {
        // Recreating an existing channel with the same id does nothing, so this runs on every
        // build.
        manager.createNotificationChannel(
          NotificationChannel(CHANNEL_ID, context.getString(R.string.agent_channel_name), NotificationManager.IMPORTANCE_LOW).apply {
            setShowBadge(false)
          }
        )
      }
      // Request codes 0 and 1 keep the open and stop PendingIntents distinct.
      val open = PendingIntent.getActivity(
        context, 0,
        Intent(context, FrontEndActivity::class.java)
          .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
          .putExtra("taldevik.nav", "agent"),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
      )
      val quit = PendingIntent.getService(
        context, 1,
        Intent(context, AgentHostService::class.java).setAction(ACTION_STOP),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
      )
      val lab  = AgentHost.lab?.takeIf(LabProgress::running)
      val note = Notification.Builder(context, CHANNEL_ID)
        .setSmallIcon(R.drawable.ic_stat_session)
        .setContentTitle(
          context.getString(
            when {
              lab?.prepare == true -> R.string.agent_lab_preparing
              lab != null          -> R.string.agent_lab_building
              else                 -> R.string.agent_working
            },
          ),
        )
        .setContentText(describe(context))
        .setContentIntent(open)
        .addAction(Notification.Action.Builder(null, context.getString(R.string.agent_stop), quit).build())
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setShowWhen(false)
      if (lab != null)
        // The maximum of 1000 matches permille. The bar is indeterminate unless the stage is
        // "building".
        note.setProgress(1000, lab.permille, lab.stage != "building")
      return note.setCategory(Notification.CATEGORY_PROGRESS).build()
    }
  }
}
