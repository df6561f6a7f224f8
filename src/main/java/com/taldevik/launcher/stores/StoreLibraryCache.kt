/*
 * Keeps each store's catalog as a JSON array in its own file under the app's files directory, and
 * reads it back. save encodes the items and writes them through a temp file, while holding that
 * store's lock and after checking the caller's predicate. clear deletes the file under the same
 * lock. load reads without the lock and turns any read or parse failure into null. encode and
 * decode map the same fields by matching keys, so a new CatalogItem field needs both changed.
 */
package com.taldevik.launcher.stores

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * Per-store persistent cache of the fetched catalog. Writes go through a per-store lock and
 * are committed only while `current()` still holds, so a fetch superseded by a reload is
 * dropped and never clobbers fresher data.
 */
object StoreLibraryCache {

    /**
     * Holds one lock object per Store entry, so getValue always finds one, and saves or clears for
     * different stores never wait on each other.
     */
    private val locks = Store.entries.associateWith { Any() }

    /**
     * Builds a path relative to filesDir, so a store id of "x" gives store-library/x.json; only
     * save creates the directory.
     */
    private fun file(context: Context, store: Store): File =
        File(context.filesDir, "store-library/${store.id}.json")

    /** Last-good cached catalog for [store], or null if never cached / unreadable. */
    fun load(context: Context, store: Store): List<CatalogItem>? {
        val f = file(context, store)
        if (!f.isFile) return null
        // A corrupt or half-written file reads as no cache instead of throwing.
        return runCatching { decode(store, f.readText()) }.getOrNull()
    }

    /**
     * Persist [items] for [store]. [current] is checked (under the per-store lock) at commit
     * time; when it no longer holds, the write is dropped.
     */
    fun save(context: Context, store: Store, items: List<CatalogItem>, current: () -> Boolean) {
        synchronized(locks.getValue(store)) {
            // The predicate runs after the lock is taken, so saves for the same store are checked
            // one at a time, and a stale one returns without touching the file.
            if (!current()) return
            val f = file(context, store)
            // Write errors are swallowed; if writing the temp file fails, the existing cache file
            // is left as it was.
            runCatching {
                f.parentFile?.mkdirs()
                // Write to a temp file first, then move it over the cache file.
                val tmp = File(f.parentFile, f.name + ".tmp")
                tmp.writeText(encode(items))
                // If the first rename fails, the old file is deleted and the rename retried;
                // should that also fail, no cache file exists until a later save succeeds.
                if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f) }
            }
        }
    }

    /** Drop the cache for [store]. */
    fun clear(context: Context, store: Store): Boolean =
        synchronized(locks.getValue(store)) { file(context, store).delete() }

    internal fun encode(items: List<CatalogItem>): String {
        val arr = JSONArray()
        for (it in items) {
            // Null image URLs are stored as empty strings, and decode maps blank back to null, so
            // a blank non-null URL also loads as null.
            arr.put(
                JSONObject()
                    .put("id", it.id)
                    .put("title", it.title)
                    .put("image", it.imageUrl ?: "")
                    .put("tall", it.tallImageUrl ?: "")
                    .put("logo", it.logoUrl ?: "")
                    .put("tags", it.tags)
                    .put("free", it.isFree)
                    .put("hasPrice", it.hasPrice)
                    .put("finalPrice", it.finalPrice)
                    .put("originalPrice", it.originalPrice)
                    .put("discount", it.discountPercent)
                    .put("url", it.storeUrl)
                    .put("developer", it.developer)
                    .put("publisher", it.publisher)
                    .put("releaseDate", it.releaseDate)
                    .put("description", it.description)
                    .put("owned", it.owned)
                    .put("size", it.sizeBytes)
                    .put("extra", JSONObject(it.extra as Map<*, *>))
                    .put("mature", it.mature)
                    .put("subscription", it.subscription)
                    .put("includedWith", it.includedWith)
            )
        }
        return arr.toString()
    }

    internal fun decode(store: Store, text: String): List<CatalogItem> {
        val arr = JSONArray(text)
        val out = ArrayList<CatalogItem>()
        for (i in 0 until arr.length()) {
            // Entries that are not JSON objects are skipped instead of failing the whole load.
            val o = arr.optJSONObject(i) ?: continue
            val extra = o.optJSONObject("extra")?.let { e ->
                val m = HashMap<String, String>()
                // Each extra value is read back through optString, so it returns in its string
                // form.
                e.keys().forEach { k -> m[k] = e.optString(k) }
                m
            } ?: HashMap()
            // Missing keys fall back to the opt defaults: an empty string, false or 0.
            out.add(
                CatalogItem(
                    store = store,
                    id = o.optString("id"),
                    title = o.optString("title"),
                    imageUrl = o.optString("image").ifBlank { null },
                    tallImageUrl = o.optString("tall").ifBlank { null },
                    logoUrl = o.optString("logo").ifBlank { null },
                    tags = o.optString("tags"),
                    isFree = o.optBoolean("free"),
                    hasPrice = o.optBoolean("hasPrice"),
                    finalPrice = o.optString("finalPrice"),
                    originalPrice = o.optString("originalPrice"),
                    discountPercent = o.optInt("discount"),
                    storeUrl = o.optString("url"),
                    developer = o.optString("developer"),
                    publisher = o.optString("publisher"),
                    releaseDate = o.optString("releaseDate"),
                    description = o.optString("description"),
                    owned = o.optBoolean("owned"),
                    sizeBytes = o.optLong("size"),
                    extra = extra,
                    mature = o.optBoolean("mature"),
                    subscription = o.optBoolean("subscription"),
                    includedWith = o.optString("includedWith"),
                )
            )
        }
        return out
    }
}
