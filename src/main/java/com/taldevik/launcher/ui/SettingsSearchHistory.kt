package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldevik.launcher.session.SessionPrefs

// Settings search history: past searches, newest first.
//
// Held in Compose state so readers recompose when it changes, and persisted
// through SessionPrefs. Capped at the MAX most recent searches.
object SettingsSearchHistory {
    const val MAX = 8

    var items: List<String> by mutableStateOf(emptyList())
        private set

    fun load(context: Context) {
        items = SessionPrefs.settingsSearches(context)
    }

    /**
     * Record [query] at the top, drop any earlier copy (case-insensitive), and
     * keep only the [MAX] most recent. Nothing is stored when the list would
     * not change; blank input is ignored.
     */
    fun add(context: Context, query: String) {
        val updated = withSearch(items, query)
        // Equality is structural, so re-adding the current newest search unchanged skips both the
        // state change and the prefs write.
        if (updated == items) return
        items = updated
        SessionPrefs.setSettingsSearches(context, updated)
    }

    fun clear(context: Context) {
        items = emptyList()
        SessionPrefs.setSettingsSearches(context, emptyList())
    }

    /**
     * Pure next-state for [add]: the new search, trimmed and with runs of
     * whitespace collapsed, at the top, any earlier copy (case-insensitive)
     * removed, capped at [MAX]. Returns [items] unchanged for a blank query.
     */
    fun withSearch(items: List<String>, query: String): List<String> {
        // For example, "  wifi   calling " becomes "wifi calling".
        val q = query.trim().replace(Regex("\\s+"), " ")
        if (q.isEmpty()) return items
        // The query is added first, so it leads; for example, ["A", "wifi"] plus "WiFi" gives
        // ["WiFi", "A"]. Capping afterwards drops the oldest entry.
        return buildList {
            add(q)
            items.filterTo(this) { !it.equals(q, ignoreCase = true) }
        }.take(MAX)
    }
}
