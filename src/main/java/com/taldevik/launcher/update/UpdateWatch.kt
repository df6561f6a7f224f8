package com.taldevik.launcher.update

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import com.taldevik.launcher.FrontEndActivity
import com.taldevik.launcher.R

/**
 * Opt-in background watcher for the test channel. A JobScheduler periodic job (scheduled only
 * while the user follows test builds, cancelled otherwise) refreshes the update catalog and posts
 * a notification when a test release other than the one last announced becomes installable.
 * Passive: it never installs anything.
 */
class UpdateWatch : JobService() {

    override fun onStartJob(params: JobParameters): Boolean {
        // One check per wake, run off the main thread.
        Thread({
            // runCatching makes a failed refresh or check still reach jobFinished; no reschedule
            // is asked because the periodic job fires again next interval.
            runCatching { check(applicationContext) }
            jobFinished(params, /*wantsReschedule*/ false)
        }, "update-watch").start()
        // True tells JobScheduler the work continues on the thread until jobFinished.
        return true
    }

    /**
     * Asks for a retry when the system stops the job; the thread itself is not interrupted.
     */
    override fun onStopJob(params: JobParameters): Boolean = true

    companion object {
        private const val JOB_ID = 41230
        private const val NOTIFICATION_ID = 41231
        private const val CHANNEL_ID = "test-builds"
        private const val PREFS = "app_updates"
        private const val KEY_SEEN = "watch_seen"
        // One hour between checks.
        private const val INTERVAL_MS = 60L * 60L * 1000L

        /**
         * Align the watcher with the follow: test channel schedules the periodic job, every
         * other state cancels it. Idempotent. [current] is the installed release when the
         * caller has one: it seeds the announced marker with the installed snapshot so a fresh
         * schedule never announces the build you already run.
         */
        fun sync(context: Context, follow: AppUpdates.Follow, current: AppUpdates.Release? = null) {
            val scheduler = context.getSystemService(JobScheduler::class.java) ?: return
            if (follow.channel != AppUpdates.Channel.TEST) {
                scheduler.cancel(JOB_ID)
                return
            }
            if (current != null) seen(context, current)
            // Scheduling the same ID again would replace the pending job and restart its interval,
            // so an existing one is left alone.
            if (scheduler.getPendingJob(JOB_ID) != null) return
            val job = JobInfo.Builder(JOB_ID, ComponentName(context, UpdateWatch::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(INTERVAL_MS)
                .build()
            // A rejected schedule is dropped; a later sync retries because no job is pending.
            runCatching { scheduler.schedule(job) }
        }

        /** Record a release as announced, so it never notifies again. */
        fun seen(context: Context, release: AppUpdates.Release) {
            prefs(context).edit().putString(KEY_SEEN, key(release)).apply()
        }

        /**
         * A release with no APK yields an empty last segment, so gaining an APK later changes the
         * key.
         */
        private fun key(r: AppUpdates.Release) =
            "${r.pr}:${r.commit}:${r.versionCode}:${r.apk?.sha256 ?: ""}"

        /** One watch pass; also the body of the periodic job. */
        internal fun check(context: Context) {
            val manifest = AppUpdates.refresh(context)
            val follow = AppUpdates.follow(context, manifest)
            if (follow.channel != AppUpdates.Channel.TEST) return
            val release = AppUpdates.release(manifest, follow) ?: return
            val p = prefs(context)
            // Dedupe by full key, not PR alone: a new commit, version code or APK hash on the same
            // PR counts as a new release and notifies again.
            if (p.getString(KEY_SEEN, null) == key(release)) return

            val installed = AppUpdates.installed()
            val offer = AppUpdates.offer(manifest, follow, installed)
            val installable = installed.updatable &&
                AppUpdates.installBlock(release, installed) == null &&
                (offer == AppUpdates.Offer.UPDATE || offer == AppUpdates.Offer.SWITCH)
            if (!installable) return
            // Require a live notification path before marking seen: announcing into a disabled
            // channel would consume the release without the user ever hearing about it.
            if (post(context, release)) seen(context, release)
        }

        private fun post(context: Context, release: AppUpdates.Release): Boolean {
            val nm = context.getSystemService(NotificationManager::class.java) ?: return false
            // Recreating an existing channel ID is harmless and ensures it exists before its
            // importance is read.
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, context.getString(R.string.upd_watch_channel),
                    NotificationManager.IMPORTANCE_DEFAULT),
            )
            // Both the app-wide switch and this channel's importance must allow posting.
            val enabled = nm.areNotificationsEnabled() && nm.getNotificationChannel(CHANNEL_ID)
                ?.importance != NotificationManager.IMPORTANCE_NONE
            if (!enabled) return false
            // Open the app straight onto the updates pane.
            val tap = PendingIntent.getActivity(context, NOTIFICATION_ID,
                Intent(context, FrontEndActivity::class.java)
                    .putExtra("taldevik.nav", "updates")
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            // A blank title falls back to the first seven characters of the commit.
            val title = release.title.ifBlank { release.commit.take(7) }
            val text = context.getString(R.string.upd_watch_text, title)
            val n = Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_session)
                .setContentTitle(context.getString(R.string.upd_watch_title, release.pr))
                .setContentText(text)
                .setStyle(Notification.BigTextStyle().bigText(text))
                .setContentIntent(tap)
                .setAutoCancel(true)
                .build()
            // A failed notify returns false, so the release stays unseen and the next pass tries
            // again.
            return runCatching { nm.notify(NOTIFICATION_ID, n) }.isSuccess
        }

        private fun prefs(context: Context): SharedPreferences =
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }
}
