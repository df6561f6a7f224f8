package com.taldevik.launcher.stores.download

import android.content.Context
import android.util.Log
import com.taldevik.launcher.stores.CatalogItem
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoresState
import com.taldevik.launcher.stores.gog.GogMaintenance
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * The library install queue, persisted in a JSON file so it survives the app relaunching. Saved
 * entries are read back at launch and the installs are relaunched.
 */
object SavedQueue {
    private const val TAG = "StoreDownloads"
    private const val FILE = "store-queue.json"

    @Volatile private var app: Context? = null
    /**
     * One thread runs saves in submission order, so the last save() called is the last one
     * written.
     */
    private val writer = Executors.newSingleThreadExecutor { Runnable -> Thread(Runnable, "store-queue-save") }

    // The full install request for each library install, kept so it can be relaunched after the
    // process is killed. Keyed exactly like the queue.
    private class Wanted(val item: CatalogItem, val root: File?)
    private val wanted = HashMap<String, Wanted>()

    /** Remember an install's request so it can be saved while its download is active. */
    @Synchronized
    fun remember(context: Context, item: CatalogItem, root: File?) {
        app = context.applicationContext
        wanted[key(item)] = Wanted(item, root)
    }

    /** Persist the active entries of [entries] on a background writer thread. */
    fun save(entries: List<DownloadEntry>) {
        val context = app ?: return
        // Snapshot under the lock so remember() cannot change the map mid-filter; active entries
        // with no remembered request are left out of the file.
        val active: List<Pair<DownloadEntry, Wanted>> = synchronized(this) {
            entries.filter { it.isActive }.mapNotNull { entry -> wanted[entry.key]?.let { entry to it } }
        }
        // The JSON is built on the caller's thread, so the writer only sees this fixed snapshot.
        val array = JSONArray().apply {
            active.forEach { (entry, w) ->
                put(JSONObject().apply {
                    put("paused", entry.state == DownloadState.PAUSED)
                    // An empty string stands for no root; restore maps it back to null.
                    put("root", w.root?.absolutePath ?: "")
                    put("item", itemJson(w.item))
                })
            }
        }
        writer.execute {
            try {
                val file = File(context.filesDir, FILE)
                // Writing a temporary file and then moving it over the real one means a failed
                // write leaves the previous saved list in place.
                val tmp = File(context.filesDir, "$FILE.tmp")
                tmp.writeText(array.toString())
                Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
            } catch (t: Throwable) {
                Log.w(TAG, "could not save the queue", t)
            }
        }
    }

    /**
     * Reads the saved list once per process and, for each install not already queued this
     * session, relaunches it (paused ones are held paused). Malformed entries are dropped.
     */
    fun restore(context: Context) {
        synchronized(this) {
            // The flag is set before reading, so concurrent or repeated calls relaunch nothing
            // twice.
            if (restored) return
            restored = true
        }
        val app = context.applicationContext
        val array = try {
            JSONArray(File(app.filesDir, FILE).readText())
        } catch (t: Throwable) {
            null
        }
        // Set even when no file exists, because save() does nothing until a context is known.
        this.app = app
        if (array == null) return
        Thread({
            val requests = ArrayList<Triple<CatalogItem, File?, Boolean>>()
            for (i in 0 until array.length()) {
                // A malformed entry is dropped on its own without losing the rest.
                val triple = runCatching {
                    val e = array.getJSONObject(i)
                    Triple(
                        itemOf(e.getJSONObject("item")),
                        e.optString("root").ifEmpty { null }?.let(::File),
                        e.optBoolean("paused"),
                    )
                }.getOrNull()
                if (triple != null) requests += triple
            }
            if (requests.isEmpty()) return@Thread
            StoresState.post {
                for ((item, root, paused) in requests) {
                    // Installs already queued this session win over the saved copy.
                    if (DownloadQueue.entry(key(item)) != null) continue
                    // The pause is registered before the install or maintenance relaunch starts.
                    if (paused) DownloadQueue.holdPaused(key(item))
                    // GOG maintenance operations carry the gogOperation marker and are relaunched
                    // through GogMaintenance rather than the install pipeline.
                    if (item.store == Store.GOG && item.extra.containsKey("gogOperation")) {
                        Thread({
                            runCatching {
                                GogMaintenance.restore(app, item)
                            }.onFailure {
                                DownloadQueue.recordFailed(app, DownloadEntry(item.store, item.id, item.title),
                                    it.message ?: "GOG recovery failed")
                            }
                        }, "gog-restore").start()
                        continue
                    }
                    StoresState.install(app, item, root)
                }
            }
        }, "store-queue-restore").start()
    }

    /** True once the queue has been read back for this process. */
    private var restored = false

    /**
     * A store id "s" and item id "42" give "s:42".
     */
    private fun key(item: CatalogItem): String = item.store.id + ":" + item.id

    private fun itemJson(i: CatalogItem) = JSONObject().apply {
        put("store", i.store.id); put("id", i.id); put("title", i.title)
        // The logo is written only when present; itemOf reads a missing or empty one as null.
        put("image", i.imageUrl ?: ""); put("tall", i.tallImageUrl ?: ""); i.logoUrl?.let { put("logo", it) }
        put("tags", i.tags); put("developer", i.developer); put("description", i.description)
        put("size", i.sizeBytes); put("owned", i.owned); put("subscription", i.subscription)
        put("free", i.isFree); put("extra", JSONObject(i.extra))
    }

    /**
     * An unknown store throws, so restore drops that entry; a missing owned flag reads as true.
     */
    private fun itemOf(o: JSONObject): CatalogItem {
        val extraObj = o.optJSONObject("extra")
        return CatalogItem(
            store = Store.byId(o.getString("store")) ?: error("unknown store"), id = o.getString("id"),
            title = o.getString("title"), imageUrl = o.optString("image").ifEmpty { null },
            tallImageUrl = o.optString("tall").ifEmpty { null }, tags = o.optString("tags"),
            developer = o.optString("developer"), description = o.optString("description"),
            owned = o.optBoolean("owned", true), sizeBytes = o.optLong("size"),
            subscription = o.optBoolean("subscription"), isFree = o.optBoolean("free"),
            extra = extraObj?.let { x -> x.keys().asSequence().associateWith { x.getString(it) } } ?: emptyMap(),
            logoUrl = o.optString("logo").ifEmpty { null })
    }
}
