package com.taldevik.launcher.ui

import android.content.Context
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldevik.launcher.core.GameEnvironment
import com.taldevik.launcher.session.GameEnvironmentStore
import com.taldevik.launcher.stores.StoresState

/**
 * The per-game settings card's persistence. It reads the config once when created; every change
 * runs on a background thread, and its result (or a fresh read if the change failed) is posted
 * back through [StoresState].
 */
class GameSettingsState(private val appContext: Context, val scope: String) {
    var config by mutableStateOf(runCatching { GameEnvironmentStore.read(appContext) }.getOrNull())
    var saving by mutableStateOf(false)

    /** Whether this game has opted out of Steam. */
    val noSteam: Boolean
        get() = config?.let { GameEnvironment.gameNoSteam(it, scope) } == true

    fun save(change: (Context) -> GameEnvironment.Config) {
        // A change requested while another is still saving is dropped, not queued.
        if (saving) return
        saving = true
        Thread({
            // If the change throws, the config is re-read so the card shows what is stored; if
            // that read also fails, config becomes null.
            val next = runCatching { change(appContext) }
                .onFailure { Log.w("GameSettingsCard", "could not save the settings of $scope: ${it.message}") }
                .getOrNull() ?: runCatching { GameEnvironmentStore.read(appContext) }.getOrNull()
            // State is written through StoresState, not from this background thread.
            StoresState.post {
                config = next
                saving = false
            }
        }, "game-settings").start()
    }
}
