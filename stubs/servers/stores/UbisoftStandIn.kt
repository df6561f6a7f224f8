// Stand-in for Ubisoft's web services (outside servers, not rebuilt here), served by
// StoreServerStandIn under its StoreHosts base: public-ubiservices.ubi.com (profile sessions, the
// profile, the Connect GraphQL library) and store.ubisoft.com (the store's product search). It
// answers from <root>/ubisoft:
//   account.json   {"ticket" (the web sign-in's), "session_ticket", "session_id", "profile_id",
//                   "user_id", "name"}
//   owned.json     the GraphQL library's game nodes (id, spaceId, name, coverUrl…)
//   catalog.json   the store's products as product search hits (id, name, price, image…)
//   cloud/<product id>/entity.json  the product's cloud save record (entityId, revision, name, obj)
//   cloud/<product id>/slots/<name> the record's slot files (as uploaded: deflated)
// A session is opened for the web ticket sent as "ubi_v1 t=<ticket>" with an Ubi-AppId; the
// profile, library and cloud records need the session's ticket and id. A record is written only
// at its current revision. Slot files go through the addresses UbisoftEngineStandIn signs; an
// upload's Content-MD5 must match its body.
package stubs.stores

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

class UbisoftStandIn(private val root: File) {
    fun attach(server: HttpServer) {
        server.createContext("/public-ubiservices.ubi.com/") { ex -> ex.use { services(it, it.requestURI.rawPath.removePrefix("/public-ubiservices.ubi.com")) } }
        server.createContext("/store.ubisoft.com/api/product-search") { ex -> ex.use { search(it) } }
    }

    private val account get() = JSONObject(File(root, "account.json").readText())

    private fun list(name: String) = File(root, name).takeIf { it.isFile }?.let { JSONArray(it.readText()) } ?: JSONArray()

    private fun services(ex: HttpExchange, path: String) {
        val acc = account
        val auth = ex.requestHeaders.getFirst("Authorization").orEmpty()
        if (SLOT.matches(path)) return slot(ex, path, acc)
        if (ex.requestHeaders.getFirst("Ubi-AppId").isNullOrEmpty()) return send(ex, 400, JSONObject().put("message", "no application"))
        val inSession = auth.equals("ubi_v1 t=${acc.getString("session_ticket")}", ignoreCase = true) &&
            ex.requestHeaders.getFirst("Ubi-SessionId") == acc.getString("session_id")
        when {
            path == "/v3/profiles/sessions" && ex.requestMethod == "POST" -> {
                if (auth != "ubi_v1 t=${acc.getString("ticket")}") return send(ex, 401, JSONObject().put("message", "invalid ticket"))
                send(ex, 200, JSONObject().put("ticket", acc.getString("session_ticket")).put("sessionId", acc.getString("session_id"))
                    .put("profileId", acc.getString("profile_id")).put("userId", acc.getString("user_id"))
                    .put("nameOnPlatform", acc.getString("name")).put("expiration", java.time.Instant.now().plusSeconds(10_800).toString()))
            }
            !inSession -> send(ex, 401, JSONObject().put("message", "invalid session"))
            path == "/v3/profiles/me" -> send(ex, 200, JSONObject().put("nameOnPlatform", acc.getString("name")))
            path == "/v1/profiles/me/uplay/graphql" && ex.requestMethod == "POST" -> {
                val variables = JSONObject(ex.requestBody.readBytes().decodeToString()).optJSONObject("variables") ?: JSONObject()
                val all = list("owned.json")
                val from = variables.optInt("offset")
                val page = (from until minOf(all.length(), from + variables.optInt("limit", 50))).map { all.getJSONObject(it) }
                send(ex, 200, JSONObject().put("data", JSONObject().put("viewer", JSONObject().put("games",
                    JSONObject().put("nodes", JSONArray(page)).put("totalCount", all.length())))))
            }
            path == "/v1/profiles/${acc.getString("profile_id")}/entities" -> {
                val name = ex.requestURI.rawQuery.orEmpty().substringAfter("name=", "").substringBefore('&')
                send(ex, 200, JSONObject().put("entities", JSONArray(records().map { JSONObject(it.readText()) }.filter { it.optString("name") == name })))
            }
            path.startsWith("/v1/profiles/entities/") && ex.requestMethod == "PUT" -> {
                val file = records().firstOrNull { JSONObject(it.readText()).optString("entityId") == path.substringAfterLast('/') }
                    ?: return send(ex, 404, JSONObject().put("message", "no such entity"))
                val record = JSONObject(file.readText())
                val body = JSONObject(ex.requestBody.readBytes().decodeToString())
                if (body.optInt("revision") != record.optInt("revision")) return send(ex, 409, JSONObject().put("message", "revision moved"))
                file.writeText(record.put("revision", record.optInt("revision") + 1).put("obj", body.getJSONObject("obj")).toString())
                send(ex, 200, record)
            }
            else -> send(ex, 404, JSONObject().put("message", "not found"))
        }
    }

    private fun records(): List<File> = File(root, "cloud").listFiles().orEmpty().map { File(it, "entity.json") }.filter { it.isFile }

    /** A slot file through a signed address: read, or written when its Content-MD5 matches. */
    private fun slot(ex: HttpExchange, path: String, acc: JSONObject) {
        val sig = ex.requestURI.rawQuery.orEmpty().substringAfter("sig=", "")
        val (_, product, name) = SLOT.matchEntire(path)!!.destructured
        if (sig != sign(acc, path)) return send(ex, 403, JSONObject().put("message", "bad signature"))
        val file = File(root, "cloud/$product/slots/$name")
        if (ex.requestMethod == "PUT") {
            val body = ex.requestBody.readBytes()
            val md5 = java.util.Base64.getEncoder().encodeToString(java.security.MessageDigest.getInstance("MD5").digest(body))
            if (ex.requestHeaders.getFirst("Content-MD5") != md5) return send(ex, 400, JSONObject().put("message", "md5 mismatch"))
            file.parentFile!!.mkdirs()
            file.writeBytes(body)
            return send(ex, 200, JSONObject())
        }
        if (!file.isFile) return send(ex, 404, JSONObject().put("message", "no such slot"))
        val bytes = file.readBytes()
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    companion object {
        private val SLOT = Regex("/v1/profiles/([^/]+)/slots/(\\d+)/([^/]+)")

        /** The signature of a slot address, as UbisoftEngineStandIn hands it out for the session. */
        fun sign(account: JSONObject, path: String): String =
            java.security.MessageDigest.getInstance("MD5").digest((path + account.getString("session_ticket")).toByteArray())
                .joinToString("") { "%02x".format(it) }
    }

    private fun search(ex: HttpExchange) {
        val q = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        if (q["platform"] != "pc") return send(ex, 200, JSONObject().put("hits", JSONArray()).put("total", 0))
        val all = list("catalog.json")
        val from = q["start"]?.toIntOrNull() ?: 0
        val page = (from until minOf(all.length(), from + (q["sz"]?.toIntOrNull() ?: 24))).map { all.getJSONObject(it) }
        send(ex, 200, JSONObject().put("hits", JSONArray(page)).put("total", all.length()))
    }

    private fun send(ex: HttpExchange, code: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}
