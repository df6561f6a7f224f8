/*
 * Runs as a self-rescheduling poll on the main handler, every two seconds, to track whether a
 * Steam client install or a game download is in progress. On each run it reads its inputs on the
 * main thread and may hand the heavier download check to the download-monitor executor. That
 * result is posted back to the shared `finish` step, which updates `downloadActive`, the
 * notification and the suspend policy. `downloadMonitorTask` acts as the ownership token, so only
 * the stored instance keeps rescheduling.
 */
package com.taldevik.launcher.session

import android.net.TrafficStats
import com.taldevik.launcher.runtime.LinuxRuntime
import java.io.File

internal class DownloadMonitorPoll(private val service: SessionService) : Runnable {
  override fun run() {
    // A poll that has been replaced or cancelled ends here without posting itself again.
    if (service.downloadMonitorTask != this) return
    val needed = service.downloadWatchWanted()
    if (!needed) {
      service.downloadMonitorTask = null
      service.updateDownloadMonitoring()
      service.updateSuspendPolicy()
      return
    }
    val root = LinuxRuntime.rootDir(service)
    val was = service.downloadActive
    val clientWas = service.clientInstallActive
    // Install tracking only applies before the first frame. Once `clientInstallActive` is set, it
    // stays true without rechecking the pending marker until `firstFrameSeen`.
    val clientInstalling = !SessionState.firstFrameSeen &&
        (service.clientInstallActive ||
            SteamDownloadMonitor.clientInstallPending(root))
    service.clientInstallActive = clientInstalling
    // Inputs are read on the main thread so the background poll works on one consistent snapshot.
    val uidRx = TrafficStats.getUidRxBytes(android.os.Process.myUid())
    val clientArch = SessionState.steamClientArch
    val mounts = service.steamLibraryMounts
    // Applies a poll result on the main thread and schedules the next poll.
    val finish = { busy: Boolean ->
        if (service.downloadMonitorTask == this@DownloadMonitorPoll) {
            // The task identity is checked again because the task may have been replaced while the
            // background poll ran.
            service.downloadActive = service.clientInstallActive || busy
            if (clientWas != service.clientInstallActive)
                SessionEvents.record(
                    "steam.client_download",
                    mapOf("active" to service.clientInstallActive),
                )
            if (was != service.downloadActive) service.refreshNotification()
            service.updateSuspendPolicy()
            service.mainHandler.postDelayed(
                this@DownloadMonitorPoll,
                2_000,
            )
        }
    }
    // During a client install the download poll is skipped, since the install alone already marks
    // downloads active.
    if (!service.clientInstallActive && service.steamDownloadsInBackground) {
      service.runOnDownloadMonitor {
        // If the poll throws, the result counts as not busy.
        val busy = runCatching {
            service.steamDownloadMonitor.poll(
                root,
                rxBytes = uidRx,
                clientArch = clientArch,
                libraryMounts = mounts,
            )
        }.getOrDefault(false)
        service.mainHandler.post { finish(busy) }
      }
      return
    }
    finish(false)
  }
}
