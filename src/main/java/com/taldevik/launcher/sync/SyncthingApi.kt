package com.taldevik.launcher.sync

import android.net.LocalSocket
import android.net.LocalSocketAddress
import java.io.BufferedInputStream
import java.io.File
import java.net.URLEncoder
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONObject

/**
 * REST client for Syncthing's local API, spoken over a filesystem LocalSocket.
 */
class SyncthingApi(val socket: File, private val apiKey: String) {

    /**
     * Any failure, including connection errors and non-2xx replies, counts as not alive.
     */
    fun ping(): Boolean = try {
        // Syncthing answers {"ping":"pong"}.
        get("/rest/system/ping").optString("ping") == "pong"
    } catch (_: Throwable) { false }

    fun myId(): String = get("/rest/system/status").getString("myID")

    fun folders(): JSONArray = getArray("/rest/config/folders")

    fun devices(): JSONArray = getArray("/rest/config/devices")

    fun folderStatus(id: String): JSONObject = get("/rest/db/status?folder=${enc(id)}")

    fun connections(): JSONObject = get("/rest/system/connections")

    fun deviceStats(): JSONObject = get("/rest/stats/device")

    fun pendingDevices(): JSONObject = get("/rest/cluster/pending/devices")

    fun pendingFolders(): JSONObject = get("/rest/cluster/pending/folders")

    fun defaultFolder(): JSONObject = get("/rest/config/defaults/folder")

    fun addFolder(folder: JSONObject) = send("POST", "/rest/config/folders", folder)

    fun pauseFolder(id: String) = merge("/rest/config/folders/${enc(id)}") { it.put("paused", true) }

    fun removeFolder(id: String) = send("DELETE", "/rest/config/folders/${enc(id)}", null)

    fun pauseAll() = send("POST", "/rest/system/pause", null)

    fun resumeAll() = send("POST", "/rest/system/resume", null)

    /** Reads the current GUI config, sets the new key and writes the whole object back. */
    fun setApiKey(key: String) = merge("/rest/config/gui") { it.put("apiKey", key) }

    fun shutdown() = send("POST", "/rest/system/shutdown", null)

    /**
     * Read-modify-write: the whole fetched object is written back, so fields the change leaves
     * alone keep their fetched values.
     */
    private fun merge(path: String, change: (JSONObject) -> Unit) {
        val current = get(path)
        change(current)
        send("PUT", path, current)
    }

    /**
     * Long-polls the event stream for the next ConfigSaved after `since`, waiting up to
     * `timeoutSeconds`. Returns the id to pass as the next `since`, plus whether an event
     * actually arrived (false on timeout).
     */
    fun waitForConfigSaved(since: Long, timeoutSeconds: Int): Pair<Long, Boolean> {
        val body = request(
            "GET",
            "/rest/events?events=ConfigSaved&since=$since&timeout=$timeoutSeconds",
            null,
            readTimeoutMs = (timeoutSeconds + 10) * 1000
        )
        val events = JSONArray(body)
        // Nothing arrived, so the caller keeps polling from the same point.
        if (events.length() == 0) return since to false
        // Resume from the last event seen.
        return events.getJSONObject(events.length() - 1).getLong("id") to true
    }

    private fun get(path: String): JSONObject = JSONObject(request("GET", path, null, TIMEOUT_MS))

    private fun getArray(path: String): JSONArray = JSONArray(request("GET", path, null, TIMEOUT_MS))

    private fun send(method: String, path: String, body: JSONObject?) {
        request(method, path, body, TIMEOUT_MS)
    }

    /**
     * Each call opens a fresh socket, and use closes it even when a read or status check throws.
     */
    private fun request(method: String, path: String, body: JSONObject?, readTimeoutMs: Int): String =
        LocalSocket().use { sock ->
            sock.connect(LocalSocketAddress(socket.path, LocalSocketAddress.Namespace.FILESYSTEM))
            // Bounds each blocking read, not the whole exchange.
            sock.soTimeout = readTimeoutMs

            SyncthingHttp.writeRequest(sock.outputStream, method, path, buildList {
                add("X-API-Key" to apiKey)
                if (body != null) add("Content-Type" to "application/json")
            }, body?.toString()?.toByteArray(Charsets.UTF_8))

            val (status, responseBody) = SyncthingHttp.readResponse(
                sock.inputStream.let { it as? BufferedInputStream ?: BufferedInputStream(it, 8192) }
            )
            // Non-2xx replies surface as exceptions carrying the status and body.
            if (status !in 200..299) throw SyncthingApiException(status, responseBody)
            responseBody
        }

    /**
     * Ids are percent-encoded, spaces as %20, so separators inside them stay within one path segment or query value.
     */
    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8").replace("+", "%20")

    companion object {
        // Read timeout for ordinary requests; event long-polls pass their own.
        private const val TIMEOUT_MS = 5000
    }
}
