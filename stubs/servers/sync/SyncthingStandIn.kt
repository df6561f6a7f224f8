// Stand-in for the REST API and web UI that the Syncthing daemon serves on its GUI socket (the
// daemon itself is not built here; the `syncthing` script beside this file stands in for its
// process). While the script's `serve` runs (its $STHOMEDIR/standin.pid exists), this server
// listens on the UNIX socket config.xml's <gui><address> names, with the API key of its
// <gui><apikey>, and answers the calls SyncthingApi makes, keeping folders, devices, offered
// folders and the pause in memory; POST /rest/system/shutdown writes standin.stop, which ends the
// script. Other paths are the web UI, for SyncthingProxy: Basic auth with config.xml's GUI user
// and password, then a page with the folder path field. Every request is logged in [requests].
package stubs.sync

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.io.InputStream
import java.net.StandardProtocolFamily
import java.net.URLDecoder
import java.net.UnixDomainSocketAddress
import java.nio.channels.Channels
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject
import stubs.runtime.LocalSocketStandIn

class SyncthingStandIn(private val home: File) : Closeable {
    val requests = CopyOnWriteArrayList<String>()
    private val folders = LinkedHashMap<String, JSONObject>()
    private val devices = LinkedHashMap<String, JSONObject>()
    private val offers = JSONObject()
    private var configSaved = 0L
    @Volatile private var closed = false
    @Volatile private var server: ServerSocketChannel? = null
    private var apiKey = ""
    private var auth = ""
    var myId = ""
        private set

    private val loop = Thread({ run() }, "syncthing-standin").apply { isDaemon = true; start() }

    /** Another device offers folder [id] ([label]) to this one, as Syncthing reports it. */
    fun offerFolder(id: String, label: String, deviceId: String) = synchronized(this) {
        val entry = offers.optJSONObject(id) ?: JSONObject().put("offeredBy", JSONObject()).also { offers.put(id, it) }
        entry.getJSONObject("offeredBy").put(deviceId, JSONObject().put("label", label).put("time", "2026-01-01T00:00:00Z"))
    }

    fun folder(id: String): JSONObject? = synchronized(this) { folders[id] }

    fun folderIds(): List<String> = synchronized(this) { folders.keys.toList() }

    private fun tag(xml: String, name: String) = Regex("<$name>([^<]*)</$name>").find(xml)?.groupValues?.get(1).orEmpty()

    private fun run() {
        val pid = File(home, "standin.pid")
        while (!closed) {
            if (!pid.isFile) { Thread.sleep(50); continue }
            val xml = File(home, "config.xml").readText()
            val gui = Regex("<gui[^>]*>(.*?)</gui>", RegexOption.DOT_MATCHES_ALL).find(xml)?.groupValues?.get(1).orEmpty()
            synchronized(this) {
                apiKey = tag(gui, "apikey")
                auth = "Basic " + Base64.getEncoder().encodeToString("${tag(gui, "user")}:${tag(gui, "password")}".toByteArray())
                myId = Regex("<device id=\"([^\"]+)\"").find(xml)?.groupValues?.get(1).orEmpty()
                devices.getOrPut(myId) { JSONObject().put("deviceID", myId).put("name", "standin").put("paused", false) }
            }
            val path = File(tag(gui, "address"))
            path.delete()
            val channel = ServerSocketChannel.open(StandardProtocolFamily.UNIX).apply { bind(UnixDomainSocketAddress.of(LocalSocketStandIn.reachable(path.path))) }
            server = channel
            // The socket goes when the daemon's process does.
            val watcher = Thread({
                while (pid.isFile && !closed) Thread.sleep(50)
                channel.close()
            }, "syncthing-standin-watch").apply { isDaemon = true; start() }
            try {
                while (true) {
                    val client = channel.accept()
                    Thread({ client.use { serve(it) } }, "syncthing-standin-client").apply { isDaemon = true; start() }
                }
            } catch (_: Exception) {
            }
            watcher.join()
            path.delete()
        }
    }

    private fun readLine(input: InputStream): String? {
        val line = ByteArrayOutputStream()
        while (true) {
            val b = input.read()
            if (b == -1) return if (line.size() == 0) null else line.toString("ISO-8859-1")
            if (b == '\n'.code) return line.toString("ISO-8859-1").removeSuffix("\r")
            line.write(b)
        }
    }

    /**
     * Each connection carries one request, whose body is read only by Content-Length, and is
     * answered with Connection: close, whereas Syncthing's HTTP server keeps connections alive and
     * accepts chunked bodies.
     */
    private fun serve(client: SocketChannel) {
        val input = BufferedInputStream(Channels.newInputStream(client))
        val request = readLine(input) ?: return
        val headers = HashMap<String, String>()
        while (true) {
            val line = readLine(input) ?: break
            if (line.isEmpty()) break
            headers[line.substringBefore(':').trim().lowercase()] = line.substringAfter(':').trim()
        }
        val length = headers["content-length"]?.toIntOrNull() ?: 0
        val body = String(input.readNBytes(length), Charsets.UTF_8)
        val (method, target) = request.split(' ').let { it[0] to it.getOrElse(1) { "/" } }
        requests += "$method $target"
        val (status, type, text) = if (target.startsWith("/rest/")) {
            if (headers["x-api-key"] != synchronized(this) { apiKey }) Triple(403, "text/plain", "CSRF Error")
            else rest(method, target.substringBefore('?'), query(target), body)
        } else if (headers["authorization"] != synchronized(this) { auth }) {
            Triple(401, "text/plain", "Not Authorized")
        } else {
            Triple(200, "text/html", "<html><body><h1>Syncthing</h1><input id=\"folderPath\" value=\"\"></body></html>")
        }
        val bytes = text.toByteArray(Charsets.UTF_8)
        val out = Channels.newOutputStream(client)
        out.write(("HTTP/1.1 $status ${if (status == 200) "OK" else "Error"}\r\nContent-Type: $type\r\n" +
            "Content-Length: ${bytes.size}\r\nConnection: close\r\n\r\n").toByteArray(Charsets.ISO_8859_1))
        out.write(bytes)
        out.flush()
    }

    private fun query(target: String): Map<String, String> =
        target.substringAfter('?', "").split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun ok(json: Any) = Triple(200, "application/json", json.toString())

    private fun saved() { configSaved++ }

    private fun rest(method: String, path: String, query: Map<String, String>, body: String): Triple<Int, String, String> {
        // Only ConfigSaved events exist here, numbered by the save count, and a call returns at
        // most one of them, whereas Syncthing keeps a log of many event types and by default waits
        // up to a minute.
        if (method == "GET" && path == "/rest/events") {
            val since = query["since"]?.toLongOrNull() ?: 0L
            // A short wait with nothing new: the socket shadow keeps no read timeout.
            val deadline = System.currentTimeMillis() + 1_000
            while (synchronized(this) { configSaved } <= since && System.currentTimeMillis() < deadline) Thread.sleep(50)
            val id = synchronized(this) { configSaved }
            return ok(if (id > since) JSONArray().put(JSONObject().put("id", id).put("type", "ConfigSaved")) else JSONArray())
        }
        synchronized(this) {
            val folderId = path.removePrefix("/rest/config/folders/").takeIf { path.startsWith("/rest/config/folders/") }
                ?.let { URLDecoder.decode(it, "UTF-8") }
            return when {
                method == "GET" && path == "/rest/system/ping" -> ok(JSONObject().put("ping", "pong"))
                method == "GET" && path == "/rest/system/status" -> ok(JSONObject().put("myID", myId))
                // Every device but this one is reported as not connected, and the byte totals stay
                // zero, where Syncthing reports live connections and traffic.
                method == "GET" && path == "/rest/system/connections" -> ok(JSONObject()
                    .put("total", JSONObject().put("inBytesTotal", 0).put("outBytesTotal", 0))
                    .put("connections", JSONObject().also { c ->
                        devices.keys.filter { it != myId }.forEach { c.put(it, JSONObject().put("connected", false)) }
                    }))
                // Device statistics are always an empty object here, where Syncthing gives
                // per-device details; the pending devices below are likewise always empty.
                method == "GET" && path == "/rest/stats/device" -> ok(JSONObject())
                method == "GET" && path == "/rest/cluster/pending/devices" -> ok(JSONObject())
                method == "GET" && path == "/rest/cluster/pending/folders" -> ok(JSONObject(offers.toString()))
                method == "GET" && path == "/rest/config/defaults/folder" -> ok(JSONObject()
                    .put("id", "").put("label", "").put("path", "~").put("type", "sendreceive")
                    .put("devices", JSONArray()).put("paused", false))
                method == "GET" && path == "/rest/config/devices" -> ok(JSONArray(devices.values.toList()))
                // A known folder always reads as idle, with nothing needed and no errors, where
                // Syncthing reports the folder's real scan and sync state.
                method == "GET" && path == "/rest/db/status" -> if (query["folder"] in folders)
                    ok(JSONObject().put("state", "idle").put("globalBytes", 0).put("needBytes", 0).put("errors", 0).put("pullErrors", 0))
                else Triple(404, "text/plain", "no such folder")
                method == "GET" && path == "/rest/config/folders" -> ok(JSONArray(folders.values.toList()))
                method == "POST" && path == "/rest/config/folders" -> {
                    val folder = JSONObject(body)
                    val id = folder.getString("id")
                    folders[id] = folder
                    // An accepted offer is no longer pending.
                    offers.remove(id)
                    saved()
                    ok(JSONObject())
                }
                folderId != null && method == "GET" -> folders[folderId]?.let { ok(it) } ?: Triple(404, "text/plain", "no such folder")
                folderId != null && method == "PUT" -> { folders[folderId] = JSONObject(body); saved(); ok(JSONObject()) }
                folderId != null && method == "DELETE" -> if (folders.remove(folderId) != null) { saved(); ok(JSONObject()) }
                else Triple(404, "text/plain", "no such folder")
                method == "POST" && (path == "/rest/system/pause" || path == "/rest/system/resume") -> {
                    devices.values.forEach { if (it.optString("deviceID") != myId) it.put("paused", path.endsWith("pause")) }
                    ok(JSONObject())
                }
                method == "POST" && path == "/rest/system/shutdown" -> {
                    File(home, "standin.stop").writeText("")
                    ok(JSONObject().put("ok", "shutting down"))
                }
                method == "GET" && path == "/rest/config/gui" -> ok(JSONObject().put("enabled", true).put("apiKey", apiKey).put("useTLS", false))
                method == "PUT" && path == "/rest/config/gui" -> { apiKey = JSONObject(body).getString("apiKey"); saved(); ok(JSONObject()) }
                else -> Triple(404, "text/plain", "404 page not found")
            }
        }
    }

    override fun close() {
        closed = true
        server?.close()
        loop.join(2_000)
    }
}
