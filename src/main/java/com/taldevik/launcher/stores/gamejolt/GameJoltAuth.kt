package com.taldevik.launcher.stores.gamejolt

import android.content.Context

import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreAccounts

import org.json.JSONObject

// Keeps the Game Jolt session cookies and user details in the shared store
// account. API calls send the same cookie string.
object GameJoltAuth {
  // The raw cookie string, sent on every site-api call ("" when signed out).
  // The session cookie is stored in the common account under access_token.
  fun cookies(c: Context): String =
    StoreAccounts.read(c.applicationContext, Store.GAMEJOLT)?.optString("access_token") ?: ""

  // Persist the captured session for the given account user.
  fun save(c: Context, cookies: String, user: JSONObject) {
    // Falls back to the username when display_name is missing or blank.
    val name = user.optString("display_name").ifBlank { user.optString("username") }
    // Replaces the whole account record; user_id is stored as a string, "0" when the user has no
    // id.
    StoreAccounts.write(c.applicationContext, Store.GAMEJOLT, JSONObject()
      .put("access_token", cookies)
      .put("user_id", user.optLong("id").toString())
      .put("username", user.optString("username"))
      .put("display_name", name))
  }

  /**
   * Empty when no account is stored.
   */
  fun username(c: Context) =
    StoreAccounts.read(c.applicationContext, Store.GAMEJOLT)?.optString("username") ?: ""

  fun userId(c: Context): String =
    StoreAccounts.read(c.applicationContext, Store.GAMEJOLT)?.optString("user_id") ?: ""

  fun clear(c: Context) = StoreAccounts.clear(c.applicationContext, Store.GAMEJOLT)
}
