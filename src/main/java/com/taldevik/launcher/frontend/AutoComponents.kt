package com.taldevik.launcher.frontend

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.PowerManager
import android.util.AtomicFile
import android.util.Log
import com.taldevik.launcher.session.WinComponents
import org.json.JSONArray
import java.io.File
import java.util.concurrent.Executors

/**
 * Automatic Windows components: finds what each game needs (its folder's redistributables and
 * Steam's install script), keeps the findings per game, and queues the game so its components
 * are put in place before it runs.
 */
object AutoComponents {
    private const val TAG = "AutoComponents"

    private val worker = Executors.newSingleThreadExecutor { r -> Thread(r, "auto-components").apply { isDaemon = true } }
    private val lock = Any()

    /** Whether a validated internet connection is up. */
    fun isOnline(context: Context): Boolean {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return false
        val caps = cm.getNetworkCapabilities(cm.activeNetwork ?: return false) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    /** Downloads should wait: a metered network, or the battery saver on. */
    fun constrained(context: Context): Boolean {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        val metered = cm?.isActiveNetworkMetered ?: false
        val saver = context.getSystemService(PowerManager::class.java)?.isPowerSaveMode ?: false
        return metered || saver
    }

    /** The key a game's findings and components are kept under. */
    fun appKey(game: Library.SteamGame): String = game.profileKey

    private fun dir(context: Context) = File(context.filesDir, "auto-components")

    private fun findingsFile(context: Context, appKey: String) =
        File(dir(context), "findings-" + appKey.replace(Regex("[^A-Za-z0-9_.-]"), "_") + ".json")

    private fun queueFile(context: Context) = File(dir(context), "queue.json")

    /** The findings last kept for [appKey]; null when the game was never scanned. */
    fun cachedFindings(context: Context, appKey: String): List<WinCompSources.Finding>? = synchronized(lock) {
        val text = runCatching { String(AtomicFile(findingsFile(context, appKey)).readFully(), Charsets.UTF_8) }
            .getOrNull() ?: return null
        val array = runCatching { JSONArray(text) }.getOrNull() ?: return null
        (0 until array.length()).mapNotNull { i -> array.optJSONObject(i)?.let(WinCompSources.Finding::fromJson) }
    }

    private fun keep(context: Context, appKey: String, findings: List<WinCompSources.Finding>) = synchronized(lock) {
        dir(context).mkdirs()
        write(findingsFile(context, appKey), JSONArray().apply { findings.forEach { put(it.toJson()) } }.toString())
    }

    private fun write(file: File, text: String) {
        val atomic = AtomicFile(file)
        val out = atomic.startWrite()
        try {
            out.write(text.toByteArray(Charsets.UTF_8))
            atomic.finishWrite(out)
        } catch (e: Exception) {
            atomic.failWrite(out)
            throw e
        }
    }

    /** The games waiting for their components, oldest first. */
    fun queued(context: Context): List<String> = synchronized(lock) {
        val text = runCatching { String(AtomicFile(queueFile(context)).readFully(), Charsets.UTF_8) }.getOrNull()
            ?: return emptyList()
        val array = runCatching { JSONArray(text) }.getOrNull() ?: return emptyList()
        (0 until array.length()).map { array.optString(it) }.filter { it.isNotEmpty() }
    }

    private fun enqueue(context: Context, appKey: String) = synchronized(lock) {
        val next = queued(context).filter { it != appKey } + appKey
        dir(context).mkdirs()
        write(queueFile(context), JSONArray(next).toString())
    }

    /** Drops [appKey] from the queue once its components are in place. */
    fun done(context: Context, appKey: String) = synchronized(lock) {
        write(queueFile(context), JSONArray(queued(context).filter { it != appKey }).toString())
    }

    /**
     * Scans [game] in the background, keeps its findings and queues it. A game scanned before
     * is scanned again only when [rescan] is set.
     */
    fun queueGame(context: Context, game: Library.SteamGame, rescan: Boolean = false) {
        val app = context.applicationContext
        val key = appKey(game)
        worker.execute {
            try {
                if (rescan || cachedFindings(app, key) == null) {
                    val steamAppId = game.steamAppId ?: game.appId.takeIf { Library.fromSteamClient(game) }
                    keep(app, key, WinCompSources.findings(game.gameFiles, steamAppId))
                }
                enqueue(app, key)
                install(app, key)
            } catch (e: Exception) {
                Log.w(TAG, "scan ${game.name}: ${e.message}")
            }
        }
    }

    /**
     * Installs the components [appKey]'s findings name that are not installed yet; the game
     * leaves the queue once all are in place. Waits (stays queued) while offline or constrained.
     */
    private fun install(context: Context, appKey: String) {
        if (!isOnline(context) || constrained(context)) return
        val findings = cachedFindings(context, appKey) ?: return
        val catalog = WinComponents.fetch(context).associateBy { it.id }
        var complete = true
        for (f in findings) {
            val id = f.component ?: continue
            if (WinComponents.installed(context, id) != null) continue
            val component = catalog[id] ?: continue
            WinComponents.install(context, component, catalog) { }?.let {
                complete = false
                Log.w(TAG, "install $id for $appKey: $it")
            }
        }
        if (complete) done(context, appKey)
    }

    /** Installs [id] again at [revision] in the background, for the game with [appKey] if any. */
    fun queueRepair(context: Context, id: String, appKey: String?, revision: Int) {
        val app = context.applicationContext
        worker.execute {
            try {
                val catalog = WinComponents.fetch(app).associateBy { it.id }
                val component = catalog[id]?.takeIf { it.revision >= revision } ?: return@execute
                WinComponents.install(app, component, catalog) { }?.let { Log.w(TAG, "repair $id: $it") }
                appKey?.let { install(app, it) }
            } catch (e: Exception) {
                Log.w(TAG, "repair $id: ${e.message}")
            }
        }
    }

    /** A game that finished installing during a session: scanned afresh and queued. */
    fun queueInSession(context: Context, game: Library.SteamGame) = queueGame(context, game, true)
}
