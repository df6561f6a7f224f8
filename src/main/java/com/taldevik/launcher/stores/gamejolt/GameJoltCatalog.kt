/*
 * Converts a JSON array of Game Jolt game objects into CatalogItem cards. items walks the array,
 * skips entries that aren't objects and keeps one card per game id, while item builds each card on
 * its own. A game counts as paid only when its sellable type equals PAID, and only then is pricing
 * read through GameJoltPricing. The first paid game seen also logs its sellable and pricing keys,
 * guarded by an atomic latch shared by all calls. Release dates come from published_on, formatted
 * as a UTC calendar date.
 */
package com.taldevik.launcher.stores.gamejolt

import com.taldevik.launcher.stores.CatalogItem
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoresState
import com.taldevik.launcher.stores.cleanStoreText
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Maps Game Jolt game objects into normalized catalog cards.
 */
internal object GameJoltCatalog {
    // Sellable type that marks a paid game.
    private const val PAID = "paid"

    // Latched so the sellable and pricing keys are logged only once.
    private val sellableLogged = AtomicBoolean(false)

    fun items(
        games: JSONArray?,
        owned: Boolean = false,
    ): List<CatalogItem> {
        if (games == null) return emptyList()
        // distinctBy keeps the first card for each id, so a game listed twice keeps its earliest
        // position.
        return (0 until games.length())
            .mapNotNull { games.optJSONObject(it)?.let { game -> item(game, owned) } }
            .distinctBy { it.id }
    }

    fun item(
        game: JSONObject,
        owned: Boolean = false,
    ): CatalogItem? {
        val id = game.optLong("id")
        // A missing id reads as 0, so such games are dropped instead of producing a card with id
        // "0".
        if (id <= 0L) return null
        val slug = game.optString("slug")

        val sellable = game.optJSONObject("sellable")
        // A missing sellable compares null to PAID, so the game is treated as free with no price.
        val paid = sellable?.optString("type") == PAID
        if (paid) noteSellable(sellable)

        val developer = game.optJSONObject("developer")
        // display_name is used when it isn't blank, otherwise username; a missing developer gives
        // an empty author.
        val author =
            developer?.optString("display_name")?.takeIf { it.isNotBlank() }
                ?: developer?.optString("username").orEmpty()

        // Media item URLs fall back to the game's thumbnail field when blank.
        val thumbnail =
            game.optJSONObject("thumbnail_media_item")?.optString("img_url")?.takeIf { it.isNotBlank() }
                ?: game.optString("img_thumbnail")
        val header =
            game.optJSONObject("header_media_item")?.optString("img_url")?.takeIf { it.isNotBlank() }
                ?: game.optString("img_thumbnail")

        // Pricing is only read for paid games.
        val price = sellable.takeIf { paid }?.let(GameJoltPricing::of)

        val compatibility = game.optJSONObject("compatibility")
        // Names follow a fixed order, so windows and mac flags give "Windows, macOS" and no flags
        // give an empty string.
        val platforms =
            buildList {
                if (compatibility?.optBoolean("os_windows") == true) add("Windows")
                if (compatibility?.optBoolean("os_linux") == true) add("Linux")
                if (compatibility?.optBoolean("os_mac") == true) add("macOS")
            }.joinToString(", ")

        return CatalogItem(
            store = Store.GAMEJOLT,
            id = id.toString(),
            title = game.optString("title").ifBlank { "Game Jolt game $id" },
            imageUrl = header.takeIf { it.isNotBlank() },
            tallImageUrl = thumbnail.takeIf { it.isNotBlank() },
            tags = platforms,
            isFree = !paid,
            hasPrice = paid,
            finalPrice = price?.final.orEmpty(),
            originalPrice = price?.original.orEmpty(),
            discountPercent = price?.discount ?: 0,
            storeUrl = GameJoltApi.pageUrl(slug.ifBlank { "game" }, id.toString()),
            publisher = author,
            developer = author,
            releaseDate = date(game.optLong("published_on")),
            description = cleanStoreText(game.optString("description")),
            owned = owned,
            extra =
                mapOf(
                    "gameId" to id.toString(),
                    "slug" to slug,
                ),
            mature = game.optBoolean("has_adult_content"),
        )
    }

    /** Logs the sellable and pricing keys of the first paid game seen. */
    private fun noteSellable(sellable: JSONObject?) {
        if (sellable == null) return
        // compareAndSet lets only one caller through, even when several threads find paid games at
        // once.
        if (!sellableLogged.compareAndSet(false, true)) return
        val pricing = sellable.optJSONArray("pricings")?.optJSONObject(0)
        StoresState.logLine(
            "Game Jolt: a paid game carries sellable keys [${sellable.keys().asSequence().joinToString(",")}]" +
                " and pricing keys [${pricing?.keys()?.asSequence()?.joinToString(",").orEmpty()}]",
        )
    }

    /** Formats a `published_on` stamp as a UTC calendar date. */
    private fun date(stamp: Long): String {
        // A missing or zero stamp gives an empty date.
        if (stamp <= 0L) return ""
        // Large stamps are taken as milliseconds, smaller ones as seconds.
        val millis = if (stamp > 100_000_000_000L) stamp else stamp * 1000L
        // A new formatter is built per call because SimpleDateFormat isn't thread-safe; Locale.US
        // keeps the digits ASCII. For example, 1600000000 is below the threshold, so it is taken
        // as seconds, multiplied by 1000, and formats as 2020-09-13.
        return SimpleDateFormat("yyyy-MM-dd", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date(millis))
    }
}
