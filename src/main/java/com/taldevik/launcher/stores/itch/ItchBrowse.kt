package com.taldevik.launcher.stores.itch

import com.taldevik.launcher.stores.CatalogItem
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreNet
import java.io.StringReader
import java.util.Locale
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import org.xml.sax.InputSource

/** The filters of the itch.io browse page: sort, price, platforms and tags. Empty platforms
 *  mean any platform. */
data class ItchQuery(
    val sort: String = ItchBrowse.SORT_POPULAR,
    val price: String = ItchBrowse.PRICE_ANY,
    val platforms: Set<String> = emptySet(),
    val tags: List<String> = emptyList(),
)

/**
 * itch.io's game browser. A query becomes a browse path (`/games/<sort>/<price>/platform-x/tag-y`)
 * whose RSS feed (`.xml?page=n`) lists the games of one page.
 */
object ItchBrowse {
    private const val SITE = "https://itch.io"

    const val SORT_POPULAR = "popular"
    const val PRICE_ANY = "any"

    val sorts = listOf(SORT_POPULAR, "new-and-popular", "top-sellers", "top-rated", "newest")
    val prices = listOf(PRICE_ANY, "free", "on-sale", "store", "5-dollars-or-less", "15-dollars-or-less")
    val platformNames = listOf("windows", "osx", "linux", "android", "web", "ios")

    /** A typed tag as itch.io's tag slug: lowercase words joined by dashes. */
    fun tagSlug(tag: String): String =
        tag.trim().lowercase(Locale.ROOT).replace(Regex("[^\\p{L}\\p{N}]+"), "-").trim('-')

    /** The browse path of [query]; the popular sort has no segment of its own. */
    fun path(query: ItchQuery): String {
        val parts = mutableListOf("games")
        query.sort.takeIf { it in sorts && it != SORT_POPULAR }?.let { parts += it }
        query.price.takeIf { it in prices && it != PRICE_ANY }?.let { parts += it }
        platformNames.filter { it in query.platforms }.forEach { parts += "platform-$it" }
        query.tags.map(::tagSlug).filter { it.isNotEmpty() }.forEach { parts += "tag-$it" }
        return "/" + parts.joinToString("/")
    }

    /** One page of results (1-based); null when the page could not be read. */
    fun page(query: ItchQuery, page: Int): List<CatalogItem>? {
        val body = StoreNet.get("$SITE${path(query)}.xml?page=$page") ?: return null
        return runCatching { parse(body) }.getOrNull()
    }

    internal fun parse(xml: String): List<CatalogItem> {
        require(!xml.contains("<!DOCTYPE", ignoreCase = true)) { "XML document types are not supported" }
        val doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(InputSource(StringReader(xml)))
        val nodes = doc.getElementsByTagName("item")
        return (0 until nodes.length).mapNotNull { item(nodes.item(it) as Element) }
    }

    private fun Element.text(tag: String): String? =
        getElementsByTagName(tag).item(0)?.textContent?.trim()?.takeIf { it.isNotEmpty() }

    private fun item(e: Element): CatalogItem? {
        val link = e.text("link") ?: return null
        val title = e.text("plainTitle") ?: e.text("title") ?: return null
        val price = e.text("price").orEmpty()
        val free = price.isEmpty() || price.filter(Char::isDigit).trimStart('0').isEmpty()
        val gameId = e.text("guid")?.substringAfterLast('/')?.takeIf { it.all(Char::isDigit) }
        return CatalogItem(
            store = Store.ITCH,
            id = gameId ?: link,
            title = title,
            imageUrl = e.text("imageurl"),
            isFree = free,
            hasPrice = !free,
            finalPrice = if (free) "" else price,
            storeUrl = link,
            description = e.text("description").orEmpty().replace(Regex("<[^>]*>"), "").trim(),
            extra = gameId?.let { mapOf("gameId" to it) }.orEmpty(),
        )
    }
}
