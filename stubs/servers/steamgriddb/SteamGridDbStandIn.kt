// Stand-in for SteamGridDB's web API (an outside server that is not rebuilt here). It answers the
// requests frontend.SteamGridDb sends, from a folder on this machine, on a loopback port; point the
// client at it through the `steamgriddb` preferences' `baseUrl`.
//   <root>/games.tsv            one game a line: id, name, Steam appid (may be empty), tab-separated
//   <root>/<id>/<kind>/<file>   art files; kind is grids, heroes, logos or icons
package stubs.steamgriddb

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Answers Bearer-checked API requests with JSON rebuilt from games.tsv and the art folders on
 * every request; the art URLs it lists point at its own /files/ route, which streams those files.
 */
class SteamGridDbStandIn(private val root: File, private val apiKey: String) : AutoCloseable {
    private data class Game(val id: Int, val name: String, val steamAppId: Int?)

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** What the client's `baseUrl` is set to. */
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/api/v2"

    init {
        server.createContext("/api/v2/") { ex -> ex.use { answer(it) } }
        server.createContext("/files/") { ex -> ex.use { file(it) } }
        server.start()
    }

    private fun games(): List<Game> = File(root, "games.tsv").takeIf { it.isFile }?.readLines().orEmpty()
        .filter { it.isNotBlank() }
        .map { line -> line.split('\t').let { Game(it[0].toInt(), it[1], it.getOrNull(2)?.toIntOrNull()) } }

    private fun answer(ex: HttpExchange) {
        if (ex.requestHeaders.getFirst("Authorization") != "Bearer $apiKey") return send(ex, 401, JSONObject().put("success", false))
        val parts = ex.requestURI.rawPath.removePrefix("/api/v2/").split('/').map { URLDecoder.decode(it, "UTF-8") }
        fun json(g: Game) = JSONObject().put("id", g.id).put("name", g.name)
        when {
            parts.size == 3 && parts[0] == "search" && parts[1] == "autocomplete" -> {
                val found = games().filter { it.name.contains(parts[2], ignoreCase = true) }
                send(ex, 200, JSONObject().put("success", true).put("data", JSONArray(found.map(::json))))
            }
            parts.size == 3 && parts[0] == "games" && parts[1] == "steam" -> {
                val game = games().firstOrNull { it.steamAppId == parts[2].toIntOrNull() }
                    ?: return send(ex, 404, JSONObject().put("success", false))
                send(ex, 200, JSONObject().put("success", true).put("data", json(game)))
            }
            // Unlike SteamGridDB, which filters art by query parameters such as dimensions or
            // styles and gives separate thumbnails, this stub ignores the query and lists every
            // file, with thumb equal to url.
            parts.size == 3 && parts[0] in KINDS && parts[1] == "game" -> {
                if (games().none { it.id == parts[2].toIntOrNull() }) return send(ex, 404, JSONObject().put("success", false))
                val files = File(root, "${parts[2]}/${parts[0]}").listFiles()?.sortedBy { it.name }.orEmpty()
                val base = "http://127.0.0.1:${server.address.port}/files/${parts[2]}/${parts[0]}/"
                val data = files.map { JSONObject().put("url", base + it.name).put("thumb", base + it.name) }
                send(ex, 200, JSONObject().put("success", true).put("data", JSONArray(data)))
            }
            else -> send(ex, 404, JSONObject().put("success", false))
        }
    }

    private fun file(ex: HttpExchange) {
        val f = File(root, ex.requestURI.rawPath.removePrefix("/files/"))
        if (!f.isFile) return send(ex, 404, JSONObject())
        ex.sendResponseHeaders(200, f.length())
        ex.responseBody.use { out -> f.inputStream().use { it.copyTo(out) } }
    }

    private fun send(ex: HttpExchange, code: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    override fun close() = server.stop(0)

    private companion object {
        val KINDS = setOf("grids", "heroes", "logos", "icons")
    }
}
