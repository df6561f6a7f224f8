package com.taldevik.launcher.stores.amazon

import android.content.Context
import android.content.SharedPreferences

/**
 * Device state for the Amazon Games store surface - the shared `stores.amazon`
 * SharedPreferences file.
 */
object AmazonPrefs {

    const val FILE = "stores.amazon"

    /**
     * The application context keeps a caller's Activity from being held.
     */
    @JvmStatic fun get(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
}
