/*
 * Watches the session's request directory and handles each file that is finished writing or moved
 * in there, dispatching by file name alone. Most handlers read the file, delete it, and then act
 * on the text. Steam sleep messages update the service's sleep fields and suspend policy on its
 * main handler. A steam-launch request becomes a SessionActivity intent that is stored for
 * relaunch before the session is stopped. Every posted step first checks that the captured
 * generation is still current and the session is running, so requests from an earlier session
 * change nothing.
 */
package com.taldevik.launcher.session

import android.content.Intent
import android.os.FileObserver
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.taldevik.launcher.SessionActivity
import com.taldevik.launcher.runtime.BattleNet
import java.io.File

internal class WatchLaunchRequestsWatcher(
    private val dir: File, private val s: SessionService, private val gen: Int, path: String,
) : FileObserver(path, CLOSE_WRITE or MOVED_TO) {
    override fun onEvent(ev: Int, path: String?) {
        if (path == "steam-native-ready") {
            File(dir, path).let { req ->
                val token = runCatching { req.readText().trim() }.getOrNull() ?: return
                req.delete()
                s.mainHandler.post {
                    // The token must also equal the pending nativeSleepToken, so a readiness file
                    // left from an earlier sleep request is ignored.
                    if (gen != s.sessionGen || !SessionState.running || token != s.nativeSleepToken) return@post
                    s.nativeSleepReady = true
                    // Readiness arrived, so the pending timeout is cancelled and cleared.
                    s.nativeSleepTimeout?.let(s.mainHandler::removeCallbacks)
                    s.nativeSleepTimeout = null
                    s.writeSteamSleepState(token, "paused")
                    SessionEvents.record("steam.native_sleep_prepared")
                    s.updateSuspendPolicy()
                }
            }
            return
        }
        if (path == "steam-sleep") {
            File(dir, path).let { req ->
                val token = runCatching { req.readText().trim() }.getOrNull() ?: return
                req.delete()
                // Only exactly 32 lowercase hex characters are accepted; any other content is
                // dropped after the file is already deleted.
                if (!token.matches(Regex("[a-f0-9]{32}"))) return
                s.mainHandler.post {
                    if (gen != s.sessionGen || !SessionState.running) return@post
                    s.steamSleepToken = token
                    s.writeSteamSleepState(token, "paused")
                    s.suspendAttemptFailed = false
                    Log.i("SessionService", "Steam requested session sleep")
                    s.updateSuspendPolicy()
                }
            }
            return
        }
        if (path == "battlenet-fex.request") {
            File(dir, path).delete()
            BattleNet.answerFexRequest(s, dir)
            return
        }
        // The whole file text is passed unchanged as the import spec.
        if (path != null && path.startsWith("desktop-import-") && path.endsWith(".request")) {
            File(dir, path).let { req ->
                val spec = runCatching { req.readText() }.getOrNull() ?: return
                req.delete(); s.importForDesktop(dir, spec)
            }
            return
        }
        if (path != "steam-launch") return
        File(dir, path).let { req ->
            val text = try { req.readText() } catch (e: Exception) { return }
            req.delete()
            // Defaults apply when a key is absent, and a repeated key keeps its last value; only
            // session=desktop switches the mode to lxqt.
            var ui = "desktop"; var mode = "steam"; var url = ""
            for (line in text.lineSequence()) when {
                line.startsWith("ui=") -> ui = line.removePrefix("ui=").trim()
                line.startsWith("url=") -> url = line.removePrefix("url=").trim()
                line.startsWith("session=") && line.removePrefix("session=").trim() == "desktop" -> mode = "lxqt"
            }
            // For example, ui=big, url=abc and session=desktop log "the desktop with Steam big
            // abc".
            val where = if (mode == "lxqt") "the desktop with " else ""; val deep = if (url.isNotEmpty()) " $url" else ""
            Log.i("SessionService", "launch request from the session: ${where}Steam $ui$deep")
            val act = Intent(s, SessionActivity::class.java).putExtra("mode", mode)
                .putExtra("steamUi", ui).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            if (url.isNotEmpty()) act.putExtra("steamUrl", url)
            Handler(Looper.getMainLooper()).post {
                if (gen != s.sessionGen || !SessionState.running) return@post
                // The intent is stored first so that it is already set when stopSession(0) runs.
                SessionState.relaunch = act
                s.stopSession(0)
            }
        }
    }
}
