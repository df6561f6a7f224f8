// Stand-in for EA's web services (outside servers, not rebuilt here), served by StoreServerStandIn
// under its StoreHosts base: accounts.ea.com (the OAuth token exchange with PKCE) and the GraphQL
// service on service-aggregation-layer.juno.ea.com. It answers from <root>/ea:
//   account.json           {"client_id", "client_secret", "redirect", "code", "code_challenge",
//                           "access_token", "refresh_token", "player": {"pd", "player": {...}}}
//   owned.json             the owned game products (ownedGameProducts items)
//   entitlements.json      the account's legacy entitlements
//   offers.json            the catalogue's legacy offers
//   images/<slug>.json     a game's art
//   downloads.json         {"<offer id>": [{"buildId", "url"}, …]}: an offer's builds, newest first;
//                          downloadUrl gives an owned offer's build (the newest when buildId is "")
// GraphQL works as persisted queries do: a GET names the query by its SHA-256 and is refused until
// a POST has sent a query document with that hash and the operation's name. The answer holds only
// the fields the query document names.
package stubs.stores

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

class EaStandIn(private val root: File) {
    private val known = HashMap<String, String>()

    fun attach(server: HttpServer) {
        server.createContext("/accounts.ea.com/connect/token") { ex -> ex.use { token(it) } }
        server.createContext("/service-aggregation-layer.juno.ea.com/graphql") { ex -> ex.use { graphql(it) } }
    }

    private val account get() = JSONObject(File(root, "account.json").readText())

    private fun form(text: String) = text.split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun sha256(s: String) = MessageDigest.getInstance("SHA-256").digest(s.toByteArray())

    private fun token(ex: HttpExchange) {
        val acc = account
        val f = form(ex.requestBody.readBytes().decodeToString())
        val client = f["client_id"] == acc.getString("client_id") && f["client_secret"] == acc.getString("client_secret")
        val granted = when (f["grant_type"]) {
            "authorization_code" -> f["code"] == acc.getString("code") && f["redirect_uri"] == acc.getString("redirect") &&
                Base64.getUrlEncoder().withoutPadding().encodeToString(sha256(f["code_verifier"].orEmpty())) == acc.getString("code_challenge")
            "refresh_token" -> f["refresh_token"] == acc.getString("refresh_token")
            else -> false
        }
        if (!client || !granted) return send(ex, 400, JSONObject().put("error", "invalid_grant"))
        send(ex, 200, JSONObject().put("access_token", acc.getString("access_token")).put("refresh_token", acc.getString("refresh_token")).put("expires_in", 3600))
    }

    private fun list(name: String) = File(root, name).takeIf { it.isFile }?.let { JSONArray(it.readText()) } ?: JSONArray()

    private fun graphql(ex: HttpExchange) {
        if (ex.requestHeaders.getFirst("Authorization") != "Bearer ${account.getString("access_token")}") return send(ex, 401, JSONObject())
        val request = if (ex.requestMethod == "POST") JSONObject(ex.requestBody.readBytes().decodeToString())
        else form(ex.requestURI.rawQuery.orEmpty()).let { q ->
            JSONObject().put("operationName", q["operationName"]).put("variables", JSONObject(q["variables"] ?: "{}"))
                .put("extensions", JSONObject(q["extensions"] ?: "{}"))
        }
        val name = request.optString("operationName")
        val hash = request.optJSONObject("extensions")?.optJSONObject("persistedQuery")?.optString("sha256Hash").orEmpty()
        request.optString("query").takeIf { it.isNotEmpty() }?.let { query ->
            val hex = sha256(query).joinToString("") { "%02x".format(it) }
            if (hex != hash) return send(ex, 200, error("provided sha does not match query"))
            if (!Regex("""\b(query|mutation)\s+$name\b""").containsMatchIn(query)) return send(ex, 200, error("the query is not $name"))
            synchronized(known) { known[hash] = query }
        }
        val query = synchronized(known) { known[hash] } ?: return send(ex, 200, error("PersistedQueryNotFound"))
        val vars = request.optJSONObject("variables") ?: JSONObject()
        val acc = account
        val data: JSONObject = when (name) {
            "GetUserPlayer" -> JSONObject().put("me", acc.getJSONObject("player"))
            "getPreloadedOwnedGames" -> JSONObject().put("me", JSONObject().put("ownedGameProducts",
                JSONObject().put("items", if (vars.optString("next") == "0") list("owned.json") else JSONArray()).put("next", JSONObject.NULL)))
            "getLegacyEntitlements" -> JSONObject().put("me", JSONObject().put("legacyEntitlements",
                JSONObject().put("items", if (vars.optString("next") == "0") list("entitlements.json") else JSONArray()).put("next", JSONObject.NULL)))
            "getLegacyCatalogDefs" -> {
                val ids = vars.optJSONArray("offerIds")?.let { a -> (0 until a.length()).map { a.optString(it) } }.orEmpty()
                val offers = list("offers.json")
                JSONObject().put("legacyOffers", JSONArray((0 until offers.length()).map { offers.getJSONObject(it) }.filter { it.optString("offerId") in ids }))
            }
            "GameImages" -> JSONObject().put("game", File(root, "images/${vars.optString("gameSlug")}.json").takeIf { it.isFile }?.let { JSONObject(it.readText()) } ?: JSONObject.NULL)
            "downloadUrl" -> JSONObject().put("downloadUrl", download(vars.optString("offerId"), vars.optString("buildId"))
                ?: return send(ex, 200, error("no download of ${vars.optString("offerId")} for this account")))
            else -> return send(ex, 200, error("$name is not served here"))
        }
        send(ex, 200, JSONObject().put("data", named(data, Regex("[A-Za-z_][A-Za-z0-9_]*").findAll(query).map { it.value }.toSet())))
    }

    /** The download of build [buildId] ("" for the newest) of [offerId], when the account owns the offer. */
    private fun download(offerId: String, buildId: String): JSONObject? {
        val owned = list("owned.json")
        if ((0 until owned.length()).none { owned.getJSONObject(it).optString("originOfferId") == offerId }) return null
        val builds = File(root, "downloads.json").takeIf { it.isFile }?.let { JSONObject(it.readText()).optJSONArray(offerId) } ?: return null
        val build = (0 until builds.length()).map { builds.getJSONObject(it) }.firstOrNull { buildId.isEmpty() || it.optString("buildId") == buildId }
        return build?.let { JSONObject().put("url", it.getString("url")) }
    }

    /** [value] with only the fields [fields] names, as a GraphQL server answers the fields asked for. */
    private fun named(value: Any?, fields: Set<String>): Any? = when (value) {
        is JSONObject -> JSONObject().also { out -> value.keys().forEach { k -> if (k in fields) out.put(k, named(value.get(k), fields)) } }
        is JSONArray -> JSONArray((0 until value.length()).map { named(value.get(it), fields) })
        else -> value
    }

    private fun error(message: String) = JSONObject().put("errors", JSONArray().put(JSONObject().put("message", message)))

    private fun send(ex: HttpExchange, code: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}
