// Stand-in for Game Jolt's site API and file host (outside servers, not rebuilt here), served by
// StoreServerStandIn under its StoreHosts base: gamejolt.com/site-api and gamejolt.net/data. It
// answers from <root>/gamejolt:
//   account.json                   {"cookie": "<the session cookie>", "user": {"id", "username", "display_name"}}
//   owned.txt                      one owned game id a line
//   games/<id>/game.json           the game record (id, title, slug, sellable {"type": "paid"} for a paid game…)
//   games/<id>/builds/<build>/<f>  the Windows build's file; its date is the release's
// An answer names the user when the Cookie header holds the session cookie. The owned list and the
// download address need it, and a paid game's build is given only when it is owned. A download
// address is signed and the file host serves ranges.
package stubs.stores

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.URLDecoder
import java.util.zip.ZipFile
import org.json.JSONArray
import org.json.JSONObject

class GameJoltStandIn(private val root: File) {
    fun attach(server: HttpServer) {
        server.createContext("/gamejolt.com/site-api/") { ex -> ex.use { api(it, it.requestURI.rawPath.removePrefix("/gamejolt.com/site-api")) } }
        server.createContext("/gamejolt.net/data/") { ex -> ex.use { data(it, it.requestURI.rawPath.removePrefix("/gamejolt.net/data/")) } }
    }

    private val account get() = JSONObject(File(root, "account.json").readText())

    private fun signedIn(ex: HttpExchange) =
        ex.requestHeaders.getFirst("Cookie").orEmpty().split(';').map { it.trim() }.contains(account.getString("cookie"))

    private fun owned() = File(root, "owned.txt").takeIf { it.isFile }?.readLines().orEmpty().map { it.trim() }.filter { it.isNotEmpty() }

    private fun games(): List<JSONObject> = File(root, "games").listFiles().orEmpty().sortedBy { it.name }
        .mapNotNull { File(it, "game.json").takeIf { f -> f.isFile }?.let { f -> JSONObject(f.readText()) } }

    private fun game(id: String) = games().firstOrNull { it.optString("id") == id }

    private fun mayDownload(ex: HttpExchange, game: JSONObject) =
        signedIn(ex) && (game.optJSONObject("sellable")?.optString("type") != "paid" || game.optString("id") in owned())

    private fun builds(gameId: String): List<File> =
        File(root, "games/$gameId/builds").listFiles().orEmpty().mapNotNull { it.listFiles()?.firstOrNull() }.sortedBy { it.parentFile.name }

    private fun api(ex: HttpExchange, path: String) {
        val q = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val page = q["page"]?.toIntOrNull() ?: 1
        val parts = path.trim('/').split('/')
        val payload: JSONObject = when {
            path == "/web/search/games" ->
                JSONObject().put("games", JSONArray(if (page == 1) games().filter { it.optString("title").contains(q["q"].orEmpty(), true) } else emptyList()))
            path == "/web/library/games/owned/@${account.getJSONObject("user").getString("username")}" -> {
                if (!signedIn(ex)) return send(ex, 403, JSONObject())
                val mine = games().filter { it.optString("id") in owned() }
                JSONObject().put("games", JSONArray(if (page == 1) mine else emptyList())).put("totalGamesCount", mine.size)
            }
            path == "/web/discover/games" -> JSONObject().put("games", JSONArray(if (page == 1) games() else emptyList()))
            parts.size == 5 && path.startsWith("/web/discover/games/overview/") -> {
                val id = parts[4]
                game(id) ?: return send(ex, 404, JSONObject())
                val files = builds(id)
                JSONObject().put("packages", JSONArray().put(JSONObject().put("id", 1).put("title", "Windows")))
                    .put("releases", JSONArray(files.map { f ->
                        JSONObject().put("id", f.parentFile.name.toLong()).put("version_number", f.parentFile.name).put("published_on", f.lastModified())
                    }))
                    .put("builds", JSONArray(files.map { f ->
                        JSONObject().put("id", f.parentFile.name.toLong()).put("game_package_id", 1).put("game_release_id", f.parentFile.name.toLong())
                            .put("os_windows", true).put("primary_file", JSONObject().put("filename", f.name).put("filesize", f.length()))
                    }))
                    .put("launchOptions", JSONArray(files.map { f ->
                        val exe = ZipFile(f).use { z -> z.entries().asSequence().map { it.name }.firstOrNull { it.endsWith(".exe", true) } }
                        JSONObject().put("game_build_id", f.parentFile.name.toLong()).put("os", "windows").put("executable_path", exe.orEmpty())
                    }))
            }
            parts.size == 6 && path.startsWith("/web/discover/games/builds/get-download-url/") && ex.requestMethod == "POST" -> {
                val build = parts[5]
                val gameId = File(root, "games").listFiles().orEmpty().firstOrNull { File(it, "builds/$build").isDirectory }?.name
                val g = gameId?.let { game(it) } ?: return send(ex, 404, JSONObject())
                if (!mayDownload(ex, g)) return send(ex, 403, JSONObject())
                val file = "$gameId/$build/${File(root, "games/$gameId/builds/$build").listFiles()!!.first().name}"
                JSONObject().put("url", "https://gamejolt.net/data/$file?key=${sign(file)}")
            }
            else -> return send(ex, 404, JSONObject())
        }
        val body = JSONObject().put("payload", payload)
        if (signedIn(ex)) body.put("user", account.getJSONObject("user"))
        send(ex, 200, body)
    }

    private fun data(ex: HttpExchange, path: String) {
        val parts = path.split('/')
        val f = File(root, "games/${parts[0]}/builds/${parts.getOrNull(1)}/${parts.getOrNull(2)}")
        if (parts.size != 3 || !f.isFile || ex.requestURI.rawQuery != "key=${sign(path)}") return send(ex, 404, JSONObject())
        val from = ex.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.substringBefore('-')?.toLongOrNull() ?: 0L
        if (from >= f.length() && from > 0) return send(ex, 416, JSONObject())
        ex.sendResponseHeaders(if (from > 0) 206 else 200, f.length() - from)
        f.inputStream().use { input -> input.skip(from); ex.responseBody.use { input.copyTo(it) } }
    }

    /** The key a download address is signed with, as a file host signs its addresses. */
    private fun sign(file: String) = Integer.toHexString((file + account.getString("cookie")).hashCode())

    private fun send(ex: HttpExchange, code: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}
