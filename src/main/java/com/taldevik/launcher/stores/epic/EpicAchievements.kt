/*
 * Fetches a game's Epic achievements. It checks for a namespace, gets a usable access token and
 * the stored account id, and sends them with the launch locale through the native achievements
 * call. Each object in the reply's list becomes an Achievement. Each missing input or missing
 * reply part ends the request with its own failure reason.
 */
package com.taldevik.launcher.stores.epic

import android.content.Context
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreAchievements
import org.json.JSONObject

/**
 * [StoreAchievements] for Epic. The list is read through the native `achievements` call, keyed by
 * the game's namespace and the signed-in account.
 */
object EpicAchievements : StoreAchievements(Store.EPIC.id, Store.EPIC.shortLabel) {

    override fun request(context: Context, game: Game): Result {
        val namespace = game.extra["namespace"].orEmpty()
        // A game without a namespace reports NO_SERVICE before any credentials are read.
        if (namespace.isEmpty()) return Result.Failed(Reason.NO_SERVICE)
        val token = EpicCredentialStore.getValidAccessToken(context)
            ?: return Result.Failed(Reason.SIGNED_OUT)
        // With no stored account, accountId is empty but the request is still sent.
        val accountId = EpicCredentialStore.load(context)?.accountId.orEmpty()

        val request = JSONObject()
            .put("accessToken", token)
            .put("namespace", namespace)
            .put("accountId", accountId)
            .put("locale", locale())
        // A null reply and a reply without a list array both map to UNREACHABLE.
        val reply = EpicNative.call("achievements", request)
            ?: return Result.Failed(Reason.UNREACHABLE)
        val listReply = reply.optJSONArray("list")
            ?: return Result.Failed(Reason.UNREACHABLE)

        // Entries that aren't JSON objects are skipped.
        return Result.Found((0 until listReply.length()).mapNotNull { listReply.optJSONObject(it) }.map { json ->
            Achievement(
                json.optString("id"),
                json.optString("name"),
                json.optString("description"),
                json.optBoolean("hidden", false),
                json.optBoolean("unlocked", false),
                json.optLong("unlockedAt", 0L),
                json.optString("icon").ifEmpty { null },
                json.optString("iconLocked").ifEmpty { null },
            )
        })
    }

    /** The language asked for, as Epic names it. */
    private fun locale(): String = EpicInstallTags.launchLocale()
}
