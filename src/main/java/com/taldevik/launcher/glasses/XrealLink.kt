/*
 * Keeps a background link to the glasses alive and carries commands and head poses across it. A
 * daemon worker thread connects through the connector. It then starts a receiver thread that feeds
 * IMU reports into an orientation filter, and drains the bounded queue that send fills, reporting
 * each result to the listener. On failure it tears the session down, waits two seconds and
 * reconnects, until close clears running. The ready, tracking and running flags are volatile
 * because send, both threads and close read them concurrently.
 */
package com.taldevik.launcher.glasses

import android.content.Context
import android.util.Log
import java.io.IOException
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/**
 * The worker starts during construction, so the connector and listener must already be usable when
 * the constructor is called.
 */
class XrealLink(
    private val connector: XrealConnector,
    private val listener: Listener,
    private val model: XrealModel = XrealModel.ONE_S,
) : GlassesLink {

    /**
     * onPose is called on the receiver thread and the other callbacks on the worker thread, never
     * on the caller of send.
     */
    interface Listener {
        fun onReady()
        fun onUnavailable(networkMissing: Boolean)
        fun onPose(raw: ByteArray, pose: FloatArray, timeNs: Long)
        fun onValue(message: Int, value: Int)
    }

    private data class Command(val message: Int, val value: Int)

    /**
     * send never blocks on this queue: with 16 commands pending, offer fails and send returns
     * false. The queue is cleared on every disconnect, so old commands never reach a new session.
     */
    private val commands = ArrayBlockingQueue<Command>(16)
    /**
     * The receiver compares this by identity to notice that its session was replaced or cleared.
     */
    private val connection = AtomicReference<XrealChannels?>()
    @Volatile override var ready = false
        private set
    @Volatile private var tracking = false
    @Volatile private var running = true
    override val hasImu = true

    /**
     * Declared after the other fields so they are initialized before run reads them.
     */
    private val worker = Thread(::run, "xreal-control").apply { isDaemon = true; start() }

    /**
     * Returns true only when the link is running and ready, the value passes the check for its id,
     * and the queue had room.
     */
    override fun send(msgId: Int, payload: ByteArray): Boolean {
        if (!running || !ready) return false
        // Only the first payload byte counts, and it is read unsigned, so 0xFF becomes 255. An
        // empty payload gives -1, which fails every value check below; ids 7 and 23 ignore the
        // value.
        val value = payload.firstOrNull()?.toInt()?.and(0xff) ?: -1
        val accepted = when (msgId) {
            // Switches head tracking on (1) or off (0) without queueing a command
            21 -> {
                // Checked before tracking changes, so a bad value leaves tracking as it was.
                if (value !in 0..1) return false
                tracking = value == 1
                true
            }
            23 -> true
            // Brightness
            6 -> model.hardwareControls && value in 0..model.brightnessMax
            // Display mode query
            7 -> true
            // Display mode change
            8 -> model.supportsDisplayMode(value)
            // 2D / side-by-side switch
            14 -> !model.stereoOnlyControl && value in 0..1
            else -> false
        }
        return accepted && commands.offer(Command(msgId, value))
    }

    /**
     * Each pass of the loop is one session. The finally block closes whatever the pass opened, and
     * only close ends the loop.
     */
    private fun run() {
        var lastError: String? = null
        while (running) {
            var session: XrealChannels? = null
            var receiver: Thread? = null
            val receiverError = AtomicReference<Exception?>()
            try {
                val channels = connector.connect()
                session = channels
                connection.set(channels)
                // If close ran while connect was blocking, it could not see these channels.
                // Breaking here lets finally close them and leave the loop.
                if (!running) break
                val control = XrealControl(channels, model = model)
                // Reports the current display mode once per connection, before onReady.
                listener.onValue(7, control.display())
                receiver = Thread({
                    try {
                        var filter = XrealOrientationFilter(model)
                        var previous = System.nanoTime()
                        var wasTracking = false
                        // Stops when close clears running or when this session's channels are no
                        // longer the current connection.
                        while (running && connection.get() === channels) {
                            val report = XrealProtocol.read(channels.reports)
                            val sample = XrealProtocol.sample(report)
                            if (sample != null) {
                                previous = System.nanoTime()
                                val currentlyTracking = tracking
                                // Restarts fusion each time tracking switches on, so orientation
                                // begins fresh instead of continuing from a stale pose.
                                if (currentlyTracking && !wasTracking) filter = XrealOrientationFilter(model)
                                if (currentlyTracking) {
                                    val pose = filter.update(sample)
                                    // Flags are checked again after filtering because close or a
                                    // disconnect may have happened in the meantime; poses from a
                                    // stale session are dropped.
                                    if (pose != null && running && ready && tracking && connection.get() === channels) {
                                        listener.onPose(report.body, pose, System.nanoTime())
                                    }
                                }
                                wasTracking = currentlyTracking
                            } else if (System.nanoTime() - previous > 3_000_000_000L) {
                                // Three seconds without a valid sample counts as a dead link; for
                                // example, unparsable reports from 0 s to 3.1 s end the receiver.
                                throw IOException("No valid XREAL IMU reports")
                            }
                        }
                    } catch (failure: Exception) {
                        receiverError.set(failure)
                        // The worker's next 250 ms poll timeout sees the error and rethrows it.
                        channels.close()
                    }
                }, "xreal-reports").apply { isDaemon = true; start() }
                ready = true
                lastError = null
                listener.onReady()
                var lastBrightness = System.nanoTime()
                while (running && receiverError.get() == null) {
                    // The timeout limits how long a receiver failure goes unnoticed.
                    val command = commands.poll(250, TimeUnit.MILLISECONDS)
                    if (command != null) {
                        when (command.message) {
                            8 ->
                                listener.onValue(7, control.changeDisplay(command.value))
                            7 ->
                                listener.onValue(command.message, control.display())
                            6 ->
                                control.set(XrealProtocol.SET_BRIGHTNESS, command.value).also {
                                    listener.onValue(command.message, command.value)
                                }
                            // Value 1 sets dimmer level 2 and value 0 sets 0; the listener gets
                            // the original 0 or 1.
                            14 ->
                                control.set(
                                    XrealProtocol.SET_DIMMER,
                                    if (command.value == 1) 2 else 0,
                                ).also { listener.onValue(command.message, command.value) }
                        }
                    }
                    // Periodically re-report the current display mode
                    if (System.nanoTime() - lastBrightness > 5_000_000_000L) {
                        listener.onValue(7, control.display())
                        lastBrightness = System.nanoTime()
                    }
                }
                // Rethrows so that a receiver failure takes the same path as a connect failure.
                receiverError.get()?.let { throw it }
            } catch (failure: Exception) {
                ready = false
                // The same message repeated is logged and reported once until a connection
                // succeeds; nothing is reported after close.
                if (running && lastError != failure.message) {
                    lastError = failure.message
                    Log.w("XrealLink", "Connection unavailable: ${failure.message}")
                    listener.onUnavailable(failure is XrealNetworkMissing)
                }
            } finally {
                ready = false
                tracking = false
                commands.clear()
                // compareAndSet leaves the reference alone if close already cleared it.
                connection.compareAndSet(session, null)
                session?.close()
                // Waits up to 2.5 s for the receiver to finish and ignores any error from join.
                receiver?.let { runCatching { it.join(2500) } }
            }
            // An interrupt from close ends this sleep early, and the loop then exits because
            // running is false.
            if (running) runCatching { Thread.sleep(2_000) }
        }
    }

    /**
     * Interrupting the worker ends a pending poll or sleep with InterruptedException. The catch
     * swallows it without reporting anything, because running is already false.
     */
    override fun close() {
        running = false
        ready = false
        tracking = false
        commands.clear()
        connection.getAndSet(null)?.close()
        connector.close()
        worker.interrupt()
    }

    companion object {
        fun open(context: Context, model: XrealModel, listener: Listener): XrealLink =
            XrealLink(AndroidXrealConnector(context), listener, model)
    }
}
