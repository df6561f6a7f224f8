package com.taldevik.launcher.session

import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * CdpPage is one Chrome DevTools page target kept open as an owned WebSocket:
 * responses are matched to calls by id, everything else is handed to [onEvent].
 */
class CdpPage(
    port: Int,
    path: String,
    private val onEvent: (method: String, params: JSONObject) -> Unit,
) : AutoCloseable {
    private val ws = LoopbackWebSocket(port, path, 2_000)

    /** Once closed, every send/call/evaluate is a silent no-op. */
    @Volatile
    var closed: Boolean = false
        private set
    /**
     * Shared by send() and call(), so ids never repeat. A response to a send() id finds nothing in
     * pending and is dropped.
     */
    private val ids = AtomicInteger()
    private val pending = ConcurrentHashMap<Int, CompletableFuture<JSONObject>>()

    /** Sends are funneled through one writer thread. */
    private val sender = Executors.newSingleThreadExecutor { r ->
        Thread(r, "cdp-send").apply { isDaemon = true }
    }
    private val tornDown = AtomicBoolean(false)

    init {
        thread(isDaemon = true, name = "cdp-read") {
            try {
                while (true) {
                    val text = ws.receive() ?: break
                    val msg = JSONObject(text)
                    if (msg.has("id")) {
                        // Response to one of our calls; a call whose response
                        // never arrives times out in call().
                        pending.remove(msg.optInt("id"))?.complete(msg)
                    } else {
                        // This runs on the reader thread. A slow handler delays every response,
                        // and a handler that throws ends the loop and closes the page.
                        onEvent(msg.optString("method"), msg.optJSONObject("params") ?: JSONObject())
                    }
                }
            } catch (e: Exception) {
                // Socket closed or dead, or an unparseable frame; the page is gone/dying.
            }
            // A transport death that isn't our close() must still run the
            // teardown, or an in-flight call waits out its timeout.
            close()
        }
    }

    /** Fire-and-forget. */
    fun send(method: String, params: JSONObject = JSONObject()) {
        if (closed) return
        val id = ids.incrementAndGet()
        val frame = JSONObject().put("id", id).put("method", method).put("params", params).toString()
        // After close() the executor rejects the task. runCatching drops that frame, as the inner
        // one drops a failed write.
        runCatching { sender.execute { runCatching { ws.send(frame) } } }
    }

    /** Request/response, correlated by a fresh id; an unanswered call returns
     *  null after [timeoutMs], a failed send or a closed page an empty response.
     */
    fun call(method: String, params: JSONObject = JSONObject(), timeoutMs: Long = 3_000): JSONObject? {
        if (closed) return null
        val id = ids.incrementAndGet()
        val future = CompletableFuture<JSONObject>()
        // Registered before the frame is queued, so a response that arrives before get() starts
        // still finds its future.
        pending[id] = future
        val frame = JSONObject().put("id", id).put("method", method).put("params", params).toString()
        runCatching {
            sender.execute {
                runCatching { ws.send(frame) }.onFailure { future.complete(JSONObject()) }
            }
        }.onFailure { future.complete(JSONObject()) }
        val response = runCatching { future.get(timeoutMs, TimeUnit.MILLISECONDS) }.getOrNull()
        // Removed on every path, so a timed-out entry doesn't linger and a late response is
        // discarded.
        pending.remove(id)
        return response
    }

    /** Evaluates an expression in the page and returns its by-value result. */
    fun evaluate(expression: String): Any? {
        val resp = call(
            "Runtime.evaluate",
            JSONObject().put("expression", expression).put("returnByValue", true),
        )
        // Also null when the response holds no by-value result, including the empty object from a
        // failed send or a close.
        return resp
            ?.optJSONObject("result")
            ?.optJSONObject("result")
            ?.opt("value")
    }

    override fun close() {
        // Set before the guard, so new sends stop even while another thread runs the teardown.
        closed = true
        // Guarded so a transport death racing close()'s socket teardown runs it
        // once and never shuts down / completes pending twice.
        if (!tornDown.compareAndSet(false, true)) return
        // Unblock any in-flight call() so it doesn't ride out its timeout.
        for (future in pending.values) future.complete(JSONObject())
        sender.shutdown()
        // The reader's own trailing close() then returns at the guard.
        runCatching { ws.close() }
    }
}
