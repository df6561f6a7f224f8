/*
 * Builds the EA store catalog from the public ea.com PC-download listing. fetchAll loads page 1
 * and works out the page count from its totalItems. It then fetches the remaining pages on a small
 * thread pool and merges them in page order. parsePage pulls the embedded __NEXT_DATA__ JSON out
 * of each page's HTML, and item turns each game object into a CatalogItem. All public reads go
 * through one lazily created StoreFront, which receives fetchAll and shelves as its catalog
 * loader.
 */
package com.taldevik.launcher.stores.ea

import android.content.Context
import com.taldevik.launcher.stores.CatalogItem
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreFront
import com.taldevik.launcher.stores.StoreNet
import com.taldevik.launcher.stores.StoreShelves
import com.taldevik.launcher.stores.cleanStoreText
import org.json.JSONObject
import java.time.Instant
import java.util.concurrent.Executors
import kotlin.text.Regex
import kotlin.text.RegexOption

object EaStore {
    /**
     * Used only to turn totalItems into a page count, so it must match the site's page size.
     */
    private const val PAGE_SIZE = 12
    /**
     * Upper bound on pages fetched, however large totalItems claims to be.
     */
    private const val MAX_PAGES = 20
    /**
     * Maximum entries in each shelf row, including the spotlight art list.
     */
    private const val SHELF = 24
    private const val SITE = "https://www.ea.com"
    private const val CATALOG = "$SITE/games/library/pc-download"

    private var front: StoreFront? = null
    /**
     * Synchronized so that concurrent first calls build a single StoreFront. Its prefs lambda
     * keeps the context from whichever call created it.
     */
    private fun front(context: Context): StoreFront = synchronized(this) {
        front ?: StoreFront(
            Store.EA, { EaPrefs.get(context) },
            { val all = fetchAll(); StoreFront.Catalog(shelves(all), all) },
            "store_front_catalog").also { front = it }
    }

    fun cached(context: Context): StoreShelves? = front(context).cached()
    fun featured(context: Context, force: Boolean): StoreShelves? =
        front(context).shelves(force)

    fun search(context: Context, query: String): List<CatalogItem> {
        val key = StoreFront.titleKey(query)
        // Queries that normalize to fewer than two characters return nothing instead of matching
        // most of the catalog.
        if (key.length < 2) return emptyList()
        return front(context).everything().filter {
            StoreFront.titleKey(it.title).contains(key)
        }
    }

    /** Same slug, or a catalog title that normalizes identically. */
    fun sameGame(shelf: CatalogItem, owned: CatalogItem): Boolean {
        val slug = shelf.extra["slug"].orEmpty()
        // An empty slug never counts as a match, even when both items lack one.
        if (slug.isNotEmpty() && slug == owned.extra["slug"]) return true
        val key = StoreFront.titleKey(shelf.title)
        // A title that normalizes to nothing would equal any other blank title, so it is rejected.
        if (key.isEmpty()) return false
        return listOf(owned.title, owned.extra["productName"].orEmpty()).any {
            StoreFront.titleKey(it) == key
        }
    }

    /** Currency of the default locale, USD when it has none. */
    private fun localCurrency(): String = runCatching {
        // getInstance throws, or returns null, for locales without a country currency. Both cases
        // fall back to USD.
        java.util.Currency.getInstance(java.util.Locale.getDefault()).currencyCode
    }.getOrNull() ?: "USD"

    /** (items, totalItems) from one catalog page's __NEXT_DATA__ payload. */
    internal fun parsePage(html: String, currency: String = localCurrency()):
        Pair<List<CatalogItem>, Int> {
        // The first capture group is the raw JSON between the script tags. A page without it
        // yields an empty list and a total of 0.
        val json = NEXT_DATA.find(html)?.groupValues?.get(1)
            ?: return emptyList<CatalogItem>() to 0
        val pageProps = JSONObject(json).optJSONObject("props")
            ?.optJSONObject("pageProps") ?: return emptyList<CatalogItem>() to 0
        val games = pageProps.optJSONArray("games")
            ?: return emptyList<CatalogItem>() to 0
        val items = (0 until games.length()).mapNotNull { games.optJSONObject(it) }
            .mapNotNull { item(it, currency) }
        // When totalItems is absent, this page's own count is used, so fetchAll then requests only
        // page 1.
        return items to pageProps.optInt("totalItems", items.size)
    }

    internal fun item(g: JSONObject, currency: String): CatalogItem? {
        // Non-blank string field; null when missing or the literal "null"
        fun JSONObject?.optText(key: String): String? =
            this?.optString(key)?.takeIf { !it.isBlank() && it != "null" }

        // Games with no usable slug or title are dropped, since both are needed for the id and the
        // URL.
        val slug = g.optText("slug") ?: return null
        val title = g.optText("title")?.replace("\n", " ")?.trim()
            ?: return null
        val art = g.optJSONObject("packArt")
        val price = g.optJSONObject("price")
        val total = price.optText("displayTotal") ?: ""
        // With no discounted amount, the full price stands in as the final price.
        val discounted = price.optText("displayTotalWithDiscount") ?: total
        val pct = price?.optInt("discountPercentage") ?: 0
        // Amounts in another currency are another region's offer, so no
        // price is shown for them.
        val free = g.optBoolean("isFreeToPlay") ||
            discounted.filter(Char::isDigit).trimStart('0').isEmpty() &&
            discounted.isNotEmpty()
        // A free game never shows a price. Otherwise the currency comparison ignores case, so
        // "usd" matches "USD".
        val localized = !free && price.optText("currency")
            .equals(currency, ignoreCase = true)
        // Up to three genre names are later stored in the developer field.
        val genres = g.optJSONArray("genres")?.let { a ->
            (0 until a.length()).mapNotNull { a.optJSONObject(it)?.optString("name") }
                .filter(String::isNotBlank)
        } ?: emptyList()
        val franchise = g.optText("franchiseSlug")
        return CatalogItem(
            store = Store.EA,
            id = "ea-store:$slug",
            title = title,
            // 16:9 art, else 2:1
            imageUrl = art.optText("ar16X9") ?: art.optText("ar2X1"),
            // 2:3 capsule, else 3:4
            tallImageUrl = art.optText("ar2X3") ?: art.optText("ar3X4"),
            developer = genres.take(3).joinToString(", "),
            isFree = free,
            hasPrice = localized,
            finalPrice = if (localized) discounted else "",
            originalPrice = if (localized && pct > 0) total else "",
            discountPercent = pct.coerceAtLeast(0),
            storeUrl = "$SITE/games/${franchise?.plus("/") ?: ""}$slug",
            publisher = "Electronic Arts",
            releaseDate = g.optText("releaseDate")?.take(10) ?: "",
            description = (g.optText("shortDescription")).cleanStoreText(),
            extra = buildMap {
                // sameGame compares this slug first.
                put("slug", slug)
                // shelves reads the tier to put Tier1/Tier2 games at the front of browse.
                g.optText("tier")?.let { put("tier", it) }
            },
        )
    }

    /** One catalog page, numbered from 1. */
    private fun page(n: Int): Pair<List<CatalogItem>, Int>? {
        // Page 1 uses the bare catalog URL. A failed request returns null to the caller.
        val html = StoreNet.get(
            if (n == 1) CATALOG else "$CATALOG?page=$n",
            headers = mapOf("Accept" to "text/html")) ?: return null
        return parsePage(html)
    }

    private fun fetchAll(): List<CatalogItem> {
        // If page 1 fails, the whole fetch fails, because the page count depends on it.
        val (first, total) = page(1) ?: throw java.io.IOException("ea.com catalog page 1 failed")
        // A ceiling division: 30 items give (30+11)/12 = 3 pages. A total of 0 gives 0, which is
        // raised to 1, and 500 gives 42, which is capped at 20.
        val pages = ((total + PAGE_SIZE - 1) / PAGE_SIZE).coerceIn(1, MAX_PAGES)
        val results = java.util.concurrent.ConcurrentHashMap<Int, List<CatalogItem>>()
        val pool = Executors.newFixedThreadPool(4)
        try {
            for (p in 2..pages) pool.execute {
                // A failed page simply leaves no entry in the map, and the check after the pool
                // detects it.
                page(p)?.first?.let { results[p] = it }
            }
        } finally {
            pool.shutdown()
            // Waits up to one minute and then interrupts any fetches still running.
            if (!pool.awaitTermination(1, java.util.concurrent.TimeUnit.MINUTES)) pool.shutdownNow()
        }
        (2..pages).firstOrNull { !results.containsKey(it) }?.let {
            throw java.io.IOException("ea.com catalog page $it failed")
        }
        // Pages are merged in order, and an id repeated across pages keeps its first occurrence.
        return (first + (2..pages).flatMap { results.getValue(it) }).distinctBy { it.id }
    }

    /** Shelf rows (newest release, best discount, free, browse, spotlight
     *  art), each trimmed to shelf size. */
    internal fun shelves(all: List<CatalogItem>, now: Instant = Instant.now()): StoreShelves {
        // releaseDate is YYYY-MM-DD, so lexicographic order is chronological
        val today = now.toString().take(10)
        // Rows only carry released games, browse leads with the Tier1/Tier2
        // ones; the spotlight draws on the whole catalog.
        val released = all.filter { it.releaseDate.isNotEmpty() && it.releaseDate <= today }
        // These games go first in the trending row.
        val tiered = released.filter {
            it.extra["tier"] == "Tier1" || it.extra["tier"] == "Tier2"
        }
        // Deduplication happens before the cap, so repeated ids do not use up shelf slots.
        fun Collection<CatalogItem>.takeTop() = distinctBy { it.id }.take(SHELF)
        // Trending is the tiered games followed by all released games; takeTop removes the second
        // copy of each tiered game.
        return StoreShelves(
            whatsNew = released.sortedByDescending { it.releaseDate }.take(SHELF),
            deals = released.filter { it.discountPercent > 0 }
                .sortedByDescending { it.discountPercent }.take(SHELF),
            free = released.filter { it.isFree }.take(SHELF),
            trending = (tiered + released).takeTop(),
            art = all.mapNotNull { it.imageUrl }.take(SHELF),
        )
    }

    /**
     * The lazy group stops at the first closing script tag, and DOT_MATCHES_ALL lets the JSON span
     * several lines.
     */
    private val NEXT_DATA = Regex(
        """<script id="__NEXT_DATA__" type="application/json">(.*?)</script>""",
        RegexOption.DOT_MATCHES_ALL,
    )
}
