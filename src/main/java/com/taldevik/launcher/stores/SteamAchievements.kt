package com.taldevik.launcher.stores

import android.content.Context

import com.taldevik.launcher.agent.AgentGuest
import com.taldevik.launcher.session.SessionState

import org.json.JSONObject

object SteamAchievements : StoreAchievements("steam", "Steam") {

    // Timeout for evaluating the script inside the Steam client.
    private const val EVAL_TIMEOUT_MS = 8_000L

    // Games keyed by Steam app id.
    fun game(appId: Long): Game =
        Game(source = source, id = appId.toString())

    override fun request(context: Context, game: Game): Result {
        // Steam ids are unsigned 32-bit; anything else has no service.
        val appId = game.id.toLongOrNull()
            ?.takeIf { it in 1..4_294_967_295 }
            ?: return Result.Failed(Reason.NO_SERVICE)
        // The client is only reachable while a Steam-mode session is running.
        if (!(SessionState.running && SessionState.mode == "steam")) {
            // The id is checked first, so an invalid id reports NO_SERVICE even when no session is
            // running.
            return Result.Failed(Reason.UNREACHABLE)
        }
        val r = AgentGuest.steamEval(context, expression(appId), EVAL_TIMEOUT_MS)
        if (!r.optBoolean("ok")) return Result.Failed(Reason.UNREACHABLE)
        // "value" should be a JSON string; tolerate an already-parsed one.
        val value = r.opt("value")?.takeIf { it != JSONObject.NULL }?.toString()
            ?: return Result.Failed(Reason.UNREACHABLE)
        return parse(appId, value)
    }

    // appId is a validated 1..2^32-1 integer, so interpolating it is safe.
    // The result is stringified so the bridge hands back JSON.
    internal fun expression(appId: Long): String =
        "(async () => {\n" +
            "        const r = await SteamClient.Apps.GetMyAchievementsForApp('$appId');\n" +
            "        return typeof r === 'string' ? r : JSON.stringify(r);\n" +
            "    })()"

    // A "result" other than 1 means no achievements are available.
    internal fun parse(appId: Long, json: String): Result {
        // Text that isn't a JSON object counts as unreachable rather than as having no
        // achievements.
        val root = runCatching { JSONObject(json) }.getOrNull()
            ?: return Result.Failed(Reason.UNREACHABLE)
        // A missing "result" defaults to 1 and counts as success; any other value gives an empty
        // Found, not a failure.
        if (root.optInt("result", 1) != 1) return Result.Found(emptyList())
        // data: { rgAchievements: [
        //   { strID, bAchieved, rtUnlocked, strName, strDescription,
        //     bHidden, strImage } ] }
        val achievements = root.optJSONObject("data")
            ?.optJSONArray("rgAchievements")
            ?: return Result.Found(emptyList())

        val list = ArrayList<Achievement>(achievements.length())
        for (i in 0 until achievements.length()) {
            // Entries that aren't objects or have no strID are dropped, so the list can be shorter
            // than the array.
            val a = achievements.optJSONObject(i) ?: continue
            val id = a.optString("strID")
            if (id.isEmpty()) continue
            // Locked achievements always get an unlock time of 0, whatever rtUnlocked holds.
            val unlocked = a.optBoolean("bAchieved")
            list += Achievement(
                id = id,
                // Fall back to the id when the name is empty.
                name = a.optString("strName").ifEmpty { id },
                description = a.optString("strDescription"),
                hidden = a.optBoolean("bHidden"),
                unlocked = unlocked,
                unlockTimeMillis = if (unlocked) a.optLong("rtUnlocked") * 1000L else 0L,
                iconUrl = image(appId, a.optString("strImage")),
            )
        }
        return Result.Found(list)
    }

    // strImage may be a bare filename or a full URL; normalise it to an
    // https URL on the app's achievement image CDN directory.
    private fun image(appId: Long, value: String): String? = when {
        value.isEmpty() -> null
        value.startsWith("https://") -> value
        // http is upgraded to https. Any other non-empty value keeps only its last path segment,
        // so "x/a.jpg" for app 440 becomes .../apps/440/a.jpg.
        value.startsWith("http://") -> "https://" + value.removePrefix("http://")
        else -> "https://cdn.cloudflare.steamstatic.com/steamcommunity/public/" +
            "images/apps/$appId/${value.substringAfterLast('/')}"
    }
}
