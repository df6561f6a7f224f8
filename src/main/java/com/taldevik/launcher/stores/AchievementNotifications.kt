package com.taldevik.launcher.stores

import androidx.compose.runtime.mutableStateListOf
import org.json.JSONObject

/**
 * Achievement unlocks to show during a session. Unlocks are only taken for the session opened
 * with [begin] and dropped once it [end]s; the session overlay shows and removes [queue] entries.
 */
object AchievementNotifications {
    /** One unlock to show. */
    data class Display(
        val id: String,
        val name: String,
        val description: String,
        val iconUrl: String?,
        val game: String,
    )

    @Volatile private var session: String? = null

    /** Unlocks waiting to be shown, oldest first (main thread). */
    val queue = mutableStateListOf<Display>()

    /** Opens [id] as the session unlocks are taken for; false when there is no session to open. */
    fun begin(id: String?): Boolean {
        session = id
        StoresState.post { queue.clear() }
        return id != null
    }

    /** Closes [id]; unlocks still waiting are dropped. */
    fun end(id: String?) {
        if (session != id) return
        session = null
        StoresState.post { queue.clear() }
    }

    /**
     * The unlock in an engine line's [json] ("achievement_key" or "id", "name", "description",
     * "image_url_unlocked"), for the game titled [game]; null when it names no achievement.
     */
    fun parse(json: JSONObject, game: String): Display? {
        val id = json.optString("achievement_key").ifEmpty { json.optString("id") }.ifEmpty { return null }
        return Display(
            id = id,
            name = json.optString("name").ifEmpty { id },
            description = json.optString("description"),
            iconUrl = json.optString("image_url_unlocked").ifEmpty { null },
            game = game,
        )
    }

    /** Queues [display] when [id] is still the open session. */
    fun unlock(id: String, display: Display) {
        if (session != id) return
        StoresState.post { if (session == id) queue.add(display) }
    }
}
