package com.taldevik.launcher.input

import android.content.Context
import android.content.SharedPreferences

// Gesture settings stored as JSON in the `touch_gestures` SharedPreferences file. Two scopes:
// `default` (applies everywhere unless a game override exists) and `game.<GameName>` (overrides
// `default` for that one game).
object GesturePrefs {
    private fun prefs(context: Context) =
        context.getSharedPreferences("touch_gestures", Context.MODE_PRIVATE)

    fun hasOverride(context: Context, game: String): Boolean =
        prefs(context).contains("game.$game")

    fun read(context: Context, game: String? = null): TouchGestureConfig {
        val prefs = prefs(context)
        // A game with no override falls back to `default`; with neither stored, a fresh config is
        // returned.
        val json = (if (game != null) prefs.getString("game.$game", null) else null)
            ?: prefs.getString("default", null)
        return if (json == null) TouchGestureConfig() else TouchGestureConfig.fromJson(json)
    }

    fun save(context: Context, game: String?, config: TouchGestureConfig) {
        prefs(context).edit()
            .putString(if (game != null) "game.$game" else "default", config.toJson())
            .apply()
    }

    fun clear(context: Context, game: String?) {
        prefs(context).edit()
            .remove(if (game != null) "game.$game" else "default")
            .apply()
    }
}
