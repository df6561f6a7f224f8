package com.taldevik.launcher.stores.itch

import android.content.Context
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreAccounts
import org.json.JSONObject

/** The itch.io account: its API key and name, kept in [StoreAccounts]. */
object ItchAuth {
    /** The saved API key, or "" when signed out. */
    fun key(context: Context): String =
        StoreAccounts.read(context.applicationContext, Store.ITCH)?.optString("api_key").orEmpty()

    /**
     * Checks [key] against the API and saves it with the account's name. Null on success, else
     * why it was refused.
     */
    fun signIn(context: Context, key: String): String? {
        val user = ItchApi.profile(key) ?: return "itch.io did not accept the API key"
        val name = user.optString("display_name").ifBlank { user.optString("username") }
        StoreAccounts.write(
            context.applicationContext, Store.ITCH,
            JSONObject().put("api_key", key).put("display_name", name).put("user_id", user.optLong("id")),
        )
        return null
    }
}
