package com.taldevik.launcher.frontend

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * SteamGridDB client (web API v2): finds a game by name or Steam appid and lists its art for
 * each slot. Needs the user's API key, sent as a Bearer token.
 */
object SteamGridDb {
    /** The outcome of a lookup, shown to the user when it is not [OK]. */
    enum class Status { OK, NO_KEY, BAD_KEY, LIMIT, OFFLINE, NO_GAME, SERVER }

    /** A SteamGridDB game. */
    data class Game(val id: Int, val name: String)

    class Search(val status: Status, val games: List<Game>)

    class Images(val status: Status, val options: List<AddedGameArt.Option>)

    private const val PREFS = "steamgriddb"
    private const val KEY_API_KEY = "apiKey"

    /** Setting (in the [PREFS] preferences) that points the client at another server. */
    const val KEY_BASE_URL = "baseUrl"
    const val DEFAULT_BASE_URL = "https://www.steamgriddb.com/api/v2"

    /** The API's base URL; read from the [KEY_BASE_URL] setting whenever [key] is read. */
    @Volatile
    var baseUrl: String = DEFAULT_BASE_URL

    private const val TIMEOUT_MS = 15_000

    private class HttpError(val code: Int) : IOException("HTTP $code")

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** The user's API key; "" when none is set. */
    fun key(context: Context): String {
        val p = prefs(context)
        baseUrl = p.getString(KEY_BASE_URL, null)?.trimEnd('/')?.takeIf { it.isNotEmpty() } ?: DEFAULT_BASE_URL
        return p.getString(KEY_API_KEY, "").orEmpty().trim()
    }

    fun setKey(context: Context, key: String) {
        prefs(context).edit().putString(KEY_API_KEY, key.trim()).apply()
    }

    private fun get(key: String, path: String): JSONObject {
        val conn = URL(baseUrl + path).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = TIMEOUT_MS
            conn.readTimeout = TIMEOUT_MS
            conn.setRequestProperty("Authorization", "Bearer $key")
            conn.setRequestProperty("Accept", "application/json")
            val code = conn.responseCode
            if (code != HttpURLConnection.HTTP_OK) throw HttpError(code)
            return JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
        } finally {
            conn.disconnect()
        }
    }

    private fun statusOf(e: Throwable): Status = when (e) {
        is HttpError -> when (e.code) {
            401, 403 -> Status.BAD_KEY
            404 -> Status.NO_GAME
            429 -> Status.LIMIT
            else -> Status.SERVER
        }
        is IOException -> Status.OFFLINE
        else -> Status.SERVER
    }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8").replace("+", "%20")

    private fun games(array: JSONArray?): List<Game> =
        (0 until (array?.length() ?: 0)).mapNotNull { i ->
            val o = array!!.optJSONObject(i) ?: return@mapNotNull null
            val id = o.optInt("id", 0)
            if (id <= 0) null else Game(id, o.optString("name"))
        }

    /** Games whose names match [query]. */
    suspend fun searchGames(context: Context, query: String): Search = withContext(Dispatchers.IO) {
        val key = key(context)
        if (key.isEmpty()) return@withContext Search(Status.NO_KEY, emptyList())
        val q = query.trim()
        if (q.isEmpty()) return@withContext Search(Status.OK, emptyList())
        try {
            Search(Status.OK, games(get(key, "/search/autocomplete/${enc(q)}").optJSONArray("data")))
        } catch (e: Exception) {
            val status = statusOf(e)
            // No match is an empty result, not a failure.
            if (status == Status.NO_GAME) Search(Status.OK, emptyList()) else Search(status, emptyList())
        }
    }

    /** The query path and parameters of each slot's art. */
    private fun slotPath(slot: AddedGameArt.Slot, id: Int): String = when (slot) {
        AddedGameArt.Slot.COVER -> "/grids/game/$id?dimensions=600x900,342x482,660x930"
        AddedGameArt.Slot.WIDE -> "/grids/game/$id?dimensions=460x215,920x430"
        AddedGameArt.Slot.BACKGROUND -> "/heroes/game/$id"
        AddedGameArt.Slot.LOGO -> "/logos/game/$id"
        AddedGameArt.Slot.ICON -> "/icons/game/$id"
    }

    private fun options(array: JSONArray?): List<AddedGameArt.Option> =
        (0 until (array?.length() ?: 0)).mapNotNull { i ->
            val o = array!!.optJSONObject(i) ?: return@mapNotNull null
            val url = o.optString("url")
            if (url.isEmpty()) null else AddedGameArt.Option("sgdb", url, o.optString("thumb").ifEmpty { url })
        }

    /** [game]'s art for [slot]. */
    suspend fun images(context: Context, game: Game, slot: AddedGameArt.Slot): Images = withContext(Dispatchers.IO) {
        val key = key(context)
        if (key.isEmpty()) return@withContext Images(Status.NO_KEY, emptyList())
        try {
            Images(Status.OK, options(get(key, slotPath(slot, game.id)).optJSONArray("data")))
        } catch (e: Exception) {
            Images(statusOf(e), emptyList())
        }
    }

    /** Blocking form of [images] for callers already off the main thread. */
    fun imagesNow(key: String, id: Int, slot: AddedGameArt.Slot): List<AddedGameArt.Option> =
        options(get(key, slotPath(slot, id)).optJSONArray("data"))

    /**
     * The SteamGridDB id of a game: by its Steam appid when known, else the search result whose
     * name equals [name] (ignoring case and punctuation). Null when none matches.
     */
    fun exactGameId(key: String, steamAppId: Int?, name: String): Int? {
        if (steamAppId != null) {
            runCatching { get(key, "/games/steam/$steamAppId").optJSONObject("data")?.optInt("id", 0) }
                .getOrNull()?.takeIf { it > 0 }?.let { return it }
        }
        val wanted = simple(name).ifEmpty { return null }
        return games(get(key, "/search/autocomplete/${enc(name.trim())}").optJSONArray("data"))
            .firstOrNull { simple(it.name) == wanted }?.id
    }

    private fun simple(s: String) = s.lowercase().filter(Char::isLetterOrDigit)

    /** Fetches a file to [target] through a temporary file; false when nothing was fetched. */
    fun fetch(url: String, target: File): Boolean {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = TIMEOUT_MS
            conn.readTimeout = TIMEOUT_MS
            if (conn.responseCode != HttpURLConnection.HTTP_OK) return false
            target.parentFile?.mkdirs()
            val tmp = File(target.path + ".part")
            conn.inputStream.use { input -> tmp.outputStream().use { input.copyTo(it) } }
            if (tmp.length() == 0L) { tmp.delete(); return false }
            return tmp.renameTo(target)
        } finally {
            conn.disconnect()
        }
    }

    /** Saves the game's best portrait cover as `p.jpg` in [dir]; false when it has none. */
    fun download(key: String, id: Int, dir: File): Boolean {
        val best = imagesNow(key, id, AddedGameArt.Slot.COVER).firstOrNull() ?: return false
        return fetch(best.full, File(dir, "p.jpg"))
    }
}
