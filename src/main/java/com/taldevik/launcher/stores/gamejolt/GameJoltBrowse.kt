/*
 * Fetches one page of the Game Jolt browse listing and turns it into catalog items. page() first
 * narrows the query with effective(), then queryString() turns it into URL parameters, fetch()
 * calls GameJoltApi.browse with the session cookies and logs the result, and GameJoltCatalog
 * parses the returned games array. The Page it returns also carries the HTTP code and the raw game
 * ids.
 */
package com.taldevik.launcher.stores.gamejolt

import android.content.Context
import com.taldevik.launcher.stores.CatalogItem
import com.taldevik.launcher.stores.StoresState
import java.net.URLEncoder
import java.util.Locale

object GameJoltBrowse {

    const val PRICE_ANY = "any"
    const val PRICE_FREE = "free"
    const val PRICE_PAID = "paid"
    const val PRICE_SALE = "sale"
    const val PRICE_UNDER_15 = "15-less"
    const val PRICE_UNDER_30 = "30-less"
    const val PRICE_UNDER_5 = "5-less"
    const val SECTION_BEST = "best"
    const val SECTION_FEATURED = "featured"
    const val SECTION_HOT = "hot"
    const val SECTION_NEW = "new"

    val sections = listOf(SECTION_FEATURED, SECTION_HOT, SECTION_BEST, SECTION_NEW)
    val prices = listOf(PRICE_ANY, PRICE_FREE, PRICE_SALE, PRICE_PAID, PRICE_UNDER_5, PRICE_UNDER_15, PRICE_UNDER_30)
    val systems = listOf("windows", "mac", "linux", "other")
    val browsers = listOf("html", "flash", "unity")
    val maturities = listOf("everyone", "teen", "adult")
    val statuses = listOf("complete", "wip")

    /**
     * Example: " Sci-Fi & Horror " becomes "sci-fi-horror", because each run of characters other
     * than a-z and 0-9 collapses to one dash and edge dashes are stripped; a tag made only of
     * symbols becomes empty.
     */
    fun tagSlug(tag: String): String =
        tag.trim().lowercase(Locale.ROOT).replace(Regex("[^a-z0-9]+"), "-").trim('-')

    fun queryString(query: GameJoltQuery, page: Int): String {
        val parts = mutableListOf<String>()
        // An unknown section falls back to featured, so a section parameter is always sent.
        val section = query.section.takeIf { it in sections } ?: SECTION_FEATURED
        parts += "section=$section"
        query.tags.forEach { parts += "tag=${enc(tagSlug(it))}" }
        // "any" and unrecognised prices add no filter.
        if (query.price != PRICE_ANY && query.price in prices)
            parts += "f_price=${query.price}"
        // %5B%5D is an encoded "[]". Walking the fixed lists drops unknown values and keeps the
        // parameter order stable.
        systems.filter { it in query.os }.forEach { parts += "f_os%5B%5D=$it" }
        browsers.filter { it in query.browser }.forEach { parts += "f_browser%5B%5D=$it" }
        maturities.filter { it in query.maturity }.forEach { parts += "f_maturity%5B%5D=$it" }
        statuses.filter { it in query.status }.forEach { parts += "f_status%5B%5D=$it" }
        if (query.partners) parts += "f_partners%5B%5D=partners"
        // Page 1 sends no page parameter.
        if (page > 1) parts += "page=$page"
        return parts.joinToString("&")
    }

    private fun enc(value: String): String = URLEncoder.encode(value, "UTF-8")

    /**
     * An empty or fully unknown status set widens to both statuses. With mature content hidden,
     * "adult" is removed, and if nothing is left the maturity becomes everyone plus teen. For
     * example, {"adult"} becomes {"everyone","teen"}.
     */
    fun effective(query: GameJoltQuery, showMature: Boolean): GameJoltQuery {
        val clean = query.status.filterTo(HashSet()) { it in statuses }
        val status = if (clean.isEmpty()) statuses.toSet() else clean
        if (showMature) return query.copy(status = status)
        val safe = query.maturity - "adult"
        return query.copy(maturity = if (safe.isEmpty()) setOf("everyone", "teen") else safe, status = status)
    }

    class Page(val items: List<CatalogItem>, val code: Int, val rawIds: List<String>)

    fun page(context: Context, query: GameJoltQuery, page: Int, showMature: Boolean): Page {
        val answer = fetch(queryString(effective(query, showMature), page), GameJoltAuth.cookies(context))
        val games = if (answer.ok) answer.payload?.optJSONArray("games") else null
        val items = if (answer.ok) GameJoltCatalog.items(games) else emptyList()
        /**
         * Raw ids come from every game entry that has a non-empty id, even entries the catalog
         * parser drops. A failed answer gives no ids.
         */
        val rawIds = (0 until (games?.length() ?: 0)).mapNotNull { i ->
            games?.optJSONObject(i)?.optString("id")?.takeIf { it.isNotEmpty() }
        }
        return Page(items, answer.code, rawIds)
    }

    private fun fetch(qs: String, cookies: String): GameJoltAnswer {
        val answer = GameJoltApi.browse(qs, cookies)
        val games = if (answer.ok) answer.payload?.optJSONArray("games") else null
        StoresState.logLine("Game Jolt browse: ?$qs answered ${answer.code} with ${games?.length() ?: 0} games")
        return answer
    }
}
