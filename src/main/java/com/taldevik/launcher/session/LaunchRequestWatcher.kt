/*
 * Watches a session directory for files that are finished being written or moved in, and
 * dispatches on the file name. `steam-native-ready` and `steam-sleep` carry sleep tokens,
 * `desktop-import-*.request` carries staged import data, and `steam-launch` requests a relaunch.
 * Each handled file is read and then deleted, so a request is consumed once. State changes are
 * posted to the main thread and dropped unless `gen` still matches `sessionGen` and a session is
 * running, so events from an earlier session are ignored.
 */
package com.taldevik.launcher.session

import android.content.Intent
import android.os.FileObserver
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.taldevik.launcher.SessionActivity
import java.io.File

internal class LaunchRequestWatcher(
  private val dir: File,
  private val service: SessionService,
  private val gen: Int,
  path: String,
) : FileObserver(path, FileObserver.CLOSE_WRITE or FileObserver.MOVED_TO) {
  override fun onEvent(event: Int, path: String?) {
    if (path == "steam-native-ready") {
      val token =
        runCatching { File(dir, path).readText().trim() }.getOrNull()
          ?: return
      File(dir, path).delete()
      service.mainHandler.post {
        // Only the token this service issued is accepted. On a match the pending timeout is
        // cancelled so it cannot fire after readiness.
        if (gen != service.sessionGen || !SessionState.running || token != service.nativeSleepToken) return@post
        service.nativeSleepReady = true
        service.nativeSleepTimeout?.let(service.mainHandler::removeCallbacks)
        service.nativeSleepTimeout = null
        service.writeSteamSleepState(token, "paused")
        SessionEvents.record("steam.native_sleep_prepared")
        service.updateSuspendPolicy()
      }
      return
    }
    if (path == "steam-sleep") {
      val token =
        runCatching { File(dir, path).readText().trim() }.getOrNull()
          ?: return
      File(dir, path).delete()
      // Only 32 lowercase hex characters are accepted. The file is deleted even when the token is
      // rejected.
      if (!token.matches(Regex("[a-f0-9]{32}"))) return
      service.mainHandler.post {
        if (gen != service.sessionGen || !SessionState.running) return@post
        service.steamSleepToken = token
        service.writeSteamSleepState(token, "paused")
        service.suspendAttemptFailed = false
        Log.i("SessionService", "Steam requested session sleep")
        service.updateSuspendPolicy()
      }
      return
    }
    if (path?.startsWith("desktop-import-") == true &&
      path.endsWith(".request")
    ) {
      val staged =
        runCatching { File(dir, path).readText() }.getOrNull() ?: return
      File(dir, path).delete()
      // The import runs directly on the observer's callback thread, not through the main handler.
      service.importForDesktop(dir, staged)
      return
    }
    if (path != "steam-launch") return
    val req =
      try {
        File(dir, path).readText()
      } catch (_: Exception) {
        return
      }
    File(dir, path).delete()
    var mode = "steam"
    var ui = "desktop"
    var url = ""
    // Lines are read as `key=value` and a later line overwrites an earlier one, while unknown keys
    // are ignored. For example, `ui=bigpicture` plus `session=desktop` gives mode `lxqt` and ui
    // `bigpicture`. With an empty url, no `steamUrl` extra is added.
    req.lineSequence().forEach {
      when {
        it.startsWith("ui=") -> ui = it.removePrefix("ui=").trim()
        it.startsWith("url=") -> url = it.removePrefix("url=").trim()
        it.startsWith("session=") &&
          it.removePrefix("session=").trim() == "desktop" -> mode = "lxqt"
      }
    }
    Log.i(
      "SessionService",
      "launch request from the session: " +
        "${if (mode == "lxqt") "the desktop with " else ""}" +
        "Steam $ui${if (url.isNotEmpty()) " $url" else ""}",
    )
    val relaunch =
      Intent(service, SessionActivity::class.java)
        .putExtra("mode", mode)
        .putExtra("steamUi", ui)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    if (url.isNotEmpty()) relaunch.putExtra("steamUrl", url)
    // The relaunch intent is queued before `stopSession(relaunching = true)` so it is already
    // waiting when the session stops.
    Handler(Looper.getMainLooper()).post {
      if (gen != service.sessionGen || !SessionState.running) return@post
      SessionState.queueRelaunch(relaunch)
      service.stopSession(0, relaunching = true)
    }
  }
}
