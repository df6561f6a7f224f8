package com.taldevik.launcher.stores.gog

import android.content.Context
import android.content.SharedPreferences

/** Shared preferences of the GOG store. */
object GogPrefs {
    const val FILE = "stores.gog"

    @JvmStatic
    fun get(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
}
