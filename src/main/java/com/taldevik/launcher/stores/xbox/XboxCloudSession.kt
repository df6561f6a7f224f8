/*
 * Holds one Xbox Cloud Gaming session per process and uses it to map store product ids to cloud
 * title ids. A session is built either by get, from the JSON that Xodus.run returns, or by
 * fromMainProcess, from a Bundle that toBundle and fromBundle encode and decode. titleList and
 * titleFor send their calls through request, which uses the session's base URI and bearer token.
 * Their results are cached in volatile fields keyed by account, and clear resets the session and
 * both caches together.
 */
package com.taldevik.launcher.stores.xbox

import android.content.Context
import android.os.Bundle
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

object XboxCloudSession {
    /**
     * Last session built or received; it is reused only while its account matches and it is still
     * fresh.
     */
    @Volatile
    private var session: Session? = null

    /**
     * Product id to title id pairs found by lookup or by name, kept for one account; a different
     * account replaces the whole map.
     */
    @Volatile
    private var looked: Pair<String, MutableMap<String, String>>? = null

    /**
     * Catalog for one account only, so switching accounts forces a new GET.
     */
    @Volatile
    private var titles: Pair<String, Titles>? = null

    /**
     * Anchored at the end, so one pass strips only one trailing suffix from an uppercased
     * alphanumeric key.
     */
    private val EDITION_WORDS = Regex("(STANDARD|DELUXE|PREMIUM|ULTIMATE|GOLD|COMPLETE|DEFINITIVE|ENHANCED|ANNIVERSARY|GAMEOFTHEYEAR|GOTY)?EDITION$|GAMEPREVIEW$|FORWINDOWS(10)?$|XBOXSERIESXS$|XBOXONE$|PC$")

    class Region(val name: String, val baseUri: String, val isDefault: Boolean)

    class Session(
        val account: String,
        val token: String,
        val offering: String,
        val baseUri: String,
        val regionList: List<Region>,
        val userToken: String?,
        internal val expiresAt: Long,
        val osName: String = "windows"
    ) {
        // A session counts as stale 300 000 ms (five minutes) before expiresAt; with expiresAt =
        // now + 200 000 it is already not fresh.
        val fresh get() = System.currentTimeMillis() < expiresAt - 300_000

        val regions get() = regionList.size

        // An unknown region name keeps the current base URI; the token, the regions and the expiry
        // carry over to the copy unchanged.
        fun forStream(regionName: String, os: String): Session {
            val gateway = regionList.firstOrNull { it.name == regionName } ?: Region("", baseUri, false)
            return Session(account, token, offering, gateway.baseUri, regionList, userToken, expiresAt, os)
        }
    }

    /**
     * Regions are flattened into three parallel arrays by index. osName is not written, so
     * fromBundle always yields "windows".
     */
    internal fun toBundle(s: Session): Bundle = Bundle().apply {
        putString("account", s.account)
        putString("token", s.token)
        putString("offering", s.offering)
        putString("baseUri", s.baseUri)
        putString("userToken", s.userToken)
        putLong("expiresAt", s.expiresAt)
        putStringArrayList("regionNames", ArrayList(s.regionList.map { it.name }))
        putStringArrayList("regionUris", ArrayList(s.regionList.map { it.baseUri }))
        putBooleanArray("regionDefaults", s.regionList.map { it.isDefault }.toBooleanArray())
    }

    internal fun fromBundle(b: Bundle): Session {
        val names = b.getStringArrayList("regionNames").orEmpty()
        val uris = b.getStringArrayList("regionUris").orEmpty()
        val defaults = b.getBooleanArray("regionDefaults") ?: BooleanArray(0)
        // Names set the count; a missing URI becomes "" and a missing default becomes false.
        val regions = names.mapIndexed { i, n -> Region(n, uris.getOrElse(i) { "" }, defaults.getOrElse(i) { false }) }
        // A missing expiresAt reads as 0, which gives a session that is never fresh.
        return Session(
            b.getString("account").orEmpty(),
            b.getString("token").orEmpty(),
            b.getString("offering").orEmpty(),
            b.getString("baseUri").orEmpty(),
            regions,
            b.getString("userToken"),
            b.getLong("expiresAt")
        )
    }

    fun titles(session: Session): Map<String, String> = titleList(session).ids

    class Titles(val ids: Map<String, String>, val entitled: Set<String>)

    fun titleList(session: Session, fresh: Boolean = false): Titles {
        /**
         * Returns the cached catalog unless fresh is true or the cache belongs to another account.
         */
        if (!fresh) titles?.let { if (it.first == session.account) return it.second }
        val reply = request(session, "GET", "/v2/titles")
        if (reply.status != 200) error("Xbox Cloud Gaming answered ${reply.status}")

        val results = JSONObject(reply.body).optJSONArray("results") ?: JSONArray()
        val ids = mutableMapOf<String, String>()
        val entitled = mutableSetOf<String>()
        for (i in 0 until results.length()) {
            val title = results.optJSONObject(i) ?: continue
            val details = title.optJSONObject("details")
            val productId = details?.optString("productId")?.uppercase().orEmpty()
            val titleId = title.optString("titleId")
            // Keeps only 12-character uppercase alphanumeric product ids with a non-blank title id
            // of at most 64 characters.
            if (!Regex("[A-Z0-9]{12}").matches(productId) || titleId.isBlank() || titleId.length > 64) continue
            // When a product id appears more than once, the first title id wins.
            ids.putIfAbsent(productId, titleId)
            // Titles that are owned and titles that are free both count as entitled.
            if (details?.optBoolean("hasEntitlement") == true || details?.optBoolean("isFreeInStore") == true) {
                entitled += productId
            }
        }
        return Titles(ids, entitled).also { titles = session.account to it }
    }

    /**
     * The Cloud Gaming title id for a product id: the catalog first, then a POST lookup by product id,
     * then a single catalog title id that matches the name key. Found ids are cached per account.
     */
    fun titleFor(session: Session, productId: String, name: String = "", log: (String) -> Unit = {}): String? {
        val id = productId.uppercase()
        val entries = titles(session)
        entries[id]?.let { return it }
        // The map is looked up by reference, so later writes to cache update looked directly.
        val cache = looked?.takeIf { it.first == session.account }?.second
            ?: HashMap<String, String>().also { looked = session.account to it }
        cache[id]?.let { return it }

        // A failed request or an unparsable body leaves reply or results null and does not throw.
        // The catalog fetch above can still throw.
        val reply = runCatching {
            request(
                session, "POST", "/v2/titles",
                JSONObject().put("alternateIds", JSONArray().put(id)).put("alternateIdType", "productId").toString()
            )
        }.getOrNull()
        val results = reply?.takeIf { it.status == 200 }?.let { runCatching { JSONObject(it.body).optJSONArray("results") }.getOrNull() }
        val title = results?.optJSONObject(0)
        val titleId = title?.optString("titleId").orEmpty()
        val resolved = title?.optJSONObject("details")?.optString("productId")?.uppercase().orEmpty()
        // The value -1 marks a missing reply or a missing results array; the resolved product id
        // is only logged.
        log("title lookup $id: http ${reply?.status ?: -1}, results ${results?.length() ?: -1}, title ${titleId.ifEmpty { "-" }}, product ${resolved.ifEmpty { "-" }}")
        // Only the first result is used, and it is cached under the requested id.
        if (titleId.isNotBlank() && titleId.length <= 64) return titleId.also { cache[id] = it }

        // Three passes peel up to three suffixes. "Sky Fort: Gold Edition (Xbox One)" becomes
        // SKYFORTGOLDEDITIONXBOXONE, then SKYFORTGOLDEDITION, then SKYFORT.
        val name = nameKey(name)
        if (name.length >= 4) {
            // Compares the key against catalog title ids themselves, uppercased. Keys shorter than
            // four characters skip this step.
            val matches = entries.values.filter { it.uppercase() == name }.distinct()
            log("title by name $name: ${matches.joinToString().ifEmpty { "none" }}")
            // Accepts the match only when it is unique; no match or several matches give null.
            matches.singleOrNull()?.let { return it.also { titleId -> cache[id] = titleId } }
        }
        return null
    }

    internal fun nameKey(name: String) = Regex("[^A-Z0-9]").replace(name.uppercase(), "")
        .replace(EDITION_WORDS, "")
        .replace(EDITION_WORDS, "")
        .replace(EDITION_WORDS, "")

    fun clear() {
        session = null
        titles = null
        looked = null
    }

    /**
     * Returns null when no bundle arrives, or when the bundle is for another account or already
     * stale. An "error" entry is rethrown as IllegalStateException. Only an accepted session is
     * cached.
     */
    fun fromMainProcess(app: Context, account: String, timeoutSeconds: Long = 90): Session? {
        session?.let { current ->
            if (current.account == account && current.fresh) return current
        }
        val bundle = XboxCloudTokenService.request(app, account, timeoutSeconds) ?: return null
        bundle.getString("error")?.let { error(it) }
        val resolved = fromBundle(bundle)
        if (resolved.account != account || !resolved.fresh) return null
        return resolved.also { session = it }
    }

    /**
     * Synchronized so that concurrent callers do not each run the token fetch. A schema other than
     * 1 or an account mismatch fails require. The gateway is the default region, else the first
     * region; no regions at all throws.
     */
    @Synchronized
    fun get(app: Context, account: String): Session {
        session?.let { current ->
            if (current.account == account && current.fresh) return current
        }

        val json = Xodus.run(app, listOf("cloud-token"), 60L)
        require(json.getInt("schema") == 1 && json.getString("account") == account)
        val regions = json.getJSONArray("regions").let { list ->
            List(list.length()) { list.getJSONObject(it) }
                .map { Region(it.getString("name"), it.getString("baseUri"), it.optBoolean("isDefault")) }
        }
        val gateway = regions.firstOrNull { it.isDefault } ?: regions.firstOrNull() ?: error("No Xbox Cloud Gaming region")

        // The lifetime is clamped to at most one day, and a missing value gives 0. 3600 gives a
        // session that stays fresh for 55 minutes. Any lifetime under 300 s is stale at once, so
        // every get refetches.
        val lifetime = json.optLong("durationInSeconds").coerceIn(0, 86400)
        // userToken is null when the JSON holds null or an empty string.
        return Session(
            account,
            json.getString("gsToken"),
            json.getString("offering"),
            gateway.baseUri,
            regions,
            json.optString("userToken").takeIf { !json.isNull("userToken") && it.isNotEmpty() },
            System.currentTimeMillis() + lifetime * 1000
        ).also { session = it }
    }

    /**
     * Sends a JSON request with the bearer token and returns the status with the body decoded as
     * UTF-8. Connecting may take up to 15 s and reading up to 30 s.
     */
    fun request(session: Session, method: String, path: String, body: String? = null): Reply {
        val connection = (URL("${session.baseUri}$path").openConnection() as HttpURLConnection)
        try {
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            connection.requestMethod = method
            connection.setRequestProperty("Authorization", "Bearer ${session.token}")
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("X-Gssv-Client", "XboxComBrowser")
            connection.setRequestProperty("X-MS-Device-Info", deviceInfo(session.osName))
            if (body != null) {
                connection.doOutput = true
                // toByteArray encodes the body as UTF-8, which matches the decoding of the reply.
                connection.outputStream.use { it.write(body.toByteArray()) }
            }

            val status = connection.responseCode
            // Error statuses read errorStream, which may be null; that gives an empty body and not
            // an exception.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val bytes = stream?.use { it.readBytes() } ?: ByteArray(0)
            // The whole body is read before this size check, and a body over 16 000 000 bytes
            // throws.
            require(bytes.size <= 16_000_000)
            return Reply(status, bytes.toString(Charsets.UTF_8))
        } finally {
            // Disconnects on both success and exception.
            connection.disconnect()
        }
    }

    /**
     * Builds a fixed description of a browser client, and only the OS name changes between calls.
     */
    private fun deviceInfo(os: String) = JSONObject()
        .put(
            "appInfo",
            JSONObject().put(
                "env",
                JSONObject()
                    .put("clientAppId", "www.xbox.com")
                    .put("clientAppType", "browser")
                    .put("clientAppVersion", "21.1.98")
                    .put("clientSdkVersion", "8.5.3")
                    .put("httpEnvironment", "prod")
                    .put("sdkInstallId", "")
            )
        )
        .put(
            "dev",
            JSONObject()
                .put("hw", JSONObject().put("make", "Microsoft").put("model", "unknown").put("sdktype", "web"))
                .put("os", JSONObject().put("name", os).put("ver", "22631.2715").put("platform", "desktop"))
                .put(
                    "displayInfo",
                    JSONObject().put(
                        "dimensions",
                        JSONObject().put("widthInPixels", 1920).put("heightInPixels", 1080)
                    ).put("pixelDensity", JSONObject().put("dpiX", 2).put("dpiY", 2))
                )
                .put("browser", JSONObject().put("browserName", "chrome").put("browserVersion", "119.0"))
        ).toString()

    /**
     * Raw HTTP status and body text; callers check the status themselves.
     */
    class Reply(val status: Int, val body: String)
}
