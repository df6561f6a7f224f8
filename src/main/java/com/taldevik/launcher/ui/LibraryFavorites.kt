/*
 * Holds the favorite keys as Compose state, read from SessionPrefs once per process and saved
 * whole after each toggle; inLibrarySource tests an entry against a source filter, where hidden
 * entries match only the hidden filter.
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldevik.launcher.session.SessionPrefs

/** Source filter: only the user's favorites. */
const val LIBRARY_FAVORITES = "favorites"

/**
 * Flips membership: toggled(setOf("a"), "a") gives an empty set, toggled(emptySet(), "a") gives a
 * set holding "a".
 */
fun toggled(keys: Set<String>, key: String): Set<String> =
    if (key in keys) keys - key else keys + key

fun inLibrarySource(
    source: String,
    entry: LibraryEntry,
    favorites: Set<String>,
    hidden: (LibraryEntry) -> Boolean = { false },
): Boolean {
    val isHidden = hidden(entry)
    return when (source) {
        LIBRARY_FAVORITES -> !isHidden && entry.favoriteKey in favorites
        LIBRARY_HIDDEN -> isHidden
        "all" -> !isHidden
        else -> !isHidden && entry.source == source
    }
}

/** Process-lifetime snapshot of the saved favorite keys. */
object LibraryFavorites {
    var keys by mutableStateOf(setOf<String>())
        private set
    private var loaded = false

    fun load(context: Context) {
        if (loaded) return
        loaded = true
        keys = SessionPrefs.libraryFavorites(context)
    }

    fun toggle(context: Context, key: String) {
        // Loading first stops a toggle made before any load from saving a set built on the empty
        // default over the stored favorites.
        load(context)
        keys = toggled(keys, key)
        SessionPrefs.setLibraryFavorites(context, keys)
    }
}
