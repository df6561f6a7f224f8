package com.taldevik.launcher.ui

import android.content.Context
import com.taldevik.launcher.agent.AgentGuest
import com.taldevik.launcher.frontend.Library
import com.taldevik.launcher.session.SessionPrefs
import com.taldevik.launcher.session.SteamLocalConfig
import org.json.JSONObject
import java.io.File

/** Data for the idle home screen: picks a game and loads its name, art
 *  and playtime, preferring a live read from the Steam client. */
object IdleHome {

    /** The selected game (highlighted) if it is in [games], otherwise the
     *  most recently played one (not highlighted); null when neither exists. */
    fun pick(
        games: List<Library.SteamGame>, selected: Long?,
    ): Pair<Library.SteamGame, Boolean>? {
        selected?.let { focusedAppId ->
            games.firstOrNull { it.appId.toLong() == focusedAppId }?.let {
                return it to true
            }
        }
        // Never-played entries (lastPlayed 0) are excluded, so a library where nothing was played
        // gives null; ties keep the first in list order.
        val fallback = games.filter { it.lastPlayed > 0 }
            .maxByOrNull { it.lastPlayed }
        return fallback?.let { it to false }
    }

    /** The overview fields read live from the Steam client. */
    class Overview(val name: String, val minutes: Long, val lastPlayed: Long)

    /** JavaScript expression that returns the app's overview as a JSON
     *  string, or null when the client has none. */
    fun overviewExpression(appId: Long): String =
        "(() => { const o = globalThis.appStore?.GetAppOverviewByAppID?." +
                "($appId); return o ? JSON.stringify({name: o.display_name, " +
                "minutes: o.minutes_playtime_forever, last: " +
                "o.rt_last_time_played}) : null; })()"

    /** JSON overview line → live fields (null when the input is null,
     *  malformed or has no name). */
    fun parseOverview(json: String?): Overview? {
        json ?: return null
        return runCatching {
            val o = JSONObject(json)
            val name = o.optString("name")
            // A missing name gives an empty string and is rejected; missing minutes or last read
            // as 0.
            if (name.isEmpty()) null else Overview(
                name, o.optLong("minutes"), o.optLong("last"))
        }.getOrNull()
    }

    /** Live overview of [appId] through the Steam client; null on any failure
     *  or when the client has no overview. */
    internal fun overview(context: Context, appId: Long): Overview? = runCatching {
        val response = AgentGuest.steamEval(context, overviewExpression(appId), 4_000L)
        // A failed eval and an absent or JSON-null value both end in null; otherwise the value is
        // the JSON text for parseOverview.
        if (!response.optBoolean("ok")) return@runCatching null
        val encoded = if (response.has("value") && !response.isNull("value")) {
            response.opt("value").toString()
        } else null
        parseOverview(encoded)
    }.getOrNull()

    /**
     * Idle-window game: the selected title with live Steam data, else pick's choice with
     * local-config stats; null when neither yields a game.
     */
    fun load(
        context: Context,
        games: List<Library.SteamGame>,
        selected: Long?,
    ): IdleGame? {
        // Live overview first for the selected title; art and logo come from
        // the library entry or else Steam's library cache.
        if (selected != null) {
            // If the live read fails, this falls through to pick, which can still return the
            // selected title as highlighted from library data.
            overview(context, selected)?.let { o ->
                val capsule = games.firstOrNull { it.appId == selected.toInt() }
                val cacheRoot = File(SessionPrefs.activeSteamRoot(context), "appcache/librarycache")
                return IdleGame(
                    appId = selected.toInt(),
                    name = o.name,
                    art = capsule?.hero ?: capsule?.art ?: runCatching {
                        // Any error from the cache lookup leaves art null rather than failing the
                        // load.
                        Library.steamCacheImage(
                            cacheRoot, selected.toInt(),
                            listOf("library_hero.jpg", "library_600x900.jpg",
                                "header.jpg"))
                    }.getOrNull(),
                    playtimeMinutes = o.minutes,
                    lastPlayed = o.lastPlayed,
                    highlighted = true,
                    logo = capsule?.logo ?: runCatching {
                        Library.steamCacheImage(
                            cacheRoot, selected.toInt(),
                            Library.STEAM_LOGOS)
                    }.getOrNull(),
                )
            }
        }
        val (g, highlighted) = pick(games, selected) ?: return null
        // Playtime and last-played from Steam's local config (the later of it
        // and the library entry); name, art and logo from the library entry.
        val local = runCatching {
            SteamLocalConfig.appStats(SessionPrefs.activeSteamRoot(context), g.appId)
        }.getOrNull()
        return IdleGame(
            appId = g.appId,
            name = g.name,
            art = g.hero ?: g.art,
            playtimeMinutes = local?.playtimeMinutes ?: 0,
            lastPlayed = maxOf(local?.lastPlayed ?: 0L, g.lastPlayed),
            highlighted = highlighted,
            logo = g.logo,
        )
    }
}
