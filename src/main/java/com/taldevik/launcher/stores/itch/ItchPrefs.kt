/*
 * Returns the itch store's private preferences file, opened through the application context so
 * every caller gets the same store.
 */
package com.taldevik.launcher.stores.itch

import android.content.Context
import android.content.SharedPreferences

/** Shared preferences of the itch store. */
object ItchPrefs {
    const val FILE = "stores.itch"

    @JvmStatic
    fun get(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
}
