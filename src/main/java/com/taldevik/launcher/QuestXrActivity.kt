/*
 * Runs the headset activity that drives the session's compositor in XR mode and keeps SteamVR
 * running while it is shown. onXrActive configures the compositor, waits for a frame surface, then
 * starts a background thread that launches SteamVR under a shared lock and checks its status once
 * a second. That thread finishes the activity when the captured session ends or SteamVR is judged
 * stopped. onXrFrame and onXrStatus pass vsync times in and status ordinals out.
 */
package com.taldevik.launcher

import android.app.NativeActivity
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.widget.Toast

import com.taldevik.launcher.gpu.SteamVr
import com.taldevik.launcher.session.SessionService
import com.taldevik.launcher.session.SessionState
import com.taldevik.launcher.wayland.CompositorHost
import com.taldevik.launcher.wayland.WaylandCompositor

class QuestXrActivity : NativeActivity() {

    companion object {
        /**
         * Serializes SteamVR start and stop across every instance of this activity.
         */
        private val steamVrLock = Any()
        /**
         * Set to the instance whose thread issued the last start, so an older thread's cleanup
         * cannot stop SteamVR that a newer instance now owns.
         */
        private var steamVrOwner: QuestXrActivity? = null
    }

    /**
     * Written by the UI thread and the watcher thread; once true, the watcher loop exits and no
     * further leave is requested.
     */
    @Volatile private var closing = false
    @Volatile private var steamVrStatus = SteamVr.Status.UNAVAILABLE

    /**
     * A restarted session gets a different id, so sessionAlive treats it as ended for this
     * activity.
     */
    private var sessionId: String? = null
    private var steamVrStarted = false

    override fun onCreate(savedInstanceState: Bundle?) {
        sessionId = SessionState.sessionId
        SessionService.setXrActivityVisible(this, true)
        super.onCreate(savedInstanceState)
    }

    fun onXrActive(active: Boolean) {
        if (active) {
            check(CompositorHost.isStarted()) { "TaldeVik compositor is not running" }
            SessionService.resume(this)
            WaylandCompositor.nativeSetCardboard(
                false, 1, 0.064f, 3.0f, 4.0f, 0f, 0f, 90.0f, 0f, 0f, false, 0f,
            )
            WaylandCompositor.nativeSetFrameGenArmed(false, 0, 0)
            WaylandCompositor.nativeSetZeroCopy(false)
            CompositorHost.attachXr()
            WaylandCompositor.nativeVsync(System.nanoTime())
            // On timeout this throws, so visibility is never set to active and SteamVR is never
            // started.
            if (!WaylandCompositor.nativeWaitSurface(3000)) {
                error("XR frame GPU handshake timed out")
            }
        }
        SessionService.setXrActivityVisible(this, active)
        if (active) startSteamVr()
    }

    private fun startSteamVr() {
        // Repeated active callbacks start at most one watcher thread per instance.
        if (steamVrStarted) return
        steamVrStarted = true
        val activity = this
        Thread({
            var owned = false
            try {
                owned = synchronized(steamVrLock) {
                    if (closing || !sessionAlive()) return@synchronized false
                    steamVrOwner = activity
                    // The owner is recorded before the start call, so the finally block still
                    // sends a stop even if this returns false.
                    SteamVr.run(activity, "start")
                }
                if (!owned) {
                    if (!closing) {
                        // A failure with the session already gone is expected, so no failure toast
                        // is shown.
                        leaveXr("SteamVR start failed", failed = sessionAlive())
                    }
                    return@Thread
                }
                // SteamVR gets 30 s to come up; afterwards XR is left once it has not been seen
                // running for 5 s. Paused time does not count, and a resume gives 15 s of grace.
                val watch = QuestSteamVrWatch(SystemClock.elapsedRealtime())
                while (!closing) {
                    if (!sessionAlive()) {
                        leaveXr("Steam session ended", failed = false)
                        break
                    }
                    val status = SteamVr.status(activity)
                    steamVrStatus = status
                    if (watch.stopped(SystemClock.elapsedRealtime(), status, SessionState.suspended)) {
                        leaveXr("SteamVR stopped or did not finish starting", failed = true)
                        break
                    }
                    Thread.sleep(1_000)
                }
            } finally {
                // Runs on every exit of the thread, including exceptions and interrupts.
                synchronized(steamVrLock) {
                    if (steamVrOwner === activity) {
                        // With the session gone, ownership is only cleared and no stop is sent.
                        if (sessionAlive()) SteamVr.run(activity, "stop")
                        steamVrOwner = null
                    }
                }
            }
        }, "quest-steamvr-start").start()
    }

    private fun sessionAlive(): Boolean {
        val expected = sessionId
        return SessionState.running && !SessionState.stopRequested && expected != null &&
            SessionState.sessionId == expected
    }

    private fun leaveXr(reason: String, failed: Boolean) {
        Log.w("TaldeVikXR", reason)
        // Set before finish is posted, so the watcher stops at its next check rather than leaving
        // twice.
        closing = true
        runOnUiThread {
            if (failed) {
                Toast.makeText(this, R.string.cardboard_steamvr_failed, Toast.LENGTH_LONG).show()
            }
            finish()
        }
    }

    fun onXrFrame(frameTimeNanos: Long) {
        WaylandCompositor.nativeVsync(frameTimeNanos)
    }

    /**
     * The native side receives the enum position, so reordering SteamVr.Status changes the values
     * it sees.
     */
    fun onXrStatus(): Int = steamVrStatus.ordinal

    override fun onDestroy() {
        closing = true
        SessionService.setXrActivityVisible(this, false)
        super.onDestroy()
    }

    override fun onStop() {
        // Unlike onDestroy, this does not set closing, so the watcher keeps polling while the
        // activity is stopped.
        SessionService.setXrActivityVisible(this, false)
        super.onStop()
    }
}
