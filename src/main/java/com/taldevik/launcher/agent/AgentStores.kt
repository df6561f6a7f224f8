/*
 * Handles three agent commands, each turning a JSON request into a JSON response with "ok" and
 * "command" set, and rejecting bad input with an AgentException of kind INVALID_REQUEST. The xodus
 * and cloud commands call AgentAccess.requireCommands first, while library does not. The xodus
 * command starts a child process and attaches a Tail to each output stream before waiting on it.
 * Each Tail drains its stream on a daemon thread, so the child never stalls on a full pipe. Only
 * about the last OUTPUT_CAP bytes of each stream are kept.
 */
package com.taldevik.launcher.agent

import android.content.Context
import com.taldevik.launcher.frontend.LibraryCache
import com.taldevik.launcher.stores.CloudSaves
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.xbox.Xodus
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * Store-side commands for the agent: the library view, Xodus, and cloud saves.
 */
object AgentStores {

    /**
     * Runs Xodus with the request's arguments and returns its exit code and a
     * bounded tail of stdout and stderr, killing it once the timeout passes.
     */
    fun xodus(context: Context, request: JSONObject): JSONObject {
        // This runs before the request is parsed, so its outcome comes before any request error.
        AgentAccess.requireCommands(context)
        val argsJson = request.optJSONArray("args")
        val args = if (argsJson == null) emptyList()
        else List(argsJson.length()) { argsJson.optString(it) }
        // One empty entry anywhere rejects the whole list, as does a missing or empty array.
        if (args.isEmpty() || args.any { it.isEmpty() }) {
            throw AgentException("INVALID_REQUEST", "xodus needs its arguments")
        }
        // The timeout is in seconds and defaults to 120, clamped to 1 s through 15 min; for
        // example 0.2 becomes 1000 ms and 3600 becomes 900000 ms.
        val timeoutMs = (request.optDouble("timeout", 120.0) * 1000).toLong()
            .coerceIn(1_000L, 15 * 60_000L)
        val started = Xodus.start(context.applicationContext, args)
        return started.use { child ->
            // Bounded tail of stdout and stderr: a chatty process must not
            // block on a full pipe nor run us out of memory.
            val out = Tail(child.process.inputStream)
            val err = Tail(child.process.errorStream)
            val exited = child.process.waitFor(timeoutMs, TimeUnit.MILLISECONDS)
            // On timeout the child is closed, and its exit code is reported as JSON null.
            if (!exited) child.close()
            JSONObject()
                .put("ok", true).put("command", "xodus")
                .put("timedOut", !exited)
                .put("exit", if (exited) child.process.exitValue() else JSONObject.NULL)
                .put("stdout", out.text())
                .put("stderr", err.text())
        }
    }

    /**
     * Cloud-save transfer for one game, up or down, through [CloudSaves]; the
     * response carries the transfer's result fields.
     */
    fun cloud(context: Context, request: JSONObject): JSONObject {
        AgentAccess.requireCommands(context)
        // An unknown store id, which gives null, and a store without cloud saves both end in the
        // same error.
        val entry = Store.byId(request.optString("store")).takeIf { e ->
            e != null && CloudSaves.supports(e)
        } ?: throw AgentException(
            "INVALID_REQUEST", "store must be one with cloud saves")
        val id = request.optString("id")
        if (id.isEmpty()) throw AgentException("INVALID_REQUEST", "cloud needs a game id")
        // This is false when absent.
        val force = request.optBoolean("force")
        val appCtx = context.applicationContext
        // Direction must be exactly "up" or "down"; the match is case-sensitive.
        val transfer = when (request.optString("direction")) {
            "up" -> CloudSaves.upload(appCtx, entry, id, force)
            "down" -> CloudSaves.download(appCtx, entry, id, force)
            else -> throw AgentException(
                "INVALID_REQUEST",
                "direction '${request.optString("direction")}' is not down or up")
        }
        return JSONObject().put("ok", true).put("command", "cloud")
            .put("result", transfer.result)
            .put("files", transfer.files).put("bytes", transfer.bytes)
            .put("reason", transfer.reason).put("conflicts", transfer.conflicts)
            .put("detail", transfer.detail)
    }

    /**
     * Titles from the persisted library with a case-insensitive name substring
     * and a case-insensitive source filter applied, as one combined list.
     */
    fun library(context: Context, request: JSONObject): JSONObject {
        // A query or source that is blank after trimming turns its filter off, and a title must
        // pass both filters.
        val query = request.optString("query").trim()
        val source = request.optString("source").trim()
        val games = LibraryCache.load(context)
            .filter { query.isEmpty() || it.name.contains(query, true) }
            .filter { source.isEmpty() || it.source.equals(source, true) }
        val arr = JSONArray()
        for (g in games) {
            arr.put(
                JSONObject()
                    .put("id", g.gameIdString)
                    .put("name", g.name)
                    .put("source", g.source)
                    .put("storeId", g.storeId ?: JSONObject.NULL)
                    .put("folder", g.gameFiles?.path ?: JSONObject.NULL)
            )
        }
        return JSONObject().put("ok", true).put("command", "library")
            .put("games", arr)
    }

    /** Concurrently drained tail of a process stream, capped at [OUTPUT_CAP] bytes. */
    private class Tail(stream: InputStream) {
        /**
         * The reader thread and text() share this buffer, and both synchronize on it.
         */
        private val kept = ByteArrayOutputStream()
        /**
         * This is set once early output has been discarded, so that text() marks the cut.
         */
        private var dropped = false
        private val reader = Thread({
            val buf = ByteArray(8192)
            stream.use { s ->
                while (true) {
                    // A read error ends the loop the same way end of stream does.
                    val n = try { s.read(buf) } catch (_: Throwable) { -1 }
                    if (n < 0) break
                    synchronized(kept) {
                        kept.write(buf, 0, n)
                        // Trimming waits until the buffer passes twice the cap, then keeps the
                        // last OUTPUT_CAP bytes; with the 163840-byte cap, 327681 buffered bytes
                        // shrink to 163840.
                        if (kept.size() > 2 * OUTPUT_CAP) {
                            val all = kept.toByteArray()
                            kept.reset()
                            kept.write(all, all.size - OUTPUT_CAP, OUTPUT_CAP)
                            dropped = true
                        }
                    }
                }
            }
        }, "agent-xodus-output")

        /**
         * As a daemon, a reader blocked on a stream cannot keep the process alive.
         */
        init { reader.isDaemon = true; reader.start() }

        fun text(): String {
            reader.join(2000)
            val bytes = synchronized(kept) { kept.toByteArray() }
            // Between trims the buffer can hold up to twice the cap, so it is cut to the last
            // OUTPUT_CAP bytes here.
            val tail = if (bytes.size > OUTPUT_CAP) bytes.copyOfRange(bytes.size - OUTPUT_CAP, bytes.size)
                else bytes
            val prefix = if (dropped || bytes.size > OUTPUT_CAP) "...\n" else ""
            return prefix + String(tail, Charsets.UTF_8)
        }

    }

    /**
     * 160 KiB, that is 163840 bytes per stream.
     */
    private const val OUTPUT_CAP = 160 * 1024
}
