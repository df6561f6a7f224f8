package com.taldevik.launcher.sync

import android.content.Context
import android.content.SharedPreferences
import java.security.SecureRandom

/**
 * Persisted sync settings.
 */
object SyncPrefs {
    private const val FILE = "syncthing"

    /**
     * These strings are stored as they are, so renaming RUN_BACKGROUND would make existing saved
     * values read back as while-open.
     */
    const val RUN_BACKGROUND = "background"
    const val RUN_WHILE_OPEN = "open"

    private fun prefs(context: Context): SharedPreferences = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /** Master switch. */
    fun enabled(context: Context): Boolean = prefs(context).getBoolean("enabled", false)
    fun setEnabled(context: Context, on: Boolean) = prefs(context).edit().putBoolean("enabled", on).apply()

    /** Whether the daemon keeps running when TaldeVik is closed; anything but background means while open. */
    fun runMode(context: Context): String =
        prefs(context).getString("run", RUN_WHILE_OPEN).takeIf { it == RUN_BACKGROUND } ?: RUN_WHILE_OPEN
    /**
     * Any string is stored, but runMode reads everything except RUN_BACKGROUND as RUN_WHILE_OPEN.
     */
    fun setRunMode(context: Context, mode: String) = prefs(context).edit().putString("run", mode).apply()

    /** Only move data on Wi-Fi. */
    fun wifiOnly(context: Context): Boolean = prefs(context).getBoolean("wifi-only", false)
    fun setWifiOnly(context: Context, on: Boolean) = prefs(context).edit().putBoolean("wifi-only", on).apply()

    /** Suspend sync while a game is detected in the foreground. */
    fun pauseInGames(context: Context): Boolean = prefs(context).getBoolean("pause-in-games", false)
    fun setPauseInGames(context: Context, on: Boolean) = prefs(context).edit().putBoolean("pause-in-games", on).apply()

    /** The user's own pause. */
    fun userPaused(context: Context): Boolean = prefs(context).getBoolean("paused", false)
    fun setUserPaused(context: Context, on: Boolean) = prefs(context).edit().putBoolean("paused", on).apply()

    /** Whether sync was paused automatically. */
    fun pauseApplied(context: Context): Boolean = prefs(context).getBoolean("pause-applied", false)
    fun setPauseApplied(context: Context, on: Boolean) = prefs(context).edit().putBoolean("pause-applied", on).apply()

    /** The REST API password; generated and stored on first use. */
    fun guiPassword(context: Context): String {
        val p = prefs(context)
        // The new token is returned at once while apply() writes it in the background.
        return p.getString("gui-password", null) ?: randomToken().also { p.edit().putString("gui-password", it).apply() }
    }

    /**
     * Forget our credential.
     */
    fun clearIdentity(context: Context) {
        // The next guiPassword call generates and stores a fresh token.
        prefs(context).edit().remove("gui-password").apply()
    }

    internal fun randomToken(length: Int = 32): String {
        // 57 symbols, so a 32-character token carries about 32 × 5.83 ≈ 186 bits.
        val chars = "abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789" // no ambiguous 0/O/1/l/I
        val r = SecureRandom()
        // nextInt(bound) is uniform over the alphabet, so no character is favoured.
        return CharArray(length) { chars[r.nextInt(chars.length)] }.concatToString()
    }
}
