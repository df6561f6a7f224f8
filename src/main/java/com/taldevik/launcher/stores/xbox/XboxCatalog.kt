/*
 * Turns Microsoft Store product JSON into Xbox catalog entries and decides whether the account
 * owns each product or gets it through a subscription. access checks a library snapshot and
 * resolves each entitlement, following satisfiedByProductId links, to "owned" or "gamepass". That
 * map is passed to products, search and featured. These fetch DisplayCatalog data in batches of 25
 * and turn each product, through product, into a CatalogItem with pc, cloud, access and format
 * flags in extra. mergeEditions then folds cloud-only entries into native PC entries that share a
 * normalized title, and cloudCatalog supplies the id sets that decide streaming.
 */
package com.taldevik.launcher.stores.xbox

import com.taldevik.launcher.stores.CatalogItem
import kotlin.streams.toList
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreNet
import java.net.URI
import java.net.URLEncoder
import java.time.Duration
import java.time.Instant
import java.time.OffsetDateTime
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * Extension accessors for [CatalogItem]: `xboxPc` / `xboxCloud` / `xboxCloudId`. Xbox-specific
 * metadata are stored in the open [extra] map.
 */
val CatalogItem.xboxPc: Boolean get() = (extra["pc"] != "0") // default native
/**
 * Only the exact value "1" counts; a missing key means false, whereas a missing "pc" key makes
 * xboxPc true.
 */
val CatalogItem.xboxCloud: Boolean get() = extra["cloud"] == "1"
/**
 * Falls back to the item id when cloudId is missing or empty, so a launch id is always available.
 */
val CatalogItem.xboxCloudId: String get() = extra["cloudId"]?.ifEmpty { null } ?: id

/** Normalize a title for cross-service matching (lowercase, alphanumeric only). */
private fun mergeEditionsKey(s: String): String {
    // Keeps only letter and digit code points, so "Game: Two" and "game two" both become
    // "gametwo".
    val k = s.lowercase().codePoints().filter { Character.isLetterOrDigit(it) }.toList()
        .joinToString("") { String(Character.toChars(it)) }
    // A title with no letters or digits, such as "!!!", keeps its lowercase trimmed form instead
    // of an empty key that every such title would share.
    return if (k.isEmpty()) s.lowercase().trim() else k
}

/**
 * Merge native PC catalog entries with cloud-only ones by normalized title.
 * - Decorate the native entry with `cloud=1` + `cloudId` when matched.
 * - Drop cloud-only entries that match a native title.
 * - If the matched cloud edition is owned and the native one is not, mark the native entry owned
 *   with access=owned.
 * - De-duplicate cloud-only editions (prefer owned).
 */
fun mergeEditions(games: List<CatalogItem>): List<CatalogItem> {
    // Keys of all native PC entries; any cloud-only entry whose key is in this set is dropped
    // below.
    val nativeKeys = games.filter { it.xboxPc }
        .map { mergeEditionsKey(it.title) }.toSet()

    // Picks one cloud-only entry per key. Because true sorts before false in descending order,
    // owned entries win, and the stable sort leaves the first input entry as the winner among
    // equals.
    val cloudOnly = games.filter { !it.xboxPc && it.xboxCloud }
        .groupBy { mergeEditionsKey(it.title) }
        .mapValues { (_, list) ->
            list.sortedByDescending { it.owned }.first()
        }

    // Output keeps input order; native entries always stay (possibly decorated), and cloud-only
    // entries stay only as their key's chosen representative.
    return games.mapNotNull { item ->
        val key = mergeEditionsKey(item.title)
        // cloudOnly holds only non-PC entries, so for a native item this is a different cloud-only
        // edition with the same key.
        val cloudVersion = cloudOnly[key]
        if (item.xboxPc) {
            // A native entry that already streams keeps its own cloudId; otherwise the cloud-only
            // edition's id becomes the launch id.
            if (cloudVersion != null) {
                // Native version takes priority; decorate with cloud metadata.
                val converted = item.copy(extra = item.extra + mapOf("cloud" to "1", "cloudId" to (if (item.xboxCloud) item.extra["cloudId"].orEmpty() else cloudVersion.id)))
                // Example: a native "gamepass" entry matched with an owned cloud edition becomes
                // owned, with access=owned and subscription=false.
                if (cloudVersion.owned && !item.owned) converted.copy(
                    owned = true,
                    extra = converted.extra + ("access" to "owned"),
                    subscription = false,
                ) else converted
            } else item
        } else {
            // The identity check (!==) keeps only the chosen representative, so lesser duplicates
            // with the same key are dropped, as is any entry that has a native match.
            if (key in nativeKeys || (cloudVersion != null && cloudVersion !== item)) null else item
        }
    }
}

object XboxCatalog {
    /**
     * Matched case-insensitively as a prefix of PackageFamilyName in product to flag
     * backward-compatible titles.
     */
    const val BACK_COMPAT_IDENTITY = "Xbox360BackwardCompatibil"
    /**
     * matches needs the whole string to fit, so ids are uppercased before every check.
     */
    private val productId = Regex("[A-Z0-9]{12}")
    /**
     * Plan ids allowed in the snapshot's subscriptions list; when one appears as
     * satisfiedByProductId, the chain ends in a plan.
     */
    private val plans = setOf("CFQ7TTC0KGQ8","CFQ7TTC0KHS0","CFQ7TTC0P85B","CFQ7TTC0K5DJ","CFQ7TTC0K6L8","CFQ7TTC10QFD")
    /**
     * Display names used for includedWith; one id in plans has no entry here and so yields no
     * name.
     */
    private val pcPlans = mapOf(
        "CFQ7TTC0KGQ8" to "PC Game Pass",
        "CFQ7TTC0KHS0" to "Game Pass Ultimate",
        "CFQ7TTC0P85B" to "Xbox Game Pass Premium",
        "CFQ7TTC0K5DJ" to "Xbox Game Pass Essential",
        "CFQ7TTC10QFD" to "Xbox Game Pass (Starter Edition)")

    // Package formats that can be installed.
    internal fun installableFormat(format: String) =
        format.equals("MSIXVC", true) || format.equals("EAPPX", true) || format.equals("EAPPXBUNDLE", true)

    // Maps library products to "owned" or "gamepass".
    fun access(
        json: JSONObject,
        account: String,
        market: String,
        now: Instant = Instant.now(),
        report: (String) -> Unit = {},
    ): Map<String, String> {
        // Any mismatch throws IllegalArgumentException, and a missing key throws from the
        // JSONObject getters, so a foreign or malformed snapshot is rejected whole.
        require(json.getInt("schema") == 1 && json.getString("account") == account && json.getString("market") == market)
        // Age in whole seconds; a checkedAt that is later than now gives a negative value.
        val age = Duration.between(timestamp(json.getString("checkedAt")), now).seconds
        // Allows up to 60 seconds in the future and under 300 seconds old: 299 seconds passes, 300
        // throws.
        require(age in -60..299)
        // Null when the key is absent, which makes activePlan treat every plan without its own
        // record as inactive; an empty array gives an empty set.
        val active = if (!json.has("subscriptions")) null else json.getJSONArray("subscriptions").let { subscriptions ->
            require(subscriptions.length() <= plans.size)
            // seen catches plans listed twice.
            val seen = HashSet<String>(); val result = mutableSetOf<String>()
            for (index in 0 until subscriptions.length()) {
                val subscription = subscriptions.getJSONObject(index)
                val plan = subscription.getString("productId")
                // An unknown or repeated plan throws and fails the whole snapshot.
                require(plan in plans && seen.add(plan))
                val status = subscription.getString("status")
                val end = timestamp(subscription.getString("endDate"))
                // A plan counts only with status exactly "Active" and an end date strictly after
                // now.
                if (status == "Active" && end.isAfter(now)) result.add(plan)
            }
            result.toSet()
        }
        // LinkedHashMap keeps entitlement order, which carries into the returned map.
        val entitlements = json.getJSONArray("entitlements"); val records = LinkedHashMap<String, JSONObject>()
        // More than 10,000 entries throws instead of being truncated.
        require(entitlements.length() <= 10_000)
        val invalid = HashSet<String>()
        for (index in 0 until entitlements.length()) {
            // Elements that are not objects are skipped without being added to invalid.
            val entitlement = entitlements.optJSONObject(index) ?: continue
            val identity = entitlement.optString("productId")
            // Each required field must have the right JSON type, endDate must parse, and
            // satisfiedByProductId must be null or a well-formed id.
            val valid = productId.matches(identity) &&
                entitlement.opt("status") is String && entitlement.opt("isTrial") is Boolean &&
                entitlement.opt("special") is Boolean && entitlement.opt("sharingSource") is String &&
                runCatching { timestamp(entitlement.getString("endDate")) }.isSuccess &&
                (entitlement.isNull("satisfiedByProductId") || productId.matches(entitlement.optString("satisfiedByProductId"))) &&
                identity !in records && identity !in invalid
            // A product id seen twice invalidates every copy: the second fails the "not in
            // records" test, lands in invalid and removes the first, and later copies fail the
            // "not in invalid" test.
            if (valid) records[identity] = entitlement else { invalid.add(identity); records.remove(identity) }
        }
        val access = mutableMapOf<String, String>()
        // Records whose resolution is null (inactive, plan records, broken chains) are left out of
        // the map.
        for (identity in records.keys) accessKind(invalid, records, now, active, identity)?.let { access[identity] = it }
        // Counts records that point at a known plan which is not active; the count is used only in
        // the report.
        val invalidPlans = records.values.count { it.optString("satisfiedByProductId") in plans &&
            !activePlan(records, active, now, it.optString("satisfiedByProductId")) }
        // invalid is total minus kept records, so it includes skipped non-objects and both copies
        // of a duplicate.
        report("library entitlements=${entitlements.length()} invalid=${entitlements.length() - records.size} " +
            "restricted=${records.values.count { !active(now, it) }} unverified-plan=$invalidPlans " +
            "owned=${access.values.count { it == "owned" }} gamepass=${access.values.count { it == "gamepass" }}")
        return access.toMap()
    }

    /**
     * Grants nothing to trials, special or shared entitlements, any status other than "Active", or
     * an end date at or before now.
     */
    private fun active(now: Instant, entitlement: JSONObject) =
        entitlement.getString("status") == "Active" && !entitlement.getBoolean("isTrial") &&
            !entitlement.getBoolean("special") && entitlement.getString("sharingSource") == "None" &&
            timestamp(entitlement.getString("endDate")).isAfter(now)

    /**
     * A plan's own entitlement record, when present, takes precedence over the subscriptions list;
     * the list is used only when no such record exists.
     */
    private fun activePlan(records: LinkedHashMap<String, JSONObject>, active: Set<String>?, now: Instant, plan: String) =
        records[plan]?.let { active(now, it) } ?: (active ?: emptySet()).contains(plan)

    /**
     * Walks the satisfiedByProductId chain from identity up to a root product or a plan.
     */
    private fun accessKind(
        invalid: HashSet<String>, records: LinkedHashMap<String, JSONObject>, now: Instant,
        active: Set<String>?, identity: String, seen: Set<String> = emptySet(),
    ): String? {
        // seen stops cycles, and the walk gives up after 16 links.
        if (identity in invalid || identity in seen || seen.size >= 16) return null
        val entitlement = records[identity] ?: return null
        if (!active(now, entitlement)) return null
        // No parent makes this record the root: it is "owned" unless it is itself a plan. Example:
        // A satisfied by B, and B has no parent, so B is owned and A resolves to "owned".
        val parent = entitlement.optString("satisfiedByProductId").takeIf { it.isNotBlank() && it != "null" } ?: return identity.takeUnless { it in plans }?.let { "owned" }
        if (parent in invalid) return null
        // A plan ends the chain: "gamepass" when the plan is active, otherwise no access.
        if (parent in plans) return if (activePlan(records, active, now, parent)) "gamepass" else null
        // Any other parent must itself be a valid, active record for access to flow down.
        return accessKind(invalid, records, now, active, parent, seen + identity)
    }

    /**
     * Needs an ISO-8601 text with an offset; anything else throws DateTimeParseException.
     */
    private fun timestamp(raw: String) = OffsetDateTime.parse(raw).toInstant()

    /**
     * Each item's market is overwritten with the market argument, since the right side of + wins
     * over the value that product wrote.
     */
    fun products(ids: List<String>, access: Map<String, String> = emptyMap(),
                 market: String = Xodus.market()): List<CatalogItem>
            = rawProducts(ids, market).mapNotNull { product(it, access)?.let { item -> item.copy(extra = item.extra + ("market" to market)) } }

    // Launch art URLs for a single product.
    fun launchArt(id: String, market: String = Xodus.market()): List<String> {
        // Uppercased so that a lowercase id still passes the productId check in productBatches.
        val product = rawProducts(listOf(id.uppercase()), market).firstOrNull() ?: return emptyList()
        return launchArtUrls(product)
    }

    // Hero and screenshot art from trusted Microsoft image hosts, in purpose order.
    internal fun launchArtUrls(product: JSONObject): List<String> {
        // Only the first localized entry is used.
        val localized = objects(product.optJSONArray("LocalizedProperties")).firstOrNull()
        // Orders images SuperHeroArt, TitledHeroArt, Screenshot, Hero; the stable sort keeps
        // source order within each purpose, and "//" URIs get https prepended.
        return objects(localized?.optJSONArray("Images"))
            .filter { it.optString("ImagePurpose") in listOf("SuperHeroArt", "TitledHeroArt", "Screenshot", "Hero") }
            .sortedBy { listOf("SuperHeroArt", "TitledHeroArt", "Screenshot", "Hero").indexOf(it.optString("ImagePurpose")) }
            .mapNotNull { image -> val raw = image.optString("Uri")
                "https:$raw".takeIf { raw.startsWith("//") } ?: raw }
            .mapNotNull { candidate ->
                val uri = runCatching { URI(candidate) }.getOrNull() ?: return@mapNotNull null
                // Drops malformed URIs and anything not https on the two store-images hosts or
                // carrying user info or an explicit port; keeps at most 12 distinct URLs.
                uri.takeIf { it.scheme == "https" &&
                    it.host in setOf("store-images.s-microsoft.com", "store-images.microsoft.com") &&
                    it.userInfo == null && it.port == -1 }?.toString()
            }.distinct().take(12)
    }

    // Raw DisplayCatalog product objects for the given ids.
    fun rawProducts(ids: List<String>, market: String = Xodus.market()): List<JSONObject>
        = productBatches(ids, market) { it }

    /**
     * Ids are uppercased, filtered and deduplicated, then split into batches of 25: 60 ids give
     * batches of 25, 25 and 10 on up to 4 threads, while a single batch runs on the caller's
     * thread.
     */
    fun <T> productBatches(ids: List<String>, market: String = Xodus.market(),
                           map: (List<JSONObject>) -> List<T>): List<T> =
        ids.map(String::uppercase).filter(productId::matches).distinct()
            .chunked(25).let { batches ->
                if (batches.size <= 1) batches.flatMap { fetchBatch(market, map, it) }
                else Executors.newFixedThreadPool(4).let { pool ->
                    try {
                        // Submitted all at once; the pool size caps concurrency.
                        val tasks = batches.map { batch -> pool.submit(Callable { fetchBatch(market, map, batch) }) }
                        // Results are joined in batch order; each get waits up to 60 seconds and
                        // otherwise throws TimeoutException, and a failed task rethrows its own
                        // cause. shutdownNow then interrupts whatever is still running.
                        tasks.flatMap { try { it.get(60, TimeUnit.SECONDS) } catch (e: ExecutionException) { throw e.cause ?: e } }
                    } finally { pool.shutdownNow() }
                }
            }

    /**
     * One DisplayCatalog request per batch; a null response makes get throw.
     */
    private fun <T> fetchBatch(market: String, transform: (List<JSONObject>) -> List<T>, batch: List<String>): List<T> {
        val item = get("https://displaycatalog.mp.microsoft.com/v7.0/products?bigIds=" +
            batch.joinToString(",") + "&market=$market&languages=en-us,neutral")
        // Drops products whose id was not requested in this batch before transform sees the list.
        return transform(objects(item.optJSONArray("Products")).filter { it.optString("ProductId").uppercase() in batch })
    }

    fun search(query: String, access: Map<String, String>): List<CatalogItem> {
        // A query shaped like a product id becomes a direct lookup and skips the length rule.
        if (productId.matches(query.uppercase())) return products(listOf(query.uppercase()), access)
        // Other queries must be 2 to 100 characters long; anything else returns no results without
        // a request.
        if (query.length !in 2..100) return emptyList()
        val url = "https://apps.microsoft.com/api/products/search?query=" +
            URLEncoder.encode(query, "UTF-8") + "&mediaType=games&age=all&price=all&category=all&subscription=all&gl=${Xodus.market()}&hl=en-us"
        // At most 60 ids, which products fetches as three batches.
        return products(objects(get(url).optJSONArray("productsList")).map { it.optString("productId") }.take(60), access)
    }

    fun featured(access: Map<String, String>): List<CatalogItem> {
        val url = "https://apps.microsoft.com/api/Reco/GetComputedProductsList?listName=TopTrending&pgNo=1&noItems=12&filteredCategories=AllProducts&mediaType=Games&gl=${Xodus.market()}&hl=en-us&exp=0"
        // At most 24 ids are passed on to products.
        return products(objects(get(url).optJSONArray("productsList")).map { it.optString("productId") }.take(24), access)
    }

    /**
     * Null for non-games, bad ids, missing localization, blank titles, or products that neither
     * install on PC nor stream.
     */
    internal fun product(item: JSONObject, access: Map<String, String>, cloud: XboxCloudCatalog? = null): CatalogItem? {
        val pid = item.optString("ProductId").uppercase()
        if (!productId.matches(pid) || item.optString("ProductType") != "Game") return null
        val localized = objects(item.optJSONArray("LocalizedProperties")).firstOrNull() ?: return null
        val title = localized.optString("ProductTitle"); if (title.isBlank()) return null
        // Trial and pre-order SKUs are skipped; a missing flag is not true, so the SKU counts.
        val allPackages = objects(item.optJSONArray("DisplaySkuAvailabilities"))
            .mapNotNull { it.optJSONObject("Sku")?.optJSONObject("Properties") }
            .filter { it.opt("IsTrial") != true && it.opt("IsPreOrder") != true }
            .flatMap { objects(it.optJSONArray("Packages")) }
        // Installability, format and size come from packages that declare a Windows.Desktop
        // dependency.
        val desktopPackages = allPackages.filter { package_ ->
            objects(package_.optJSONArray("PlatformDependencies")).any { it.optString("PlatformName") == "Windows.Desktop" }
        }
        // Packages in XVC format or with a Windows.Xbox dependency, used only for
        // backward-compatible sizes.
        val xboxPackages = allPackages.filter { package_ ->
            package_.optString("PackageFormat").equals("XVC", true) ||
                objects(package_.optJSONArray("PlatformDependencies")).any { it.optString("PlatformName") == "Windows.Xbox" }
        }
        val installable = desktopPackages.any { installableFormat(it.optString("PackageFormat")) }
        // Checked only on desktop packages.
        val backCompatibility = desktopPackages.any { it.optString("PackageFamilyName").startsWith(BACK_COMPAT_IDENTITY, true) }
        val installableFile = desktopPackages.firstOrNull { installableFormat(it.optString("PackageFormat")) }
        val packageFormat = installableFile?.optString("PackageFormat").orEmpty()
        // False whenever no cloud catalog is given; products never passes one, so items built
        // there always get cloud=0.
        val streams = cloud?.streams(pid, access[pid] ?: "") == true
        // Streaming alone keeps a product that cannot be installed.
        if (!installable && !streams) return null
        val images = objects(localized.optJSONArray("Images"))
        // First affirmation whose product id has a display name in pcPlans; empty when none does.
        val acquisitionPlan = objects(localized.optJSONObject("EligibilityProperties")?.optJSONArray("Affirmations"))
            .firstNotNullOfOrNull { pcPlans[it.optString("AffirmationProductId")] }.orEmpty()
        // Null when the product is not in the access map, giving owned=false, subscription=false
        // and an empty access flag.
        val entitlement = access[pid]
        return CatalogItem(Store.XBOX, pid, title, image(images, "SuperHeroArt", "Hero", "BoxArt"),
            image(images, "TitledPoster", "Poster", "BoxArt"),
            storeUrl = "https://www.xbox.com/games/store/$pid", developer = localized.optString("DeveloperName"),
            publisher = localized.optString("PublisherName"), description = localized.optString("ProductDescription"), owned = entitlement == "owned",
            sizeBytes = if (installable) {
                // Backward-compatible titles report their size on the Xbox packages.
                val backCompatibilitySize = if (backCompatibility) xboxPackages.maxOfOrNull { it.optLong("MaxDownloadSizeInBytes") } else null
                // The backward-compatible size is used only when positive. Example: an Xbox
                // maximum of 0 with a desktop maximum of 5000000000 gives 5000000000.
                backCompatibilitySize?.takeIf { it > 0 }
                    ?: desktopPackages.maxOfOrNull { it.optLong("MaxDownloadSizeInBytes") } ?: 0L
            } else 0L,
            extra = mapOf("market" to Xodus.market(), "access" to entitlement.orEmpty(), "pc" to flag(installable),
                "cloud" to flag(streams), "format" to packageFormat),
            subscription = entitlement == "gamepass", includedWith = acquisitionPlan)
    }

    /**
     * Tries purposes in order and takes the first image of each; if that URL fails the host check,
     * the next purpose is tried, and the result is null when none passes.
     */
    private fun image(images: List<JSONObject>, vararg purposes: String) =
        purposes.firstNotNullOfOrNull { wanted ->
            images.firstOrNull { it.optString("ImagePurpose") == wanted }?.optString("Uri")
                ?.let { raw -> ("https:$raw".takeIf { raw.startsWith("//") } ?: raw)
                    .let { url -> runCatching { URI(url) }.getOrNull() }
                    ?.takeIf { uri ->
                        uri.scheme == "https" && uri.host in setOf("store-images.s-microsoft.com", "store-images.microsoft.com") &&
                            uri.userInfo == null && uri.port == -1 }?.toString() }
        }

    /**
     * Id of the list that becomes XboxCloudCatalog.gamePass.
     */
    private const val CLOUD_GAME_PASS = "29a81209-df6f-41fd-a528-2ae6b91f719c"
    /**
     * Id of the list that becomes XboxCloudCatalog.all.
     */
    private const val CLOUD_ALL = "ce573635-7c18-4d0c-9d68-90b932393470"
    /**
     * Both lists are fetched one after the other; if either is missing, the call throws and no
     * partial catalog is returned.
     */
    fun cloudCatalog(market: String = Xodus.market()): XboxCloudCatalog {
        fun list(id: String) = StoreNet.get("https://catalog.gamepass.com/sigls/v2?id=$id&language=en-us&market=$market")
            ?.let { JSONArray(it) }
            ?.let { arr -> (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.optString("id")?.uppercase() }
                .filter(productId::matches).toSet() }
            ?: error("Xbox cloud list unavailable")
        return XboxCloudCatalog(list(CLOUD_GAME_PASS), list(CLOUD_ALL))
    }
    // xbox.com cloud launch URL built from a slug of the title and the cloud id.
    fun cloudUrl(id: String, title: String, cloudId: String = id): String {
        // Runs of characters outside a-z0-9 become one hyphen, trimmed at both ends: "Game: Two!"
        // gives "game-two".
        fun slug(raw: String) = raw.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-')
        // A title with no usable characters becomes the slug "game".
        return "https://www.xbox.com/play/launch/${slug(title).ifEmpty { "game" }}/$cloudId"
    }

    /**
     * Matches the "1"/"0" values that the xboxPc and xboxCloud accessors read.
     */
    internal fun flag(value: Boolean) = if (value) "1" else "0"
    /**
     * Skips elements that are not objects; a null array gives an empty list.
     */
    fun objects(array: JSONArray?) = array?.let { (0 until it.length()).mapNotNull(it::optJSONObject) }.orEmpty()
    /**
     * A null response throws IllegalStateException with a user-facing message; a body that is not
     * JSON throws JSONException.
     */
    private fun get(url: String) = JSONObject(StoreNet.get(url) ?: error("Microsoft Store could not be reached. Try again."))
}
