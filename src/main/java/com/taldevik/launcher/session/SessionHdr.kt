package com.taldevik.launcher.session

import android.content.Context

import com.taldevik.launcher.agent.AgentGuest
import com.taldevik.launcher.wayland.CompositorHost
import com.taldevik.launcher.wayland.WaylandCompositor

import java.util.concurrent.Executors

/** Applies the per-mode HDR setting through gamescope's `hdr_enabled` convar.
 * SDR mode is an explicit hdr_enabled=0. */
internal object SessionHdr {
    private const val RETRIES = 5
    private const val RETRY_MS = 2_000L
    @Volatile private var wanted = false
    /**
     * A single thread runs requests in order. As a daemon thread it never keeps the process alive.
     */
    private val requests = Executors.newSingleThreadExecutor { r ->
        Thread(r, "session-hdr").apply { isDaemon = true }
    }

    /** Persist for the mode and, when that mode is live, apply it: output →
     * encoder → the mode's hdr_enabled with bounded retries. */
    fun set(context: Context, mode: String, on: Boolean) {
        // Persisted even when the mode is not live, so it applies the next time that mode runs.
        SessionPrefs.setHdr(context, mode, on)
        if (!SessionState.running || !SessionState.hdrCapable ||
            !CompositorHost.isStarted()) return
        if (SessionPrefs.prefMode(SessionState.mode) != mode) return
        // Updating wanted before queueing makes any older retry loop for the opposite value stop.
        SessionState.hdr = on; wanted = on
        WaylandCompositor.nativeSetHdrOutput(on)
        // HDR forces zero-copy on; SDR follows the mode's preference.
        WaylandCompositor.nativeSetZeroCopy(on || SessionPrefs.zeroCopy(context, mode))
        // Captured now so that a later session ends this retry loop.
        val app = context.applicationContext; val sid = SessionState.sessionId
        requests.execute {
            var tries = 0
            // Retry until the agent accepts the convar, the request is superseded or the session ends.
            while (wanted == on && SessionState.running &&
                   SessionState.sessionId == sid &&
                   !AgentGuest.setGamescopeConvar(app, "hdr_enabled", if (on) 1 else 0)) {
                // At most six attempts with five sleeps between them, about 10 s in total.
                if (tries++ >= RETRIES) break
                try { Thread.sleep(RETRY_MS) } catch (_: InterruptedException) { break }
            }
        }
    }
}
