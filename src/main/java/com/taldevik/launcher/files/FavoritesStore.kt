package com.taldevik.launcher.files

import android.content.Context

/** The folders and files the user starred in the file manager, by absolute path. */
object FavoritesStore {
    private const val KEY = "favorites"

    private fun prefs(context: Context) =
        context.getSharedPreferences(FileManagerNativeFs.FM_PREFS, Context.MODE_PRIVATE)

    private fun all(context: Context): Set<String> = prefs(context).getStringSet(KEY, null)?.toSet() ?: emptySet()

    fun isFavorite(context: Context, path: String): Boolean = path in all(context)

    fun add(context: Context, path: String) {
        prefs(context).edit().putStringSet(KEY, all(context) + path).apply()
    }

    /** Stars or unstars [path]; returns whether it is a favourite now. */
    fun toggle(context: Context, path: String): Boolean {
        val now = path !in all(context)
        prefs(context).edit().putStringSet(KEY, if (now) all(context) + path else all(context) - path).apply()
        return now
    }
}
