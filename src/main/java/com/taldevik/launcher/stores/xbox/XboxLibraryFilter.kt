/*
 * Keeps the chosen Xbox library filter in Compose state, so composables that read current
 * recompose when it changes. load restores it from "libraryFilter" and set saves it there. keeps
 * and label apply a filter to games and to display text.
 */
package com.taldevik.launcher.stores.xbox

import android.content.Context

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.taldevik.launcher.stores.CatalogItem

/** Library-page filter for Xbox games by ownership relation, persisted in the "xbox" preferences. */
object XboxLibraryFilter {
    const val ALL = "all"
    const val OWNED = "owned"
    const val GAME_PASS = "gamepass"
    const val CLOUD = "cloud"

    val ALL_FILTERS = listOf(ALL, OWNED, GAME_PASS, CLOUD)

    var current by mutableStateOf(ALL)
        private set

    fun load(context: Context) {
        val stored = context.getSharedPreferences("xbox", Context.MODE_PRIVATE).getString("libraryFilter", ALL)
        // A missing or unlisted stored value falls back to ALL.
        current = stored?.takeIf { it in ALL_FILTERS } ?: ALL
    }

    fun set(context: Context, filter: String) {
        current = filter
        // apply saves in the background. If the value is not in ALL_FILTERS, the next load resets
        // it to ALL.
        context.getSharedPreferences("xbox", Context.MODE_PRIVATE).edit().putString("libraryFilter", filter).apply()
    }

    /**
     * Any filter other than the three specific ones, ALL included, keeps every item.
     */
    fun keeps(filter: String, item: CatalogItem): Boolean = when (filter) {
        OWNED -> item.owned
        GAME_PASS -> item.subscription
        CLOUD -> item.xboxCloud
        else -> true
    }

    fun label(filter: String) = when (filter) {
        OWNED -> "Owned"
        GAME_PASS -> "Game Pass"
        CLOUD -> "Cloud"
        else -> "All"
    }
}
