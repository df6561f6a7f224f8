/*
 * Holds the hidden app keys in Compose state so the grid recomposes, loading them once from the
 * "home_launcher" preferences and rewriting the whole set on each change. Call load before set, or
 * set saves a set built from empty.
 */
package com.taldevik.launcher

import android.content.Context

import androidx.compose.runtime.mutableStateOf

/** Apps OCULTAS del grid (no se muestran). */
object HomeHidden {
    private const val PREFS = "home_launcher"
    private const val KEY = "hidden"

    // Observable: ocultar una app la quita del grid al instante.
    private val keysState = mutableStateOf<Set<String>>(emptySet())
    private var loaded = false

    val keys get() = keysState.value

    fun load(context: Context) {
        if (loaded) return
        loaded = true
        keysState.value =
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getStringSet(KEY, emptySet())?.toSet() ?: emptySet()
    }

    fun set(context: Context, key: String, hidden: Boolean) {
        // Hiding an already hidden key, or showing one not hidden, leaves the set unchanged but
        // still rewrites preferences.
        keysState.value = if (hidden) keys + key else keys - key
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putStringSet(KEY, keys).apply()
    }
}
