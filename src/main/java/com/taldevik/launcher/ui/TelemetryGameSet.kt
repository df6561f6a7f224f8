/*
 * Saves a per-game telemetry choice and applies it to that game's output.
 */
package com.taldevik.launcher.ui

import android.content.Context

import com.taldevik.launcher.session.SessionPrefs
import com.taldevik.launcher.session.TelemetryOutput

// Updates the persisted game-exclusion set, then switches the game's output.
internal suspend fun setGameTelemetry(game: TelemetryOutput.Game, context: Context, want: Boolean): Boolean {
    val key = TelemetryOutput.key(game)
    val off = SessionPrefs.telemetryOff(context)
    // Enabling removes the game's key from the off set; disabling adds it.
    SessionPrefs.setTelemetryOff(context, if (want) off - key else off + key)
    return TelemetryOutput.set(game, want)
}
