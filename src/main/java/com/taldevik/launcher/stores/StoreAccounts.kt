package com.taldevik.launcher.stores

import android.content.Context
import org.json.JSONObject
import java.io.File
import java.util.Collections

/**
 * Each store's saved sign-in, one JSON document per store in the app's private files. A document
 * that exists but can't be read marks the store [isUnavailable] until it is written again, so
 * callers neither answer from it nor overwrite it by accident.
 */
object StoreAccounts {
    private const val DIR = "store-accounts"
    private val unreadable = Collections.synchronizedSet(HashSet<Store>())

    /** The store's own folder for account-side files (tokens, caches, device keys). */
    fun dir(context: Context, store: Store): File =
        File(context.filesDir, "$DIR/${store.id}").also { it.mkdirs() }

    private fun file(context: Context, store: Store) = File(context.filesDir, "$DIR/${store.id}.json")

    /** The saved document, or null when none is saved or it can't be read. */
    fun read(context: Context, store: Store): JSONObject? {
        val f = file(context, store)
        if (!f.isFile) {
            unreadable.remove(store)
            return null
        }
        return runCatching { JSONObject(f.readText()) }
            .onSuccess { unreadable.remove(store) }
            .onFailure { unreadable.add(store) }
            .getOrNull()
    }

    /** Saves [json] as the store's document, replacing the old one in one move. */
    @Synchronized
    fun write(context: Context, store: Store, json: JSONObject) {
        val f = file(context, store)
        f.parentFile?.mkdirs()
        val tmp = File(f.parentFile, f.name + ".tmp")
        tmp.writeText(json.toString())
        if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f) }
        unreadable.remove(store)
        val name = nameIn(json, store)
        StoresState.post {
            if (name != null) StoresState.accounts[store] = name else StoresState.accounts.remove(store)
        }
    }

    /** Forgets the store's sign-in. */
    @Synchronized
    fun clear(context: Context, store: Store) {
        file(context, store).delete()
        unreadable.remove(store)
        StoresState.post { StoresState.accounts.remove(store); StoresState.expired.remove(store) }
    }

    /** True when a saved document exists but could not be read. */
    fun isUnavailable(store: Store): Boolean = store in unreadable

    /** The name the store's account is signed in as, or null when signed out. */
    fun signedInAs(context: Context, store: Store): String? = read(context, store)?.let { nameIn(it, store) }

    private val NAME_KEYS = listOf(
        "display_name", "displayName", "gamertag", "username", "account", "user_id", "account_id", "steam_id",
    )

    /** Xbox names its account by the Microsoft account ("account") the library cache is keyed by. */
    private fun nameIn(json: JSONObject, store: Store): String? =
        (if (store == Store.XBOX) listOf("account") + NAME_KEYS else NAME_KEYS).firstNotNullOfOrNull { k -> json.optString(k).takeIf { it.isNotBlank() && it != "null" } }
}
