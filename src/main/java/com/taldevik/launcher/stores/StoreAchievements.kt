package com.taldevik.launcher.stores

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.ConcurrentHashMap

/**
 * A store's achievements service, identified by [source] (the library source id) and [label].
 * [fetch] asks the store and keeps the answer; [cached] gives the kept list without asking.
 */
abstract class StoreAchievements(val source: String, val label: String) {

    /** The game to ask about: its store [id] and the store extras from its install record. */
    data class Game(val source: String, val id: String, val extra: Map<String, String> = emptyMap()) {
        companion object {
            fun of(sidecar: StoreGameSidecar): Game =
                Game(sidecar.store.librarySource, sidecar.id, sidecar.extra)
        }
    }

    data class Achievement(
        val id: String,
        val name: String,
        val description: String,
        val hidden: Boolean,
        val unlocked: Boolean,
        val unlockTimeMillis: Long,
        val iconUrl: String?,
        val lockedIconUrl: String? = null,
    )

    enum class Reason { NO_SERVICE, UNREACHABLE, SIGNED_OUT, DID_NOT_START }

    sealed class Result {
        data class Found(val list: List<Achievement>) : Result()
        data class Failed(val reason: Reason) : Result()
    }

    /** Asks the store; runs off the main thread. */
    protected abstract fun request(context: Context, game: Game): Result

    private val kept = ConcurrentHashMap<String, List<Achievement>>()

    /** The list from the last successful [fetch] of [game], or null. */
    fun cached(context: Context, game: Game): List<Achievement>? = kept[game.id]

    /** Asks the store for [game]'s achievements and keeps a found list. */
    fun fetch(context: Context, game: Game): Result {
        val result = runCatching { request(context, game) }.getOrElse { Result.Failed(Reason.UNREACHABLE) }
        if (result is Result.Found) kept[game.id] = result.list
        return result
    }

    companion object {
        private val sources = ConcurrentHashMap<String, StoreAchievements>()

        /** Bumped when kept lists are dropped, so screens showing them ask again. */
        var revision by mutableIntStateOf(0)
            private set

        fun register(service: StoreAchievements) { sources[service.source] = service }

        /** The service for library source [source] ("steam", "epic", ...), or null. */
        fun forSource(source: String): StoreAchievements? {
            if (sources.isEmpty()) {
                register(SteamAchievements)
                register(com.taldevik.launcher.stores.epic.EpicAchievements)
            }
            return sources[source] ?: if (source == Store.STEAM.id) sources["steam"] else null
        }

        /** Drops every kept list (call on the main thread). */
        fun invalidate() {
            sources.values.forEach { it.kept.clear() }
            revision++
        }
    }
}
