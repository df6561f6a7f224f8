/*
 * Opens the Game Jolt store's private SharedPreferences file, always through the application
 * context, so any Context may be passed.
 */
package com.taldevik.launcher.stores.gamejolt

import android.content.Context
import android.content.SharedPreferences

/** Game Jolt's store preferences file. */
object GameJoltPrefs {

    const val FILE = "stores.gamejolt"

    @JvmStatic
    fun get(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
}
