/*
 * Saves one Xbox library snapshot as JSON under the "library" key, and reads it back only if the
 * schema, account and market match. write stores the output of encode, and read passes the stored
 * text to decode. decode returns null instead of throwing on any mismatch or bad entry. Snapshot
 * keeps the save time so that needsRefresh can judge staleness.
 */
package com.taldevik.launcher.stores.xbox

import android.content.Context

import com.taldevik.launcher.stores.CatalogItem
import com.taldevik.launcher.stores.Store

import org.json.JSONArray
import org.json.JSONObject

// Persists the last Xbox library snapshot for one account and market in the "xbox" preferences.
internal object XboxLibraryCache {
    /**
     * Raising this makes decode reject every snapshot saved earlier, so read returns null.
     */
    private const val Schema = 2
    private const val MaxBytes = 8_000_000
    private const val MaxGames = 10_000
    /**
     * Fifteen minutes is 900,000 ms, and Future lets savedAt run up to one minute ahead of the
     * clock.
     */
    private const val MaxAge = 15 * 60_000L
    private const val Future = 60_000L
    private val productId = Regex("[A-Z0-9]{12}")
    private val accountIds = setOf("owned", "gamepass")

    private fun prefs(app: Context) = app.getSharedPreferences("xbox", Context.MODE_PRIVATE)

    fun read(app: Context, account: String, market: String) = decode(prefs(app).getString("library", null), account, market)

    fun write(app: Context, account: String, market: String, games: List<CatalogItem>) {
        // commit writes synchronously, and check throws IllegalStateException if the write did not
        // persist.
        check(prefs(app).edit().putString("library", encode(account, market, games)).commit())
    }

    fun clear(app: Context) { prefs(app).edit().remove("library").commit() }

    internal fun encode(account: String, market: String, games: List<CatalogItem>, now: Long = System.currentTimeMillis()): String = JSONObject()
        .put("schema", Schema).put("account", account).put("market", market).put("savedAt", now)
        .put("games", JSONArray().also { list -> games.forEach { game -> list.put(JSONObject()
            .put("id", game.id).put("title", game.title).put("image", game.imageUrl).put("poster", game.tallImageUrl)
            .put("description", game.description).put("developer", game.developer).put("publisher", game.publisher)
            .put("size", game.sizeBytes)
            .put("access", when {
                // Subscription takes priority over ownership, so a game flagged as both reads back
                // as Game Pass only, with owned false.
                game.subscription -> "gamepass"
                game.owned -> "owned"
                else -> "none"
            })
            .put("pc", game.xboxPc).put("cloud", game.xboxCloud).put("cloudId", game.extra["cloudId"].orEmpty())
            .put("format", game.extra["format"].orEmpty())
            )
        } })
        .toString()

    internal fun decode(text: String?, account: String, market: String, now: Long = System.currentTimeMillis()): Snapshot? = runCatching {
        require(text != null && text.length <= MaxBytes)
        val root = JSONObject(text)
        require(root.getInt("schema") == Schema && root.getString("account") == account && root.getString("market") == market)
        val saved = root.getLong("savedAt"); require(saved > 0 && saved <= now + Future)
        val list = root.getJSONArray("games"); require(list.length() <= MaxGames)
        val games = (0 until list.length()).map { index -> list.getJSONObject(index).run {
            val id = getString("id"); val title = getString("title"); val relation = getString("access")
            // A cloudId that is not a 12-character uppercase id becomes an empty string instead of
            // failing the entry.
            val cloudId = optString("cloudId").takeIf(productId::matches).orEmpty()
            // Only formats the catalog can install are kept.
            val format = optString("format").takeIf(XboxCatalog::installableFormat).orEmpty()
            // One bad entry fails this require, including one written with access "none".
            // runCatching then turns the whole snapshot into null.
            require(productId.matches(id) && title.isNotBlank() && relation in accountIds)
            CatalogItem(Store.XBOX, id, title, optString("image").ifEmpty { null }, optString("poster").ifEmpty { null }, "", false, false, "", "", 0,
                "https://www.xbox.com/games/store/$id", optString("developer"), optString("publisher"), "", optString("description"), relation == "owned", optLong("size"),
                buildMap { put("market", market); put("access", relation); put("pc", XboxCatalog.flag(getBoolean("pc"))); put("cloud", XboxCatalog.flag(getBoolean("cloud")))
                    put("cloudId", cloudId); if (format.isNotEmpty()) put("format", format) }, false, relation == "gamepass")
        } }
        // Duplicate ids also discard the snapshot, because two entries with the same id leave the
        // distinct count one below the list size.
        require(games.map(CatalogItem::id).distinct().size == games.size)
        Snapshot(games, saved)
    }.getOrNull()

    /**
     * Any age outside 0 until MaxAge forces a refresh. A save 20 minutes old gives 1,200,000,
     * which is at least 900,000. A savedAt slightly in the future gives a negative age. Both cases
     * refresh.
     */
    data class Snapshot(val games: List<CatalogItem>, val savedAt: Long) { fun needsRefresh(force: Boolean, now: Long = System.currentTimeMillis()) = force || now - savedAt !in 0 until MaxAge }
}
