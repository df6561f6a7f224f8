/*
 * Keeps Steam's offline setting in step with network connectivity for the lifetime of a session
 * part. start spins up a dedicated handler thread, registers a default-network callback delivered
 * on that thread, and queues an immediate explicit sync; stop unregisters and tears the thread
 * down. Connectivity edges are debounced and then run the shared check runnable, which calls
 * OfflineMode.sync for explicit requests or OfflineMode.follow otherwise, retrying on a null
 * result. The companion keeps the running instance so request() can queue an explicit sync from
 * any thread.
 */
package com.taldevik.launcher.session

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import com.taldevik.launcher.core.SessionPart
import com.taldevik.launcher.frontend.AutoComponents

/**
 * Keeps Steam's offline flag aligned with the live network.
 */
class SteamOfflineFollow(private val context: Context) : SessionPart() {
    private fun app(): Context = context.applicationContext

    private var thread: HandlerThread? = null

    /**
     * Volatile because request() reads it from other threads; stop clears it so queued runnables
     * see null and return early.
     */
    @Volatile private var handler: Handler? = null
    private var callback: ConnectivityManager.NetworkCallback? = null
    /**
     * Last reported connectivity, set at start and updated only by changed, which uses it to drop
     * repeated callbacks that report no change.
     */
    private var online: Boolean? = null
    /**
     * True while an explicit sync is still owed; cleared only by a non-null result or by an edge
     * in auto mode.
     */
    private var requested = false
    private var retries = 0

    private val check = object : Runnable {
        override fun run() {
            val handler = handler ?: return
            // While a running session is suspended the check re-polls every second without using
            // up retries.
            if (SessionState.running && SessionState.suspended) {
                handler.postDelayed(this, SUSPENDED_POLL_MS)
                return
            }

            val result = if (requested) {
                OfflineMode.sync(app())
            } else {
                OfflineMode.follow(app())
            }
            if (result != null) requested = false
            // A null result is retried at most 8 times, 15 seconds apart, so one edge gives at
            // most 9 attempts over about two minutes.
            if (result == null && retries < MAX_RETRIES) {
                retries += 1
                handler.postDelayed(this, RETRY_MS)
            }
        }
    }

    override fun start() {
        val thread = HandlerThread("steam-offline").also { it.start() }
        val handler = Handler(thread.looper)
        this.thread = thread
        this.handler = handler

        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
                // A network counts as online only when it has internet and has been validated.
                changed(
                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                        capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                )
            }

            override fun onLost(network: Network) = changed(false)
        }
        this.callback = callback
        // Published before the first sync so request() can reach this instance.
        active = this

        online = AutoComponents.isOnline(app())
        app().getSystemService(ConnectivityManager::class.java)!!
            .registerDefaultNetworkCallback(callback, handler)
        sync()
    }

    private fun changed(now: Boolean) {
        val handler = handler ?: return
        if (now == online) return

        online = now
        // The new edge supersedes any pending check.
        handler.removeCallbacks(check)
        retries = 0
        // In auto mode the live edge wins over an explicit request.
        if (OfflineMode.auto(app())) requested = false

        // Come back quickly; go away slower so a bouncing network does not
        // cause a toggle war.
        handler.postDelayed(check, if (now) ONLINE_DELAY_MS else OFFLINE_DELAY_MS)
    }

    private fun sync() {
        // Posted so the field updates happen on the handler thread, the same thread that runs
        // check and the network callback.
        handler?.post {
            val handler = handler ?: return@post
            handler.removeCallbacks(check)
            retries = 0
            requested = true
            handler.post(check)
        }
    }

    override fun stop() {
        if (active === this) active = null
        val callback = callback
        this.callback = null
        if (callback != null) {
            try {
                app().getSystemService(ConnectivityManager::class.java)!!
                    .unregisterNetworkCallback(callback)
            } catch (error: IllegalArgumentException) {
                Log.w(TAG, "network callback was already gone", error)
            }
        }
        // Drops pending checks and syncs before the thread quits.
        handler?.removeCallbacksAndMessages(null)
        handler = null
        thread?.quitSafely()
        thread = null
    }

    companion object {
        private const val TAG = "SteamOfflineFollow"
        const val ONLINE_DELAY_MS = 2_000L
        const val OFFLINE_DELAY_MS = 10_000L
        const val RETRY_MS = 15_000L
        const val MAX_RETRIES = 8
        const val SUSPENDED_POLL_MS = 1_000L

        @Volatile private var active: SteamOfflineFollow? = null

        fun request() {
            active?.sync()
        }
    }
}
