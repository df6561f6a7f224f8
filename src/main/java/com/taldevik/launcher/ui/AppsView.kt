package com.taldevik.launcher.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldevik.launcher.HomeApp
import com.taldevik.launcher.HomeHidden

/**
 * How the drawer lists apps: which ones it keeps and in what order. Both are
 * observable state, loaded once from preferences and saved whenever they are
 * changed through the context-taking setters.
 */
object AppsView {
    const val ALL = "all"
    const val GAMES = "games"
    const val DOWNLOADED = "downloaded"
    const val SYSTEM = "system"
    const val HIDDEN = "hidden"

    val FILTERS = listOf(ALL, GAMES, DOWNLOADED, SYSTEM, HIDDEN)

    const val NAME_ASC = "nameAsc"
    const val NAME_DESC = "nameDesc"
    const val INSTALLED = "installed"
    const val UPDATED = "updated"
    val SORTS = listOf(NAME_ASC, NAME_DESC, INSTALLED, UPDATED)

    /**
     * Setting these directly skips saving; only setFilter and setSort persist.
     */
    var filter by mutableStateOf(ALL)
    var sort by mutableStateOf(NAME_ASC)

    private var loaded = false

    private fun prefs(context: Context) = context.getSharedPreferences("home_launcher", Context.MODE_PRIVATE)

    fun load(context: Context) {
        // Only the first call reads preferences; later calls keep in-memory state, including
        // values assigned straight to filter or sort.
        if (loaded) return
        loaded = true
        val p = prefs(context)
        // A missing or unknown stored name falls back to ALL; sort does the same with NAME_ASC.
        filter = p.getString("filter", ALL)?.takeIf { it in FILTERS } ?: ALL
        sort = p.getString("sort", NAME_ASC)?.takeIf { it in SORTS } ?: NAME_ASC
    }

    fun setFilter(
        context: Context,
        value: String,
    ) {
        filter = value
        prefs(context).edit().putString("filter", value).apply()
    }

    fun setSort(
        context: Context,
        value: String,
    ) {
        sort = value
        prefs(context).edit().putString("sort", value).apply()
    }

    /** Whether [app] survives the active filter. */
    fun keeps(app: HomeApp.LaunchableApp): Boolean {
        val hidden = app.key in HomeHidden.keys
        // The else branch covers ALL and any unrecognised filter value.
        return when (filter) {
            // Hidden is the only filter that shows hidden apps.
            HIDDEN -> hidden

            // Every other filter leaves hidden apps out.
            SYSTEM -> !hidden && app.system

            GAMES -> !hidden && app.game

            // Any non-system app counts, games included.
            DOWNLOADED -> !hidden && !app.system

            else -> !hidden
        }
    }

    /** Order for the active sort; ties on time fall back to the label. */
    fun comparator(): Comparator<AppEntryKey> =
        when (sort) {
            // Reversing the whole comparator gives labels Z to A.
            NAME_DESC ->
                compareBy<AppEntryKey, String>(String.CASE_INSENSITIVE_ORDER) { it.label }
                    .reversed()
            // Newest first; equal times, such as shortcuts' 0, fall back to label order A to Z.
            INSTALLED ->
                compareByDescending<AppEntryKey> { it.installedAt }
                    .thenBy(String.CASE_INSENSITIVE_ORDER) { it.label }
            UPDATED ->
                compareByDescending<AppEntryKey> { it.updatedAt }
                    .thenBy(String.CASE_INSENSITIVE_ORDER) { it.label }
            else ->
                compareBy(String.CASE_INSENSITIVE_ORDER) { it.label }
        }
}
