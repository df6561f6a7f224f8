package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldevik.launcher.agent.AgentAccess
import com.taldevik.launcher.session.SessionPrefs

/** Whether developer-only settings are revealed. Off by default. */
object DeveloperTools {
    var on by mutableStateOf(false)
        private set

    /**
     * Restores both the toggle and the preview shortcuts, while set persists only the toggle.
     */
    fun load(context: Context) {
        on = SessionPrefs.developerTools(context)
        DevPreview.shortcuts = SessionPrefs.previewShortcuts(context)
    }
    fun set(context: Context, enabled: Boolean) {
        on = enabled
        SessionPrefs.setDeveloperTools(context, enabled)
        // The agent's store and native commands go with the developer tools.
        AgentAccess.setCommandsEnabled(context, enabled)
    }
}
