/*
 * Hands out the private SharedPreferences file for the Epic store, always opened through the
 * application context.
 */
package com.taldevik.launcher.stores.epic

import android.content.Context
import android.content.SharedPreferences

/** SharedPreferences file for the Epic store. */
object EpicPrefs {
    const val FILE = "stores.epic"

    @JvmStatic
    fun get(context: Context): SharedPreferences {
        return context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
    }
}
