package com.taldevik.launcher.agent

import android.content.Context

/** Whether the coding agent may run commands that act on the device (stores, files, adb). */
object AgentAccess {
    private const val PREFS = "agent"
    private const val KEY = "commandsEnabled"

    fun commandsEnabled(context: Context): Boolean =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY, false)

    fun setCommandsEnabled(context: Context, enabled: Boolean) {
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY, enabled).apply()
    }

    /** Throws when agent commands are switched off. */
    fun requireCommands(context: Context) {
        if (!commandsEnabled(context)) throw AgentException("COMMANDS_DISABLED", "agent commands are switched off in Settings")
    }
}
