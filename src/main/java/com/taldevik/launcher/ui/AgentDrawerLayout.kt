/*
 * Process-wide inline-controls flag for the agent drawer, held as Compose state and mirrored to
 * the agent prefs.
 */
package com.taldevik.launcher.ui

import android.content.Context

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.taldevik.launcher.agent.AgentHost

/** Whether the agent drawer shows its controls inline. Default on; read once from the
 *  agent prefs and written back on change. */
object AgentDrawerLayout {
    private const val KEY = "drawer_inline_controls"
    var inline by mutableStateOf(true)
        private set
    private var loaded = false

    fun load(context: Context) {
        // Reads prefs at most once per process; later calls return without touching state.
        if (loaded) return
        loaded = true
        inline = AgentHost.prefs(context).getBoolean(KEY, true)
    }

    fun set(context: Context, on: Boolean) {
        inline = on
        // apply() persists asynchronously; inline updates immediately.
        AgentHost.prefs(context).edit().putBoolean(KEY, on).apply()
    }
}
