// Stand-in for GOG's web services (outside servers, not rebuilt here), served by StoreServerStandIn
// under its StoreHosts base: auth.gog.com (token), embed.gog.com (user data, owned games),
// api.gog.com (products, download links), cdn.gog.com (installer parts), remote-config.gog.com
// (a game client's cloud save locations) and cloudstorage.gog.com (cloud saves). It answers from
// <root>/gog:
//   account.json                        {"client_id", "client_secret", "code", "access_token",
//                                        "refresh_token", "user_id", "username"}
//   owned.txt                           one owned product id a line
//   games/<id>/product.json             the product record (id, title, images, links…)
//   games/<id>/windows/<version>/<f>    the Windows installer's parts of each version; the highest
//                                       version is offered
//   clients/<client id>.json            a game client's remote config (its cloudStorage locations)
//   cloud/<user id>/<client id>/<name>  the cloud's save files, as uploaded (gzip taken off); the
//                                       listing gives each file's MD5 and time
// The token exchange checks the client and the code; every other call checks the bearer token, and
// installers and their parts are given only for owned games. A part's address is signed with the
// token that asked for it, as CDN addresses are, and the CDN serves ranges.
package stubs.stores

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

class GogStandIn(private val root: File) {
    fun attach(server: HttpServer) {
        for (host in listOf("auth.gog.com", "embed.gog.com", "api.gog.com", "cdn.gog.com", "remote-config.gog.com", "cloudstorage.gog.com")) {
            server.createContext("/$host/") { ex -> ex.use { answer(it, host, it.requestURI.rawPath.removePrefix("/$host")) } }
        }
    }

    private val account get() = JSONObject(File(root, "account.json").readText())

    private fun query(ex: HttpExchange): Map<String, String> = ex.requestURI.rawQuery.orEmpty().split('&')
        .filter { '=' in it }
        .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun owned(): List<String> = File(root, "owned.txt").takeIf { it.isFile }?.readLines().orEmpty().map { it.trim() }.filter { it.isNotEmpty() }

    private fun product(id: String): JSONObject? =
        File(root, "games/$id/product.json").takeIf { it.isFile }?.let { JSONObject(it.readText()) }

    /** The newest version folder of [id]'s Windows installer. */
    private fun installer(id: String): File? =
        File(root, "games/$id/windows").listFiles()?.filter { it.isDirectory }?.maxByOrNull { it.name }

    private fun answer(ex: HttpExchange, host: String, path: String) {
        val acc = account
        val q = query(ex)
        if (host == "auth.gog.com" && path == "/token") {
            val client = q["client_id"] == acc.getString("client_id") && q["client_secret"] == acc.getString("client_secret")
            val granted = when (q["grant_type"]) {
                "authorization_code" -> q["code"] == acc.getString("code")
                "refresh_token" -> q["refresh_token"] == acc.getString("refresh_token")
                else -> false
            }
            if (!client || !granted) return send(ex, 400, JSONObject().put("error", "invalid_grant"))
            return send(ex, 200, JSONObject().put("access_token", acc.getString("access_token")).put("refresh_token", acc.getString("refresh_token"))
                .put("user_id", acc.getString("user_id")).put("expires_in", 3600))
        }
        val parts = path.trim('/').split('/')
        if (host == "cdn.gog.com") {
            val part = File(root, "games/${parts[0]}/windows/${parts.getOrNull(1)}/${parts.getOrNull(2)}")
            return if (parts.size == 3 && parts[0] in owned() && q["sig"] == sign(path, acc) && part.isFile) file(ex, part)
            else send(ex, 403, JSONObject().put("error", "forbidden"))
        }
        if (host == "remote-config.gog.com") {
            val config = File(root, "clients/${parts.last()}.json")
            return if (parts.size == 4 && config.isFile) send(ex, 200, JSONObject(config.readText())) else send(ex, 404, JSONObject())
        }
        if (ex.requestHeaders.getFirst("Authorization") != "Bearer ${acc.getString("access_token")}") {
            return send(ex, 401, JSONObject().put("error", "invalid_token"))
        }
        when {
            host == "embed.gog.com" && path == "/userData.json" ->
                send(ex, 200, JSONObject().put("username", acc.getString("username")).put("userId", acc.getString("user_id")))
            host == "embed.gog.com" && path == "/user/data/games" -> send(ex, 200, JSONObject().put("owned", JSONArray(owned())))
            host == "api.gog.com" && path == "/products" -> {
                val ids = q["ids"].orEmpty().split(',')
                send(ex, 200, JSONObject().put("products", JSONArray(ids.mapNotNull { product(it) })))
            }
            host == "api.gog.com" && parts.size == 2 && parts[0] == "products" && parts[1] in owned() -> {
                val p = product(parts[1]) ?: return send(ex, 404, JSONObject())
                val dir = installer(parts[1])
                val installers = JSONArray()
                if (dir != null) {
                    val files = dir.listFiles().orEmpty().sortedBy { it.name }
                    installers.put(JSONObject().put("id", "installer_windows_en").put("name", p.optString("title")).put("os", "windows")
                        .put("language", "en").put("version", dir.name).put("total_size", files.sumOf { it.length() })
                        .put("files", JSONArray(files.mapIndexed { i, f ->
                            JSONObject().put("id", "en1installer$i").put("size", f.length()).put("downlink", "/downlink/${parts[1]}/${dir.name}/${f.name}")
                        })))
                }
                send(ex, 200, JSONObject(p.toString()).put("downloads", JSONObject().put("installers", installers).put("patches", JSONArray())))
            }
            host == "api.gog.com" && parts.size == 4 && parts[0] == "downlink" && parts[1] in owned() ->
                "/${parts[1]}/${parts[2]}/${parts[3]}".let { send(ex, 200, JSONObject().put("downlink", "https://cdn.gog.com$it?sig=${sign(it, acc)}")) }
            host == "cloudstorage.gog.com" && parts.size >= 3 && parts[0] == "v1" && parts[1] == acc.getString("user_id") -> cloud(ex, parts)
            else -> send(ex, 404, JSONObject().put("error", "not_found"))
        }
    }

    private fun sign(path: String, acc: JSONObject) = Integer.toHexString((path + acc.getString("access_token")).hashCode())

    private fun send(ex: HttpExchange, code: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    /** [f] from the Range header's start on. */
    private fun file(ex: HttpExchange, f: File) {
        val from = ex.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.substringBefore('-')?.toLongOrNull() ?: 0L
        if (from >= f.length() && from > 0) return send(ex, 416, JSONObject())
        ex.sendResponseHeaders(if (from > 0) 206 else 200, f.length() - from)
        f.inputStream().use { input -> input.skip(from); ex.responseBody.use { input.copyTo(it) } }
    }

    /** The cloud of one game client: list, HEAD, GET or PUT of a file named by the rest of the path. */
    private fun cloud(ex: HttpExchange, parts: List<String>) {
        val dir = File(root, "cloud/${parts[1]}/${parts[2]}")
        val name = parts.drop(3).joinToString("/") { URLDecoder.decode(it, "UTF-8") }
        val f = File(dir, name)
        fun md5(b: ByteArray) = java.security.MessageDigest.getInstance("MD5").digest(b).joinToString("") { "%02x".format(it) }
        when {
            name.isEmpty() && ex.requestMethod == "GET" -> {
                val files = dir.walkTopDown().filter { it.isFile }.sortedBy { it.path }.map {
                    JSONObject().put("name", it.relativeTo(dir).path).put("hash", md5(it.readBytes()))
                        .put("last_modified", java.time.Instant.ofEpochMilli(it.lastModified()).toString())
                }.toList()
                val bytes = JSONArray(files).toString().toByteArray()
                ex.sendResponseHeaders(200, bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
            ex.requestMethod == "PUT" -> {
                val body = ex.requestBody.readBytes()
                val raw = if (ex.requestHeaders.getFirst("Content-Encoding") == "gzip") java.util.zip.GZIPInputStream(body.inputStream()).readBytes() else body
                f.parentFile.mkdirs()
                f.writeBytes(raw)
                ex.sendResponseHeaders(201, -1)
            }
            !f.isFile -> ex.sendResponseHeaders(404, -1)
            else -> {
                ex.responseHeaders.add("ETag", md5(f.readBytes()))
                ex.responseHeaders.add("Last-Modified", java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME.format(
                    java.time.Instant.ofEpochMilli(f.lastModified()).atZone(java.time.ZoneOffset.UTC)))
                if (ex.requestMethod == "HEAD") return ex.sendResponseHeaders(200, -1)
                val packed = java.io.ByteArrayOutputStream().also { out -> java.util.zip.GZIPOutputStream(out).use { it.write(f.readBytes()) } }.toByteArray()
                ex.responseHeaders.add("Content-Encoding", "gzip")
                ex.sendResponseHeaders(200, packed.size.toLong())
                ex.responseBody.use { it.write(packed) }
            }
        }
    }
}
