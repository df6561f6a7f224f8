/*
 * Keeps the Updates page's state and answers its actions, with all network and file work off the
 * main thread. Reads and writes of state run on the main thread, so worker threads hand their
 * results back through the main-looper handler. check reads the catalog and passes it to show,
 * which works out the followed line and the offer and re-syncs UpdateWatch; follow reuses show
 * with the manifest already held. install downloads the package to the cache, then handOver
 * streams it into a PackageInstaller session whose commit reports back to FrontEndActivity.
 */
package com.taldevik.launcher

import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldevik.launcher.core.Downloader
import com.taldevik.launcher.ui.RunningBuild
import com.taldevik.launcher.ui.UpdatesActions
import com.taldevik.launcher.ui.UpdatesState
import com.taldevik.launcher.update.AppUpdates
import com.taldevik.launcher.update.UpdateWatch
import java.io.File

/**
 * The Updates page's state and actions on [AppUpdates]: the catalog read again, the followed line
 * kept (and [UpdateWatch] told), a newer build downloaded and handed to the package installer.
 */
internal class FrontEndUpdates(private val activity: FrontEndActivity) {
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Before any catalog is read, the followed line is worked out against an empty manifest.
     */
    var state by mutableStateOf(UpdatesState(follow = AppUpdates.follow(activity, AppUpdates.Manifest(emptyList()))))
        private set

    init { RunningBuild.channel = state.follow.channel }

    val actions = UpdatesActions(
        onCheck = ::check,
        onFollow = ::follow,
        onInstall = ::install,
        onAllowInstalls = {
            state = state.copy(needsPermission = false)
            activity.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}")))
        },
        onDismissPermission = { state = state.copy(needsPermission = false) },
        onSeen = { UpdateWatch.seen(activity, it) },
    )

    /** Reads the catalog again (the last copy when it can't be had) and what the followed line offers. */
    fun check() {
        // A tap while a check is running is ignored, so two checks never overlap.
        if (state.checking) return
        state = state.copy(checking = true)
        Thread {
            val manifest = AppUpdates.refresh(activity)
            handler.post {
                // A refresh with no releases counts as a failure; the last manifest stays on
                // screen and is only flagged as failed.
                val failed = manifest.releases.isEmpty()
                show(if (failed) state.manifest else manifest, failed)
            }
        }.start()
    }

    /**
     * When failed is left out, as follow does, the earlier check's failure flag carries over
     * unchanged.
     */
    private fun show(manifest: AppUpdates.Manifest?, failed: Boolean = state.checkFailed) {
        val installed = AppUpdates.installed()
        val follow = AppUpdates.follow(activity, manifest ?: AppUpdates.Manifest(emptyList()))
        // RunningBuild is kept on the same channel as the page after every catalog read or change
        // of line.
        RunningBuild.channel = follow.channel
        state = state.copy(
            manifest = manifest,
            follow = follow,
            offer = manifest?.let { AppUpdates.offer(it, follow, installed) } ?: AppUpdates.Offer.NONE,
            checking = false,
            checkFailed = failed,
        )
        // The installed build, when the catalog lists it, is what the watch has already announced.
        UpdateWatch.sync(activity, follow, manifest?.releases?.firstOrNull { it.commit.isNotEmpty() && it.commit == installed.commit })
    }

    private fun follow(follow: AppUpdates.Follow) {
        AppUpdates.setFollow(activity, follow)
        show(state.manifest)
    }

    /** Downloads [release]'s package and hands it to the package installer, which asks the user. */
    private fun install(release: AppUpdates.Release) {
        val apk = release.apk ?: return
        // Without install permission nothing is downloaded; needsPermission stays set until
        // onAllowInstalls or onDismissPermission clears it.
        if (!activity.packageManager.canRequestPackageInstalls()) {
            state = state.copy(needsPermission = true)
            return
        }
        // An installPercent of 0 marks a download starting; -1, set when the worker ends, marks
        // none running.
        state = state.copy(installPercent = 0, installError = null)
        Thread {
            val file = File(activity.cacheDir, "updates/${release.versionCode}.apk")
            // An empty checksum is passed as null rather than as a value to compare against.
            val sha = apk.sha256.takeIf { it.isNotEmpty() }
            // The progress fraction becomes a whole percent, clamped to 0..100; for example 0.437
            // shows as 43.
            val error = if (!Downloader.downloadFile(apk.url, file, true, sha, null) { f ->
                    handler.post { state = state.copy(installPercent = (f * 100).toInt().coerceIn(0, 100)) }
                }) {
                Downloader.lastFailure() ?: activity.getString(R.string.upd_failed)
            } else {
                // A failure in handOver is shown by its message, or by the exception's class name
                // when it has none.
                runCatching { handOver(file) }.exceptionOrNull()?.let { it.message ?: it.javaClass.simpleName }
            }
            // By this point the package bytes have already been copied into the installer session,
            // so the cached file is no longer needed.
            file.delete()
            handler.post { state = state.copy(installPercent = -1, installError = error) }
        }.start()
    }

    private fun handOver(apk: File) {
        val installer = activity.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setAppPackageName(activity.packageName)
        val id = installer.createSession(params)
        installer.openSession(id).use { session ->
            try {
                session.openWrite("base.apk", 0, apk.length()).use { out ->
                    apk.inputStream().use { it.copyTo(out) }
                    session.fsync(out)
                }
            } catch (e: Exception) {
                // A failed write abandons the session before the exception is rethrown to install.
                session.abandon()
                throw e
            }
            // The installer's answer comes back to the front end, which shows its confirmation.
            val status = PendingIntent.getActivity(
                activity, id, Intent(activity, FrontEndActivity::class.java).putExtra("taldevik.nav", "updates"),
                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            // The session id doubles as the PendingIntent request code, so each session gets its
            // own status intent.
            session.commit(status.intentSender)
        }
    }

    /**
     * A missing status extra reads as 1, which is not STATUS_PENDING_USER_ACTION, so it yields
     * null.
     */
    companion object {
        /** The installer's confirmation that an intent from [handOver]'s session carries, or null. */
        fun confirmation(intent: Intent): Intent? =
            if (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, 1) != PackageInstaller.STATUS_PENDING_USER_ACTION) null
            else @Suppress("DEPRECATION") intent.getParcelableExtra(Intent.EXTRA_INTENT)
    }
}
