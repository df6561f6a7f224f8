package com.taldevik.launcher.core

import android.content.Context
import android.provider.Settings

/** System settings the launcher reads to guide the user. */
object GlobalSettings {
    fun developerOptionsOn(context: Context): Boolean =
        Settings.Global.getInt(context.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) == 1

    /** Whether Wireless debugging is switched on. */
    fun wirelessDebuggingOn(context: Context): Boolean =
        Settings.Global.getInt(context.contentResolver, "adb_wifi_enabled", 0) == 1
}
