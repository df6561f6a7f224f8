/*
 * Forwards text from the Wayland compositor's text-input fallback to a guest process over a
 * filesystem Unix socket, one request at a time. The listener records a pending token and posts to
 * the main looper, where enqueue checks focus and size before handing the send to a single daemon
 * executor thread. Most outcomes end in complete, which clears the token fields and reports a
 * result to the compositor. An unconfirmed send is instead reported as UNRESOLVED and then probed
 * on the executor with growing delays until the guest reports idle. All mutable state is guarded
 * by lock, and generation, bumped by each stop, makes work captured earlier give up.
 */
package com.taldevik.launcher.input

import android.content.Context
import android.net.LocalSocket
import android.net.LocalSocketAddress
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.taldevik.launcher.runtime.LinuxRuntime
import com.taldevik.launcher.wayland.WaylandCompositor
import java.io.File
import java.io.IOException
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Serializes generic guest IME delivery without blocking the Android main thread.
 *
 * Each delivery creates its own connection, and stopping requests cancellation
 * of the live one.
 */
internal class SessionTextDelivery(
    private val appContext: Context,
) {
    /**
     * Posts from the compositor callback run enqueue on the main looper, so the focus check is
     * called there.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val lock = Any()
    /**
     * Compared by reference in start and stop, so only the current owner can stop delivery.
     */
    private var owner: Any? = null
    private var focusCheck: (() -> Boolean)? = null
    private var executor: ScheduledThreadPoolExecutor? = null
    @Volatile
    private var active = false
    /**
     * Captured by posted and scheduled work and compared later; any stop in between makes that
     * work abandon its token.
     */
    private var generation = 0L
    /**
     * Token accepted from the compositor and not yet completed; while nonzero, new text is
     * refused.
     */
    private var pendingToken = 0
    /**
     * Token whose send has claimed the socket; cleared by releaseRunning or complete.
     */
    private var runningToken = 0
    /**
     * Token whose delivery could not be confirmed; while set, retries probe the guest and new text
     * is refused.
     */
    private var failedToken = 0
    /**
     * The socket of the send in progress, kept so stop can half-close it to request cancellation.
     */
    private var socket: LocalSocket? = null

    private val guestListener = object : WaylandCompositor.TextInputFallbackListener {
        override fun onTextInputFallback(text: String, token: Int): Boolean = synchronized(lock) {
            // Only one request may be in flight, and tokens must be positive because 0 means none.
            if (!active || pendingToken != 0 || failedToken != 0 || token <= 0) return false
            val received = generation
            pendingToken = token
            var posted = false
            try {
                posted = handler.post { enqueue(text, received, token) }
            } catch (_: RuntimeException) {}
            // If the post fails or throws, the token is released so later text is not blocked
            // forever.
            if (!posted) pendingToken = 0
            posted
        }
    }

    fun start(nextOwner: Any, hasFocus: () -> Boolean) {
        val previousOwner = synchronized(lock) {
            // Starting again with the same owner changes nothing.
            if (owner === nextOwner) return
            owner
        }
        // A different previous owner is stopped first, which shuts down its executor and cancels
        // its socket.
        previousOwner?.let(::stop)
        val nextExecutor = ScheduledThreadPoolExecutor(1) { task ->
            Thread(task, "session-text-input").apply { isDaemon = true }
        }
        // Pending retry timers are dropped at shutdown rather than run.
        nextExecutor.executeExistingDelayedTasksAfterShutdownPolicy = false
        synchronized(lock) {
            owner = nextOwner
            focusCheck = hasFocus
            active = true
            executor = nextExecutor
            // A failure left over from an earlier session resumes probing under the new executor.
            if (failedToken != 0) scheduleRetryLocked(failedToken, INITIAL_DELAY_MS)
        }
        WaylandCompositor.setTextInputFallbackListener(guestListener)
    }

    fun stop(oldOwner: Any) {
        val stopped = synchronized(lock) {
            if (owner !== oldOwner) return
            owner = null
            focusCheck = null
            active = false
            generation += 1
            // A token that was only posted is completed here because its handler callback is
            // removed below; a running send finishes its own token, and a failed token stays so
            // the next start resumes probing.
            val exitedToken = if (runningToken == 0 && failedToken == 0) pendingToken else 0
            val stoppedExecutor = executor
            val stoppedSocket = socket
            executor = null
            socket = null
            Triple(stoppedExecutor, stoppedSocket, exitedToken)
        }
        WaylandCompositor.clearTextInputFallbackListener(guestListener)
        // The handler carries only enqueue posts, so this drops any that are still queued.
        handler.removeCallbacksAndMessages(null)
        stopped.second?.let(::requestCancel)
        stopped.first?.shutdown()
        if (stopped.third != 0) complete(stopped.third)
    }

    private fun enqueue(text: String, received: Long, token: Int) {
        val check = synchronized(lock) {
            if (active && generation == received) focusCheck else null
        }
        // Also skips when another listener has replaced this one in the compositor.
        if (check == null || !check() || !WaylandCompositor.isTextInputFallbackListener(guestListener)) {
            Log.d(TAG, "guest text fallback skipped outside the active focused session")
            complete(token)
            return
        }
        val bytes = text.toByteArray(Charsets.UTF_8)
        // Empty text and text above 64 KiB of UTF-8 are refused without contacting the guest.
        if (bytes.isEmpty() || bytes.size > MAX_BYTES) {
            complete(token)
            return
        }
        val task = synchronized(lock) {
            if (active && generation == received) executor else null
        }
        if (task == null) {
            complete(token)
            return
        }
        try {
            // The executor has one thread, so sends run strictly one after another.
            task.execute {
                try {
                    val result = send(bytes, received, token)
                    when (result) {
                        // An unconfirmed result is not reported yet; recover decides whether to
                        // probe.
                        TextDelivery.UNRESOLVED -> recover(token)
                        else -> complete(token, result)
                    }
                } finally {
                    // Runs even if send throws, so runningToken cannot stay claimed.
                    releaseRunning(token)
                }
            }
        } catch (_: RejectedExecutionException) {
            complete(token)
        }
    }

    private fun recover(token: Int) {
        // A guest answering the probe with 0 is idle, so the token is reported as not delivered.
        if (probe()) {
            complete(token)
            return
        }
        val recovering = synchronized(lock) {
            // Stop or another path may already have completed this token.
            if (pendingToken != token || failedToken != 0) return
            failedToken = token
            WaylandCompositor.completeTextInputFallback(
                token,
                TextDelivery.UNRESOLVED.result,
            )
            // The first probe comes after 500 ms.
            scheduleRetryLocked(token, INITIAL_DELAY_MS)
            true
        }
        if (recovering) {
            Log.w(TAG, "text injection could not be confirmed")
        }
    }

    private fun scheduleRetryLocked(token: Int, delayMs: Long) {
        // Reschedules only while this token is both pending and failed in an active session.
        if (!active || failedToken != token || pendingToken != token) return
        val task = executor ?: return
        val received = generation
        try {
            task.schedule(
                { retryProbe(received, token, delayMs) },
                delayMs,
                TimeUnit.MILLISECONDS,
            )
        } catch (_: RejectedExecutionException) {}
    }

    private fun retryProbe(received: Long, token: Int, delayMs: Long) {
        synchronized(lock) {
            if (!active || generation != received || failedToken != token || pendingToken != token) return
        }
        val completed = probe()
        val release = synchronized(lock) {
            if (completed && active && generation == received && failedToken == token && pendingToken == token) {
                // Releasing here also reports NOT_DELIVERED, after the UNRESOLVED sent earlier.
                pendingToken = 0
                runningToken = 0
                failedToken = 0
                true
            } else {
                if (active && generation == received && failedToken == token && pendingToken == token) {
                    // The delay doubles up to a cap: 500, 1000, 2000, 4000, then 5000 ms each
                    // time.
                    scheduleRetryLocked(token, (delayMs * 2).coerceAtMost(MAX_DELAY_MS))
                }
                false
            }
        }
        if (release) {
            WaylandCompositor.completeTextInputFallback(
                token,
                TextDelivery.NOT_DELIVERED.result,
            )
        }
    }

    /**
     * Sends a zero-length prefix and expects one 0 byte back; any other byte, end of stream,
     * timeout or connect error counts as not idle.
     */
    private fun probe(): Boolean {
        val probe = LocalSocket()
        return try {
            probe.connect(LocalSocketAddress(endpoint().path, LocalSocketAddress.Namespace.FILESYSTEM))
            probe.soTimeout = TIMEOUT_MS
            probe.outputStream.apply {
                write(lengthPrefix(0))
                flush()
            }
            probe.inputStream.read() == 0
        } catch (exception: IOException) {
            Log.w(TAG, "could not probe guest text input state", exception)
            false
        } finally {
            close(probe)
        }
    }

    private fun complete(token: Int, delivery: TextDelivery = TextDelivery.NOT_DELIVERED) {
        val completed = synchronized(lock) {
            // Stale tokens are ignored, so only the current pending token is cleared and reported.
            if (pendingToken != token) return@synchronized false
            pendingToken = 0
            runningToken = 0
            failedToken = 0
            true
        }
        if (completed) {
            WaylandCompositor.completeTextInputFallback(token, delivery.result)
        }
    }

    private fun releaseRunning(token: Int) = synchronized(lock) {
        if (runningToken == token) runningToken = 0
    }

    private fun send(bytes: ByteArray, received: Long, token: Int): TextDelivery {
        val client = LocalSocket()
        // The claim fails after a stop, a token change, another running send or a pending failure.
        if (!claim(client, received, token)) {
            close(client)
            return TextDelivery.NOT_DELIVERED
        }
        try {
            var sentData = false
            try {
                client.connect(
                    LocalSocketAddress(
                        endpoint().path,
                        LocalSocketAddress.Namespace.FILESYSTEM,
                    ),
                )
                client.soTimeout = TIMEOUT_MS
                // A stop may have happened during connect; nothing has been written, so the text
                // counts as not delivered.
                if (!isCurrent(received)) return TextDelivery.NOT_DELIVERED
                client.outputStream.apply {
                    write(lengthPrefix(bytes.size))
                    // From here on an I/O error leaves the guest with possibly partial data, so
                    // the result becomes UNRESOLVED.
                    sentData = true
                    write(bytes)
                    flush()
                }
                val response = try {
                    client.inputStream.read()
                } catch (_: IOException) {
                    // A read timeout requests cancellation by half-closing output, then waits once
                    // more for the guest's final byte.
                    requestCancel(client)
                    client.inputStream.read()
                }
                if (response == 0) Log.d(TAG, "guest did not complete text delivery")
                if (response != 0 && response != 1 && isCurrent(received)) {
                    Log.w(TAG, "guest did not acknowledge text delivery")
                }
                // 1 means delivered, 0 means the guest declined, and anything else, including -1
                // at end of stream, is unresolved.
                return when (response) {
                    1 -> TextDelivery.DELIVERED
                    0 -> TextDelivery.NOT_DELIVERED
                    else -> TextDelivery.UNRESOLVED
                }
            } catch (exception: IOException) {
                if (isCurrent(received)) Log.w(TAG, "could not hand text to the guest", exception)
                return if (sentData) TextDelivery.UNRESOLVED else TextDelivery.NOT_DELIVERED
            }
        } finally {
            release(client)
            close(client)
        }
    }

    private fun requestCancel(live: LocalSocket) {
        try {
            live.shutdownOutput()
        } catch (exception: IOException) {
            Log.w(TAG, "could not request guest text input cancellation", exception)
        }
    }

    private fun isCurrent(received: Long): Boolean =
        synchronized(lock) { active && generation == received }

    private fun claim(client: LocalSocket, received: Long, token: Int): Boolean =
        synchronized(lock) {
            if (!active || generation != received || pendingToken != token ||
                runningToken != 0 || failedToken != 0
            ) return@synchronized false
            runningToken = token
            socket = client
            true
        }

    private fun release(client: LocalSocket) = synchronized(lock) {
        if (socket === client) socket = null
    }

    private fun endpoint() = File(
        LinuxRuntime.sessionRoot(appContext),
        "text-input.sock",
    )

    private fun lengthPrefix(size: Int): ByteArray {
        // Big-endian with the top bit set for nonzero lengths: size 5 gives 0x80000005, sent as 80
        // 00 00 05, while the probe sends four zero bytes.
        val value = if (size == 0) 0 else Int.MIN_VALUE or size
        return byteArrayOf(
            (value ushr 24).toByte(),
            (value ushr 16).toByte(),
            (value ushr 8).toByte(),
            value.toByte(),
        )
    }

    private fun close(client: LocalSocket) {
        try {
            client.close()
        } catch (_: IOException) {}
    }

    private companion object {
        const val TAG = "SessionTextInput"
        const val MAX_BYTES = 64 * 1024
        const val TIMEOUT_MS = 3_000
        const val INITIAL_DELAY_MS = 500L
        const val MAX_DELAY_MS = 5_000L
    }
}
