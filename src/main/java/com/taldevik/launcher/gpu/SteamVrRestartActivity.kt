/*
 * Restarts the SteamVR session from a background thread. It finds this package's default-named
 * process under the same uid but another pid, asks that process's agent content provider to stop
 * the session, and waits for the shutdown. It then kills the process and waits up to five seconds
 * for its /proc entry to disappear. Next it clears the headset crash block in steamvr.vrsettings
 * and relaunches SessionActivity in steam mode in a fresh task. Any exception on this path
 * replaces the screen with a failure message.
 */
package com.taldevik.launcher.gpu

import android.app.Activity
import android.app.ActivityManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.widget.TextView
import com.taldevik.launcher.R
import com.taldevik.launcher.SessionActivity
import com.taldevik.launcher.runtime.LinuxRuntime
import org.json.JSONObject
import java.io.File

/**
 * Closes the previous SteamVR session and starts a fresh one.
 */
class SteamVrRestartActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply {
            text = getString(R.string.steamvr_recovery_restarting)
            gravity = Gravity.CENTER
            textSize = 22f
        })
        // Recovery blocks on provider calls, sleeps and polling, so it runs off the main thread
        // while the restarting text stays on screen.
        Thread(::recover, "steamvr-process-recovery").start()
    }

    private fun recover() {
        try {
            val am = getSystemService(ACTIVITY_SERVICE) as ActivityManager
            // Excluding our own pid means this activity's process is never the target; if no match
            // exists, error() throws and control lands in the failure branch.
            val taldeVik = am.runningAppProcesses
                ?.firstOrNull {
                    it.processName == packageName &&
                            it.uid == android.os.Process.myUid() &&
                            it.pid != android.os.Process.myPid()
                } ?: error("TaldeVik process is unavailable")
            // Stop the session cooperatively before killing the process.
            val agent = Uri.parse("content://$packageName.agent")
            // The stop call's result is ignored; completion is judged only by polling the session
            // state below.
            contentResolver.call(agent, "stop", null, null)
            val shutdown = SteamVrRecoveryPolicy.awaitShutdown(
                sessionState = {
                    runCatching {
                        // Each poll returns the session object from the provider's state JSON; any
                        // failure, such as a provider that is already gone, yields null instead of
                        // aborting the wait.
                        contentResolver.call(agent, "state", null, null)
                            ?.getString("json")
                            ?.let { JSONObject(it) }
                            ?.optJSONObject("session")
                    }.getOrNull()
                },
                elapsedMs = android.os.SystemClock::elapsedRealtime,
                sleep = android.os.SystemClock::sleep,
            )
            // An incomplete shutdown only logs a warning; the process is killed either way.
            if (shutdown != SteamVrRecoveryPolicy.Shutdown.COMPLETE) {
                Log.w(TAG, "Restarting before the session finished stopping: $shutdown")
            }
            android.os.Process.killProcess(taldeVik.pid)
            // Polls every 50 ms until /proc/<pid> vanishes or the deadline passes, e.g. a kill at
            // elapsed 10000 ms gives a deadline of 15000 ms, about 100 polls at most.
            val deadline = android.os.SystemClock.elapsedRealtime() + 5_000
            while (File("/proc/${taldeVik.pid}").exists() &&
                android.os.SystemClock.elapsedRealtime() < deadline
            ) {
                android.os.SystemClock.sleep(50)
            }
            if (File("/proc/${taldeVik.pid}").exists()) {
                error("TaldeVik process did not exit")
            }

            // Clear the HMD crash block in the SteamVR settings before restarting.
            val settings = File(
                LinuxRuntime.rootDir(this),
                "root/.local/share/Steam/config/steamvr.vrsettings"
            )
            // A true result means a block was removed; a read failure is logged and the restart
            // proceeds with the file untouched.
            runCatching { SteamVrRecoverySettings.unblockHeadset(settings) }
                .onSuccess { if (it) Log.i(TAG, "Cleared the TaldeVik HMD crash block before restarting SteamVR") }
                .onFailure { Log.w(TAG, "Could not read the SteamVR settings; restarting with them unchanged", it) }

            runOnUiThread {
                // NEW_TASK with CLEAR_TASK starts the session in a fresh task, and
                // finishAndRemoveTask then drops this screen's own task.
                startActivity(Intent(this, SessionActivity::class.java)
                    .putExtra("mode", "steam")
                    .putExtra("steamVr", true)
                    .addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or
                                Intent.FLAG_ACTIVITY_CLEAR_TASK
                    ))
                finishAndRemoveTask()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Could not restart TaldeVik", e)
            // The failure text replaces the restarting text, and the activity stays open.
            runOnUiThread {
                setContentView(TextView(this).apply {
                    text = getString(R.string.steamvr_recovery_failed)
                    gravity = Gravity.CENTER
                    textSize = 22f
                })
            }
        }
    }

    private companion object {
        const val TAG = "SteamVrRecovery"
    }
}
