package com.taldevik.launcher.stores

import android.content.SharedPreferences
import java.text.Normalizer
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * A store's front page: the shelves (`cached`/`shelves`), every catalogue item, and the
 * persisted snapshot for cold starts, plus helpers that overlay a library on the shelves.
 *
 * The host store supplies a [fetch] that builds the whole catalog.
 * `shelves` adds the freshness policy, persisted snapshot and failed-fetch fallback around it.
 */
internal class StoreFront(
    private val store: Store,
    private val prefs: () -> SharedPreferences,
    private val fetch: () -> Catalog,
    private val key: String = "store_front",
    private val ttlMs: Long = 3 * 60 * 60 * 1000L,
) {
    /**
     * A fetched catalog: the shelves plus every catalogue item ([all] defaults to the shelves' items).
     */
    internal class Catalog(val shelves: StoreShelves, val all: List<CatalogItem> = shelves.all)

    companion object {
        /**
         * The `extra` key under which a matched library item records the id of the shelf entry
         * it replaced.
         */
        const val STORE_CARD = "storeCard"

        /**
         * The order must match the whatsNew, deals, free, trending order zipped in encode and
         * rebuilt in decode.
         */
        private val SHELVES = listOf("new", "deals", "free", "trending")

        /** Folds a title to one comparable key: trademark/registered/copyright marks, accents,
         *  case and punctuation drop away, and runs of non-word characters become single spaces. */
        fun titleKey(title: String): String {
            // Marks are removed before normalising, and underscores also become spaces. For
            // example, "Café™ II: Deluxe!" becomes "cafe ii deluxe".
            val noMarks = title.replace(Regex("[\\u2122\\u00AE\\u00A9]"), "")
            val folded = Normalizer.normalize(noMarks, Normalizer.Form.NFD)
                .replace(Regex("\\p{M}+"), "")
            // Locale.ROOT keeps case folding independent of the device locale, such as Turkish
            // dotted and dotless i.
            return folded.lowercase(Locale.ROOT).replace(Regex("[^\\p{L}\\p{N}]+"), " ").trim()
        }

        /**
         * Copy of `s` where every shelf entry for which [match] finds a counterpart in [library]
         * is replaced by that counterpart, see the list overload. Returns `s` unchanged when
         * [library] is null or empty.
         */
        fun markOwned(
            s: StoreShelves,
            library: List<CatalogItem>?,
            match: (CatalogItem, CatalogItem) -> Boolean,
        ): StoreShelves =
            if (library.isNullOrEmpty()) s else StoreShelves(
                markOwned(s.whatsNew, library, match),
                markOwned(s.deals, library, match),
                markOwned(s.free, library, match),
                markOwned(s.trending, library, match),
                art = s.art,
            )

        /**
         * Replaces each entry of [list] that [match] pairs with a [library] item by that library
         * item, filling its blank fields from the entry and tagging its `extra` with the entry's
         * id under [STORE_CARD]. The result keeps the first item per id.
         */
        fun markOwned(
            list: List<CatalogItem>,
            library: List<CatalogItem>?,
            match: (CatalogItem, CatalogItem) -> Boolean,
        ): List<CatalogItem> =
            if (library.isNullOrEmpty()) list else list.map { w ->
                val counterpart = library.firstOrNull { match(w, it) } ?: return@map w
                // The distinctBy below also merges two shelf entries that matched the same library
                // item into one, keeping the first.
                counterpart.copy(
                    // The shelf entry's wide image and store URL win; for the tall image, tags,
                    // developer, release date and description the counterpart's wins, and the
                    // other side only fills what is missing or blank.
                    imageUrl = w.imageUrl ?: counterpart.imageUrl,
                    tallImageUrl = counterpart.tallImageUrl ?: w.tallImageUrl,
                    tags = counterpart.tags.ifBlank { w.tags },
                    storeUrl = w.storeUrl.ifBlank { counterpart.storeUrl },
                    developer = counterpart.developer.ifBlank { w.developer },
                    releaseDate = counterpart.releaseDate.ifBlank { w.releaseDate },
                    description = counterpart.description.ifBlank { w.description },
                    extra = counterpart.extra + (STORE_CARD to w.id),
                    // Keep the shelf entry's maturity flag.
                    mature = w.mature,
                )
            }.distinctBy { it.id }
    }

    @Volatile private var memory: Catalog? = null
    @Volatile private var memoryAt = 0L

    /** The cached shelves (in memory or the persisted snapshot), of any age. */
    fun cached(): StoreShelves? = cachedCatalog()?.shelves

    /** Every catalogue item from the cached snapshot. */
    fun everything(): List<CatalogItem> = cachedCatalog()?.all ?: emptyList()

    /**
     * This fills memory but leaves memoryAt alone, so a snapshot loaded here for display is not
     * treated as fresh by shelves(false).
     */
    private fun cachedCatalog(): Catalog? =
        memory ?: decode(prefs().getString(key, null))?.also { memory = it }

    /**
     * Fresh shelves: in-memory → persisted → freshly fetched (then persisted),
     * falling back to the cached snapshot of any age if the fetch fails. [force]
     * skips the freshness reads. Null when nothing was ever cached and the fetch fails.
     */
    fun shelves(force: Boolean): StoreShelves? {
        // Read once, so the freshness checks and the stamp written below use the same instant.
        val now = System.currentTimeMillis()
        if (!force) {
            // An age outside 0 until ttlMs counts as stale, so a clock moved backwards forces a
            // refresh instead of serving a snapshot forever.
            memory?.takeIf { now - memoryAt in 0 until ttlMs }?.let { return it.shelves }
            val stamp = prefs().getLong("${key}_at", 0L)
            // A missing stamp reads as 0, which makes the age far larger than ttlMs, so a snapshot
            // without a stamp is never taken as fresh.
            if (now - stamp in 0 until ttlMs)
                decode(prefs().getString(key, null))?.let {
                    // memoryAt takes the persisted stamp rather than now, so the in-memory copy
                    // expires when the snapshot does.
                    memory = it; memoryAt = stamp; return it.shelves
                }
        }
        // A throwing fetch degrades to the last snapshot instead of escaping.
        val fresh = runCatching { fetch() }
            .onFailure { e ->
                StoresState.logLine(
                    "${store.label}: store shelves failed: ${e.javaClass.simpleName} " +
                        "${e.message.orEmpty().take(160)}"
                )
            }
            .getOrNull()
            ?.takeIf { !it.shelves.isEmpty() }
        // Null when the fetch threw or returned empty shelves, so an empty result never overwrites
        // a good snapshot.
        if (fresh != null) {
            prefs().edit()
                .putString(key, encode(fresh))
                .putLong("${key}_at", now)
                .apply()
            memory = fresh
            memoryAt = now
            return fresh.shelves
        }
        // Any age is acceptable here; with nothing in memory or prefs this is null.
        return cached()
    }

    /**
     * Serialises the shelves as id lists plus the art list, and the items themselves once each
     * under `items`.
     */
    private fun encode(c: Catalog): String = JSONObject().apply {
        val s = c.shelves
        listOf(s.whatsNew, s.deals, s.free, s.trending).zip(SHELVES).forEach { (l, name) ->
            put(name, JSONArray(l.map { it.id }))
        }
        put("art", JSONArray(s.art))
        // Union of catalogue and shelf items, keeping the first record per id.
        val pool = (c.all + s.all).distinctBy { it.id }
        val arr = JSONArray()
        pool.forEach { arr.put(itemJson(it)) }
        put("items", arr)
    }.toString()

    private fun decode(s: String?): Catalog? {
        // Missing or malformed JSON yields null and is treated as no snapshot.
        val o = s?.let { runCatching { JSONObject(it) }.getOrNull() } ?: return null
        val items = o.optJSONArray("items")?.let { arr ->
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(::itemFrom) }
        } ?: emptyList()
        val byId = items.associateBy { it.id }
        // Shelf ids with no stored item are dropped silently.
        fun shelf(name: String): List<CatalogItem> =
            o.optJSONArray(name)?.let { a -> (0 until a.length()).mapNotNull { byId[a.optString(it)] } }
                ?: emptyList()

        val art = o.optJSONArray("art")?.let { a ->
            (0 until a.length()).map { a.optString(it) }.filter { it.isNotEmpty() }
        } ?: emptyList()
        val shelves = StoreShelves(
            shelf("new"), shelf("deals"), shelf("free"), shelf("trending"),
            art = art,
        )
        // A snapshot whose shelves are all empty counts as absent, matching how an empty fetch is
        // rejected.
        return if (shelves.isEmpty()) null else Catalog(shelves, items)
    }

    /**
     * Null URLs are stored as "" and itemFrom turns "" back into null.
     */
    private fun itemJson(i: CatalogItem): JSONObject = JSONObject()
        .put("id", i.id).put("title", i.title)
        .put("image", i.imageUrl ?: "").put("tall", i.tallImageUrl ?: "")
        .put("tags", i.tags).put("free", i.isFree).put("hasPrice", i.hasPrice)
        .put("final", i.finalPrice).put("orig", i.originalPrice)
        .put("disc", i.discountPercent).put("url", i.storeUrl)
        .put("dev", i.developer).put("pub", i.publisher).put("rel", i.releaseDate)
        .put("desc", i.description).put("mature", i.mature).put("logo", i.logoUrl ?: "")
        .put("extra", JSONObject(i.extra))

    private fun itemFrom(o: JSONObject): CatalogItem? {
        // Every extra value is read back through optString.
        val extra = o.optJSONObject("extra")?.let { e ->
            buildMap { e.keys().forEach { put(it, e.optString(it)) } }
        } ?: emptyMap()
        // Items without an id or a title are skipped; the return exits itemFrom, not the lambda.
        val id = o.optString("id").ifEmpty { return null }
        return CatalogItem(
            store = store, id = id, title = o.optString("title").ifEmpty { return null },
            imageUrl = o.optString("image").ifEmpty { null },
            tallImageUrl = o.optString("tall").ifEmpty { null },
            tags = o.optString("tags"), isFree = o.optBoolean("free"),
            hasPrice = o.optBoolean("hasPrice"), finalPrice = o.optString("final"),
            originalPrice = o.optString("orig"), discountPercent = o.optInt("disc"),
            storeUrl = o.optString("url"), developer = o.optString("dev"),
            publisher = o.optString("pub"), releaseDate = o.optString("rel"),
            description = o.optString("desc"), mature = o.optBoolean("mature"),
            logoUrl = o.optString("logo").ifEmpty { null },
            extra = extra,
        )
    }
}
