package com.taldevik.launcher.frontend

import android.content.Context
import com.taldevik.launcher.session.SessionPrefs
import com.taldevik.launcher.session.SessionState

/**
 * Steam Input per game, kept in Steam's `UseSteamControllerConfig` app setting:
 *
 *   "0"  DISABLED      "1"  DEFAULT      "2"  ENABLED
 *
 * Writes are refused while a session is running.
 */
object SteamInputOverride {
    private const val CONFIG_KEY = "UseSteamControllerConfig"
    private const val DEFAULT_VALUE = "1"

    /**
     * DEFAULT carries no value of its own, though from still maps a stored "1" to it.
     */
    enum class Mode(val value: String?) {
        DEFAULT(null),
        ENABLED("2"),
        DISABLED("0");

        companion object {
            fun from(value: String): Mode? = when (value) {
                "2" -> ENABLED
                "0" -> DISABLED
                "1" -> DEFAULT
                else -> null
            }
        }
    }

    enum class Saved { YES, NO, RUNNING }

    /**
     * A stored value other than "0", "1" or "2" yields null.
     */
    fun current(context: Context, appId: Int): Mode? =
        SteamLaunchOptions.steamAppSetting(SessionPrefs.activeSteamRoot(context), appId, CONFIG_KEY, DEFAULT_VALUE)
            ?.let(Mode::from)

    fun set(context: Context, appId: Int, mode: Mode, shown: Mode): Saved {
        // Nothing is read or written while a session runs.
        if (SessionState.running) return Saved.RUNNING
        val root = SessionPrefs.activeSteamRoot(context)
        // The shown mode's value, with DEFAULT standing for "1", is the value the setting is
        // expected to hold before the write.
        val localDefault = shown.value ?: DEFAULT_VALUE
        val proposed = mode.value
        // NO covers every case where the settings write reports false.
        return if (!SteamLaunchOptions.writeSteamAppSetting(root, appId, CONFIG_KEY, localDefault, proposed, DEFAULT_VALUE)) Saved.NO
        else Saved.YES
    }

}
