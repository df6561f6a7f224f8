// Stand-in for the stores' web APIs (outside servers that are not rebuilt here). It listens on a
// loopback port; setting the system property `taldevik.stores.base` (stores.StoreHosts) to its
// [base] sends every store request `https://host/path` to `<base>/host/path`. It answers from a
// folder on this machine. itch.io (api.itch.io), from <root>/itch:
//   profile.json                         {"api_key": "...", "user": {"id", "username", "display_name"}}
//   owned.tsv                            one owned game a line: download key id, game id
//   games/<id>/game.json                 the game record (id, title, min_price, url, cover_url, user…)
//   games/<id>/uploads/<upload id>/<f>   the upload's file; size and date come from the file, its
//                                        platform trait from its name (or for a zip the names
//                                        inside): .exe/.msi Windows, .apk Android, .dmg/.app macOS,
//                                        .x86_64/.sh/.AppImage/.tar.gz Linux
// A game's uploads are listed and served only through one of the user's download keys for that
// game (owned.tsv), or without a key when the game is free (min_price 0); else 403.
// [holdAt] holds a download partway until [release], so a test can act on it halfway.
// The boot movie repository (steamdeckrepo.com), from <root>/steamdeckrepo/posts/<id>: post.json
// (title, author, duration) and video.webm; /api/posts lists them (filtered by `q`).
package stubs.stores

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.RandomAccessFile
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.zip.ZipFile
import org.json.JSONArray
import org.json.JSONObject

class StoreServerStandIn(private val root: File) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** When set, a download stops after this many bytes of its file until [release] is called. */
    @Volatile var holdAt: Long? = null
    private val released = java.util.concurrent.CountDownLatch(1)

    fun release() = released.countDown()

    /** The value for `taldevik.stores.base`. */
    val base: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/api.itch.io/") { ex -> ex.use { itch(it, it.requestURI.rawPath.removePrefix("/api.itch.io")) } }
        server.createContext("/steamdeckrepo.com/") { ex -> ex.use { movieRepo(it, it.requestURI.rawPath.removePrefix("/steamdeckrepo.com")) } }
        GogStandIn(File(root, "gog")).attach(server)
        GameJoltStandIn(File(root, "gamejolt")).attach(server)
        UbisoftStandIn(File(root, "ubisoft")).attach(server)
        EaStandIn(File(root, "ea")).attach(server)
        XboxStandIn(File(root, "xbox")).attach(server)
        RockstarStandIn(File(root, "rockstar")).attach(server)
        server.start()
    }

    private val itchRoot get() = File(root, "itch")

    private fun query(ex: HttpExchange): Map<String, String> = ex.requestURI.rawQuery.orEmpty().split('&')
        .filter { '=' in it }
        .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun itchGame(id: String): JSONObject? =
        File(itchRoot, "games/$id/game.json").takeIf { it.isFile }?.let { JSONObject(it.readText()) }

    private fun itchUploads(gameId: String): List<File> =
        File(itchRoot, "games/$gameId/uploads").listFiles()?.flatMap { it.listFiles()?.toList().orEmpty() }.orEmpty()

    /** The user's download keys: (key id, game id) a line of owned.tsv. */
    private fun owned(): List<Pair<String, String>> = File(itchRoot, "owned.tsv").takeIf { it.isFile }?.readLines().orEmpty()
        .filter { it.isNotBlank() }.map { it.split('\t').let { (key, game) -> key to game } }

    /** Whether [gameId]'s uploads may be had with [downloadKey]: the user's key for that game, or none for a free game. */
    private fun mayDownload(gameId: String, downloadKey: String?): Boolean =
        if (downloadKey != null) (downloadKey to gameId) in owned() else itchGame(gameId)?.optInt("min_price", 0) == 0

    /** The platform traits of upload [f], read from its name or, for a zip, the names inside. */
    private fun traits(f: File): JSONArray {
        val names = if (f.name.endsWith(".zip")) ZipFile(f).use { z -> z.entries().toList().map { it.name } } else listOf(f.name)
        return JSONArray(names.mapNotNull { n ->
            when {
                n.endsWith(".exe", true) || n.endsWith(".msi", true) -> "p_windows"
                n.endsWith(".apk", true) -> "p_android"
                n.endsWith(".dmg", true) || ".app/" in n -> "p_osx"
                listOf(".x86_64", ".sh", ".AppImage", ".tar.gz").any { n.endsWith(it) } -> "p_linux"
                else -> null
            }
        }.distinct())
    }

    private fun refused(ex: HttpExchange) = send(ex, 403, JSONObject().put("errors", JSONArray().put("invalid download key")))

    private fun itch(ex: HttpExchange, path: String) {
        val profile = JSONObject(File(itchRoot, "profile.json").readText())
        if (ex.requestHeaders.getFirst("Authorization") != "Bearer ${profile.getString("api_key")}") {
            return send(ex, 401, JSONObject().put("errors", JSONArray().put("invalid key")))
        }
        val parts = path.trim('/').split('/')
        when {
            path == "/profile" -> send(ex, 200, JSONObject().put("user", profile.getJSONObject("user")))
            path == "/profile/owned-keys" -> {
                val keys = JSONArray()
                if ((query(ex)["page"] ?: "1") == "1") {
                    owned().forEach { (key, game) -> itchGame(game)?.let { keys.put(JSONObject().put("id", key).put("game", it)) } }
                }
                send(ex, 200, JSONObject().put("owned_keys", keys))
            }
            path == "/search/games" -> {
                val q = query(ex)["query"].orEmpty()
                val games = File(itchRoot, "games").listFiles().orEmpty().sortedBy { it.name }
                    .mapNotNull { itchGame(it.name) }.filter { it.optString("title").contains(q, ignoreCase = true) }
                send(ex, 200, JSONObject().put("games", JSONArray(games)))
            }
            parts.size == 2 && parts[0] == "games" ->
                itchGame(parts[1])?.let { send(ex, 200, JSONObject().put("game", it)) } ?: send(ex, 404, JSONObject().put("errors", JSONArray().put("not found")))
            parts.size == 3 && parts[0] == "games" && parts[2] == "uploads" -> {
                if (!mayDownload(parts[1], query(ex)["download_key_id"])) return refused(ex)
                val uploads = itchUploads(parts[1]).map { f ->
                    JSONObject().put("id", f.parentFile.name.toLong()).put("filename", f.name).put("size", f.length())
                        .put("type", "default").put("storage", "hosted").put("updated_at", f.lastModified().toString())
                        .put("traits", traits(f))
                }
                send(ex, 200, JSONObject().put("uploads", JSONArray(uploads)))
            }
            parts.size == 3 && parts[0] == "uploads" && parts[2] == "download" -> {
                val file = File(itchRoot, "games").listFiles().orEmpty()
                    .flatMap { itchUploads(it.name) }.firstOrNull { it.parentFile.name == parts[1] }
                    ?: return send(ex, 404, JSONObject().put("errors", JSONArray().put("not found")))
                if (!mayDownload(file.parentFile.parentFile.parentFile.name, query(ex)["download_key_id"])) return refused(ex)
                val from = ex.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.substringBefore('-')?.toLongOrNull() ?: 0L
                if (from >= file.length() && from > 0) return send(ex, 416, JSONObject())
                ex.sendResponseHeaders(if (from > 0) 206 else 200, file.length() - from)
                RandomAccessFile(file, "r").use { raf ->
                    raf.seek(from)
                    val buf = ByteArray(64 * 1024)
                    ex.responseBody.use { out ->
                        var sent = from
                        while (true) {
                            val n = raf.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n)
                            sent += n
                            if (holdAt?.let { sent >= it } == true) { out.flush(); released.await() }
                        }
                    }
                }
            }
            else -> send(ex, 404, JSONObject().put("errors", JSONArray().put("not found")))
        }
    }

    /**
     * The boot movie repository (steamdeckrepo.com), from <root>/steamdeckrepo/posts/<id>: post.json
     * (title, author, duration) and video.webm. /api/posts lists the posts whose title holds `q`.
     */
    private fun movieRepo(ex: HttpExchange, path: String) {
        val posts = File(root, "steamdeckrepo/posts").listFiles().orEmpty().sortedBy { it.name }
        when {
            path == "/api/posts" -> {
                val q = query(ex)["q"].orEmpty()
                val listed = posts.map { dir ->
                    JSONObject(File(dir, "post.json").readText()).put("id", dir.name)
                        .put("video", "https://steamdeckrepo.com/videos/${dir.name}.webm")
                }.filter { it.optString("title").contains(q, ignoreCase = true) }
                send(ex, 200, JSONObject().put("posts", JSONArray(listed)).put("last_page", 1))
            }
            path.startsWith("/videos/") -> {
                val video = File(root, "steamdeckrepo/posts/${path.removePrefix("/videos/").removeSuffix(".webm")}/video.webm")
                if (!video.isFile) return send(ex, 404, JSONObject())
                ex.sendResponseHeaders(200, video.length())
                ex.responseBody.use { out -> video.inputStream().use { it.copyTo(out) } }
            }
            else -> send(ex, 404, JSONObject())
        }
    }

    private fun send(ex: HttpExchange, code: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    override fun close() {
        release()
        server.stop(0)
    }
}
