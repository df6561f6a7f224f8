/*
 * Reads the Ubisoft Store's PC catalogue and serves it as shelves and search results. One
 * StoreFront is built on first use, and its loader calls fetchAll, which pages through the product
 * search, turns each hit into a CatalogItem with item, and hands the list to shelves. cached and
 * featured go through front(context), so they create it. search only reads a front that already
 * exists, so it returns nothing while none does. sameGame matches a store item to an owned one by
 * space id or by folded title.
 */
package com.taldevik.launcher.stores.ubisoft

import android.content.Context
import com.taldevik.launcher.stores.CatalogItem
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreFront
import com.taldevik.launcher.stores.StoreNet
import com.taldevik.launcher.stores.StoreShelves
import org.json.JSONArray
import org.json.JSONObject

/**
 * The Ubisoft Store front: its PC catalogue read page by page from the store's product search,
 * sorted into shelves and kept by a [StoreFront]. Search runs over the catalogue already read.
 */
object UbisoftStore {
    private const val SITE = "https://store.ubisoft.com"
    private const val SEARCH = "$SITE/api/product-search?platform=pc&format=json"
    /**
     * Together with MAX_PAGES this caps one catalogue read at 480 items, because pages after the
     * tenth are never asked for.
     */
    private const val PAGE_SIZE = 48
    private const val MAX_PAGES = 10
    /**
     * This is the largest size of each shelf except art, which takes 8 images.
     */
    private const val SHELF = 24

    @Volatile
    private var front: StoreFront? = null

    private fun front(context: Context): StoreFront = synchronized(this) {
        // Only the application context is captured in the preferences lambda kept by the front.
        val app = context.applicationContext
        front ?: StoreFront(
            Store.UBISOFT, { app.getSharedPreferences("stores.ubisoft", Context.MODE_PRIVATE) },
            { val all = fetchAll(); StoreFront.Catalog(shelves(all), all) },
            "store_front_catalog",
        ).also { front = it }
    }

    fun cached(context: Context): StoreShelves? = front(context).cached()

    fun featured(context: Context, force: Boolean): StoreShelves? = front(context).shelves(force)

    /** Catalogue items whose title holds [query]; empty before the catalogue was first read. */
    fun search(query: String): List<CatalogItem> {
        val key = StoreFront.titleKey(query)
        // A query whose folded key is shorter than two characters gives an empty list.
        if (key.length < 2) return emptyList()
        return front?.everything().orEmpty().filter { StoreFront.titleKey(it.title).contains(key) }
    }

    /** The same game: equal space ids, or titles that fold to the same key. */
    fun sameGame(shelf: CatalogItem, owned: CatalogItem): Boolean {
        val space = shelf.extra["spaceId"].orEmpty()
        // A blank space id never matches, so items without one fall through to the title test.
        if (space.isNotEmpty() && space == owned.extra["spaceId"]) return true
        val key = StoreFront.titleKey(shelf.title)
        // An empty key returns false, so two titles that both fold to nothing are not taken as the
        // same game.
        if (key.isEmpty()) return false
        return StoreFront.titleKey(owned.title) == key
    }

    private fun fetchAll(): List<CatalogItem> {
        val out = ArrayList<CatalogItem>()
        for (page in 0 until MAX_PAGES) {
            // start is an item offset, so page 2 asks for start=96&sz=48. A null reply on the
            // first page throws, and on a later page it ends the read with what was gathered.
            val body = StoreNet.get("$SEARCH&start=${page * PAGE_SIZE}&sz=$PAGE_SIZE")
                ?: if (page == 0) error("the Ubisoft Store did not answer") else break
            val (items, total) = parsePage(body)
            out += items
            // With a total of 100 and full pages, the counts run 48, 96, then 100 after a 4-item
            // third page, and reading stops.
            if (items.isEmpty() || out.size >= total) break
        }
        // An id seen on more than one page keeps its first occurrence.
        return out.distinctBy { it.id }
    }

    /** One search page: its products and the total the search reports. */
    internal fun parsePage(body: String): Pair<List<CatalogItem>, Int> {
        val json = JSONObject(body)
        val hits = json.optJSONArray("hits") ?: JSONArray()
        val items = (0 until hits.length()).mapNotNull { hits.optJSONObject(it)?.let(::item) }
        // A missing total falls back to this page's count, so fetchAll's out.size >= total test
        // stops after the first such page.
        return items to json.optInt("total", items.size)
    }

    /**
     * Missing keys give "" from optString, and a blank value or the text "null" is also read as
     * absent.
     */
    private fun JSONObject.text(key: String): String? = optString(key).takeIf { it.isNotBlank() && it != "null" }

    internal fun item(o: JSONObject): CatalogItem? {
        // A hit without an id or a name is dropped as null.
        val id = o.text("id") ?: return null
        val title = o.text("name")?.trim() ?: return null
        val price = o.optJSONObject("price")
        val final = price?.text("sale").orEmpty()
        val list = price?.text("list").orEmpty()
        val pct = price?.optInt("discount") ?: 0
        // A sale price whose digits are all zeros counts as free. For example "0,00" keeps "000",
        // which trims to empty, while "19.99" keeps "1999".
        val free = o.optBoolean("free") || (final.isNotEmpty() && final.filter(Char::isDigit).trimStart('0').isEmpty())
        // The original price is kept only with a positive discount, and a negative discount is
        // stored as 0. releaseDate keeps its first ten characters.
        return CatalogItem(
            store = Store.UBISOFT,
            id = "ubisoft-store:$id",
            title = title,
            imageUrl = o.text("image"),
            tallImageUrl = o.text("cover"),
            tags = o.text("genre").orEmpty(),
            isFree = free,
            hasPrice = !free && final.isNotEmpty(),
            finalPrice = if (free) "" else final,
            originalPrice = if (pct > 0) list else "",
            discountPercent = pct.coerceAtLeast(0),
            storeUrl = o.text("url") ?: "$SITE/",
            publisher = o.text("publisher").orEmpty(),
            releaseDate = o.text("releaseDate")?.take(10).orEmpty(),
            extra = listOfNotNull(o.text("spaceId")?.let { "spaceId" to it }).toMap(),
        )
    }

    /** New releases first, then discounts, free games, and the rest in the store's order. */
    private fun shelves(all: List<CatalogItem>): StoreShelves = StoreShelves(
        whatsNew = all.filter { it.releaseDate.isNotEmpty() }.sortedByDescending { it.releaseDate }.take(SHELF),
        deals = all.filter { it.isDiscounted }.sortedByDescending { it.discountPercent }.take(SHELF),
        free = all.filter { it.isFree }.take(SHELF),
        trending = all.take(SHELF),
        art = all.mapNotNull { it.imageUrl }.take(8),
    )
}
