/*
 * Wraps one GraphQL endpoint's account, library, catalog, artwork, download and entitlement
 * operations behind plain Kotlin calls. Every public method builds a variables object, passes it
 * through call, and reads its own field from the returned data object. Most missing fields become
 * empty strings, empty lists or null rather than errors. Query text is loaded from classpath
 * resources into a shared, lock-guarded cache, and its hash is recomputed for each request. The
 * owned-games and legacy-entitlement listings follow a server cursor for at most fifty pages,
 * while the parse functions work on an already fetched data object.
 */
package com.taldevik.launcher.stores.ea

import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject

/**
 * EA's Juno GraphQL: who is signed in, what they own, where the files are. Every call is first a
 * GET with the persisted-query hash; a POST carrying the full query is the retry when that fails.
 */
object EaApi {

    private const val GRAPHQL = "https://service-aggregation-layer.juno.ea.com/graphql"
    /**
     * Only the artwork request sends this; freeOffer sends its own fixed locale and country.
     */
    private const val LOCALE = "DEFAULT"

    /**
     * Read and written only inside synchronized(queries) in query, and entries are never removed,
     * so each name's file is read at most once per process.
     */
    private val queries = HashMap<String, String>()

    /** The query document, one resource file per operation, cached after the first read. */
    internal fun query(name: String): String = synchronized(queries) {
        // A missing resource throws IllegalStateException before anything is stored, so a later
        // call tries to read it again.
        queries[name] ?: (EaApi::class.java.getResourceAsStream("/ea/graphql/$name.gql")
            ?.use { String(it.readBytes(), Charsets.UTF_8) }
            ?: error("missing query $name")).also { queries[name] = it }
    }

    /** The persisted-query extension: the SHA-256 of the query document. */
    private fun persisted(name: String) = JSONObject().put(
        "persistedQuery", JSONObject().put("version", 1)
            .put("sha256Hash", EaCrypto.hex(EaCrypto.sha256(query(name).toByteArray()))),
    ).toString()

    /**
     * Returns the data object of the final response, or throws EaApiException; the same variables
     * go into both the GET and the POST attempt.
     */
    internal fun call(token: String, name: String, variables: JSONObject): JSONObject {
        val auth = mapOf("Authorization" to "Bearer $token", "Accept" to "application/json")
        var r = EaHttp.request(
            Uri.parse(GRAPHQL).buildUpon()
                .appendQueryParameter("extensions", persisted(name))
                .appendQueryParameter("operationName", name)
                .appendQueryParameter("variables", variables.toString())
                .build().toString(),
            headers = auth,
        )
        // runCatching turns an empty or non-JSON body into null instead of an exception, which
        // then triggers the POST retry.
        var body = runCatching { JSONObject(r.text) }.getOrNull()
        // The POST is sent when the GET status is not ok, the body is not JSON, or the body has an
        // errors key, even if it also carries data.
        if (!r.ok || body == null || body.has("errors")) {
            r = EaHttp.request(
                GRAPHQL, "POST", auth + ("Content-Type" to "application/json"),
                JSONObject().put("extensions", JSONObject(persisted(name)))
                    .put("variables", variables).put("operationName", name)
                    .put("query", query(name)).toString().toByteArray(),
            )
            body = runCatching { JSONObject(r.text) }.getOrNull()
        }
        // Only the last response's status is checked, so a 401 on the GET followed by a successful
        // POST still succeeds.
        if (r.status == 401) throw EaApiException(401, "EA refused the session")
        if (body == null) throw EaApiException(r.status, "EA gave no answer to $name (${r.status})")
        // Only the first error's message is reported, and any error fails the whole call even when
        // data is also present.
        body.optJSONArray("errors")?.optJSONObject(0)?.let {
            throw EaApiException(r.status, "$name: ${it.optString("message")}")
        }
        return body.optJSONObject("data") ?: throw EaApiException(r.status, "$name returned no data")
    }

    class Player(val userId: String, val personaId: String, val displayName: String, val eaId: String)

    fun player(token: String): Player {
        /**
         * userId comes from me.pd and personaId from player.psd; if player is absent, personaId,
         * displayName and eaId are all empty strings.
         */
        val me = call(token, "GetUserPlayer", JSONObject()).optJSONObject("me")
            ?: throw EaApiException(0, "no player")
        val p = me.optJSONObject("player")
        return Player(
            me.optString("pd"), p?.optString("psd") ?: "", p?.optString("displayName") ?: "",
            p?.optString("uniqueName")?.ifEmpty { p.optString("displayName") } ?: "",
        )
    }

    /** One page of the owned games, and the cursor of the next. */
    internal fun parseOwned(page: JSONObject): Pair<List<OwnedProduct>, String?> {
        // A page without these objects gives no products and no cursor, which ends the loop in
        // owned.
        val owned = page.optJSONObject("me")?.optJSONObject("ownedGameProducts")
            ?: return emptyList<OwnedProduct>() to null
        val items = owned.optJSONArray("items") ?: JSONArray()
        val products = (0 until items.length()).mapNotNull { i ->
            val o = items.optJSONObject(i) ?: return@mapNotNull null
            val prod = o.optJSONObject("product") ?: return@mapNotNull null
            val b = prod.optJSONObject("baseItem")
            val methods = prod.optJSONObject("gameProductUser")?.optJSONArray("ownershipMethods")
            // An item without originOfferId is dropped by the non-local return from mapNotNull.
            // The name prefers the base item's non-blank title, with newlines replaced by spaces.
            // A JSON null comes back from optString as the text null, hence the checks against it.
            // downloadable defaults to true when absent, and trial is true only for a non-empty,
            // non-null trialType.
            OwnedProduct(
                offerId = o.optString("originOfferId").ifEmpty { return@mapNotNull null },
                productId = prod.optString("id"),
                name = (b?.optString("title").takeUnless { it.isNullOrBlank() } ?: prod.optString("name"))
                    .replace("\n", " ").trim(),
                slug = prod.optString("gameSlug"),
                baseSlug = b?.optString("baseGameSlug").orEmpty().takeIf { it != "null" } ?: "",
                gameType = b?.optString("gameType").orEmpty(),
                downloadable = prod.optBoolean("downloadable", true),
                trial = prod.optJSONObject("trialDetails")?.optString("trialType")
                    ?.let { it.isNotEmpty() && it != "null" } ?: false,
                ownership = methods?.let { a -> (0 until a.length()).map { a.optString(it) } } ?: emptyList(),
                productName = prod.optString("name").replace("\n", " ").trim(),
            )
        }
        // A blank or null cursor marks the last page.
        val next = owned.optString("next").takeIf { it.isNotBlank() && it != "null" }
        return products to next
    }

    class OwnedProduct(
        val offerId: String, val productId: String, val name: String,
        val slug: String, val baseSlug: String, val gameType: String,
        val downloadable: Boolean, val trial: Boolean,
        val ownership: List<String>, val productName: String = "",
    )

    fun owned(token: String): List<OwnedProduct> {
        val all = ArrayList<OwnedProduct>()
        /**
         * Starts from cursor 0; a null cursor stops the loop.
         */
        var next: String? = "0"
        var page = 0
        /**
         * Post-increment makes the cap exact: page values 0 to 49 pass, so at most 50 requests of
         * 100 items, or 5000 products.
         */
        while (next != null && page++ < 50) {
            val (products, after) = parseOwned(
                call(
                    token, "getPreloadedOwnedGames", JSONObject()
                    .put("isMac", false).put("limit", 100).put("next", next)
                    .put("type", JSONArray().put("DIGITAL_FULL_GAME").put("PACKAGED_FULL_GAME"))
                    .put("storefronts", JSONArray().put("EA"))
                    .put("platforms", JSONArray().put("PC")),
                ),
            )
            all.addAll(products)
            // The loop also ends when the server repeats the current cursor or returns an empty
            // page, so it does not keep requesting the same page up to the cap.
            next = after.takeIf { it != null && it != next && products.isNotEmpty() }
        }
        return all
    }

    class Offer(
        val offerId: String, val contentId: String, val displayName: String,
        val displayType: String, val downloadable: Boolean,
        val executePathOverride: String, val installCheckOverride: String, val executeParameters: String,
        val multiplayerId: String, val masterTitleId: String, val gameVersion: String,
        val cloudSaves: String, val locales: List<String>,
    )

    internal fun parseOffers(data: JSONObject): List<Offer> {
        /**
         * Entries that are not objects, or whose offerId is empty or null, are skipped.
         */
        val offers = data.optJSONArray("legacyOffers") ?: return emptyList()
        return (0 until offers.length()).mapNotNull { i ->
            val o = offers.optJSONObject(i) ?: return@mapNotNull null
            // Prefer the live build's version, else the first download's.
            val downloads = o.optJSONArray("downloads")
            // A case-insensitive LIVE download wins. With [{STAGING, 1.0}, {live, 1.2}] the
            // version is 1.2. The first download is used only when no LIVE entry exists. A LIVE
            // entry without gameVersion yields an empty string, not the fallback.
            val version = downloads?.let { arr ->
                (0 until arr.length())
                    .mapNotNull { j -> arr.optJSONObject(j) }
                    .firstOrNull { it.optString("downloadType").equals("LIVE", true) }
                    ?.optString("gameVersion")
            } ?: downloads?.optJSONObject(0)?.optString("gameVersion")
            val locales = o.optJSONArray("softwareLocales")
                ?.let { a -> (0 until a.length()).map { a.optString(it) } } ?: emptyList()
            Offer(
                offerId = (o.optString("offerId").takeIf { it != "null" } ?: "")
                    .ifEmpty { return@mapNotNull null },
                contentId = o.optString("contentId").takeIf { it != "null" } ?: "",
                displayName = o.optString("displayName").takeIf { it != "null" } ?: "",
                displayType = o.optString("displayType").takeIf { it != "null" } ?: "",
                downloadable = o.optBoolean("isDownloadable", true),
                executePathOverride = o.optString("executePathOverride").takeIf { it != "null" } ?: "",
                installCheckOverride = o.optString("installCheckOverride").takeIf { it != "null" } ?: "",
                executeParameters = o.optString("executeParameters").takeIf { it != "null" } ?: "",
                multiplayerId = o.optString("multiplayerId").takeIf { it != "null" } ?: "",
                masterTitleId = o.optString("primaryMasterTitleId").takeIf { it != "null" } ?: "",
                gameVersion = version.orEmpty().takeIf { it != "null" } ?: "",
                cloudSaves = o.optString("cloudSaveConfigurationOverride").takeIf { it != "null" } ?: "",
                locales = locales,
            )
        }
    }

    /**
     * Duplicates are removed first, then at most 50 ids go in each request. For example, 120
     * distinct ids make three calls of 50, 50 and 20, with results concatenated in that order. An
     * empty list makes no call.
     */
    fun offers(token: String, ids: List<String>): List<Offer> = ids.distinct().chunked(50).flatMap { batch ->
        parseOffers(
            call(token, "getLegacyCatalogDefs", JSONObject().put("offerIds", JSONArray(batch))),
        )
    }

    class Images(val tall: String?, val wide: String?, val logo: String?)

    /**
     * Walks every key but the last as nested objects and returns the last key's value only if it
     * starts with http. Any missing level yields null.
     */
    private fun path(o: JSONObject?, vararg keys: String): String? {
        var cur = o
        for (k in keys.dropLast(1)) cur = cur?.optJSONObject(k) ?: return null
        return cur?.optString(keys.last())?.takeIf { it.startsWith("http") }
    }

    internal fun parseImages(data: JSONObject): Images {
        val game = data.optJSONObject("game")
        val keyArt = game?.optJSONObject("keyArt")
        val packArt = game?.optJSONObject("packArt")
        // Each image tries its sources in order and takes the first usable link. Each one stays
        // null when none of its paths holds an http link.
        return Images(
            tall = path(packArt, "aspect9x16Image", "path") ?: path(keyArt, "aspect9x16Image", "path"),
            wide = path(keyArt, "aspect16x9Image", "path")
                ?: path(keyArt, "largestImage", "path")
                ?: path(packArt, "aspect2x1Image", "path"),
            logo = path(game, "primaryLogo", "largestImage", "path") ?: path(game, "primaryLogo", "path"),
        )
    }

    fun images(token: String, slug: String): Images = parseImages(
        call(token, "GameImages", JSONObject().put("gameSlug", slug).put("locale", LOCALE)),
    )

    /** The download link for an offer, optionally for a given build. */
    fun downloadUrl(token: String, offerId: String, buildId: String? = null): String {
        // A null buildId is sent as an empty string.
        val url = call(
            token, "downloadUrl", JSONObject().put("offerId", offerId).put("buildId", buildId ?: ""),
        ).optJSONObject("downloadUrl")?.optString("url")
        // Status 0 here means the request succeeded but the data held no usable link.
        if (url.isNullOrEmpty()) throw EaApiException(0, "EA gave no download link")
        return url
    }

    /** A build EA lists as available for an offer. */
    class Build(val buildId: String, val gameVersion: String, val liveDate: String)

    fun builds(token: String, offerId: String): List<Build> {
        /**
         * A missing array gives an empty list, and non-object entries are skipped; buildId is
         * taken as returned.
         */
        val arr = call(token, "availableBuilds", JSONObject().put("offerId", offerId))
            .optJSONArray("availableBuilds") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map { b ->
            Build(
                b.optString("buildId"),
                b.optString("gameVersion").takeIf { it != "null" } ?: "",
                b.optString("buildLiveDate"),
            )
        }
    }

    /** The free edition's offer id, or null when the game is not free to play. */
    fun freeOffer(token: String, slug: String): String? {
        // Pinned to en-us and US regardless of LOCALE.
        val vars = JSONObject()
            .put("slug", slug).put("locale", "en-us").put("overrideCountryCode", "US")
        val product = call(token, "GetGameProductOfferIds", vars)
            .optJSONObject("game")?.optJSONObject("lowestPriceGameProduct") ?: return null
        // A missing isFree counts as false, so the result is null.
        if (!product.optBoolean("isFree")) return null
        return product.optString("originOfferId").takeIf { it.isNotBlank() && it != "null" }
    }

    fun grantEntitlement(token: String, offerId: String): JSONObject {
        val vars = JSONObject().put(
            "input", JSONObject().put("offerId", offerId).put("source", "JUNO_PC_CLIENT"),
        )
        // Returns the grant object as sent by the server, without inspecting it.
        return call(token, "grantEntitlement", vars).optJSONObject("grantEntitlement")
            ?: throw EaApiException(0, "EA gave no answer to the grant")
    }

    fun legacyEntitlements(token: String): List<JSONObject> {
        val all = ArrayList<JSONObject>()
        var next: String? = "0"
        var page = 0
        while (next != null && page++ < 50) {
            val me = call(
                token, "getLegacyEntitlements", JSONObject()
                .put("limit", 100).put("next", next).put("storeFronts", JSONArray().put("EA")),
            ).optJSONObject("me") ?: break
            val entitlements = me.optJSONObject("legacyEntitlements") ?: break
            val items = entitlements.optJSONArray("items") ?: JSONArray()
            for (i in 0 until items.length()) items.optJSONObject(i)?.let { all.add(it) }
            // Paging stops on a blank or null cursor, a repeated cursor or an empty page; the
            // 50-page cap still applies.
            next = entitlements.optString("next").takeIf { it.isNotBlank() && it != "null" && it != next && items.length() > 0 }
        }
        return all
    }

    fun entitlements(token: String, group: String): JSONArray {
        // Requests only page 1 with size 100, so at most the first 100 entitlements of the group
        // are returned.
        val me = call(
            token, "sdkEntitlements", JSONObject()
            .put("productIds", JSONArray()).put("includeChildGroups", false)
            .put("groupNames", JSONArray().put(group)).put("entitlementTag", "")
            .put("pageSize", 100).put("pageNumber", 1),
        ).optJSONObject("me")?.optJSONObject("sdkEntitlements")
        // A missing me, sdkEntitlements or entitlements array yields an empty array.
        return me?.optJSONArray("entitlements") ?: JSONArray()
    }
}
