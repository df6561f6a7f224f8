package com.taldevik.launcher.stores.ea

import android.content.Context
import android.content.SharedPreferences

/**
 * EA's preferences, kept in their own file.
 */
object EaPrefs {
    const val FILE = "stores.ea"

    fun get(context: Context): SharedPreferences = context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
}
