/*
 * Fetches a JSON plugin listing, turns it into Plugin records with checked version hashes, and
 * compares them with plugin folders found on disk under the Linux runtime root. install downloads
 * one version's archive into the cache, named by its hash, and hands it to DeckyManager for
 * unpacking. The archive is deleted afterwards whatever the outcome. remove deletes a plugin
 * folder and strips the plugin's name from lists in the loader settings file. Both refuse while
 * SessionState.running is true, returning a localized message.
 */
package com.taldevik.launcher.runtime

import android.content.Context
import android.util.Log
import com.taldevik.launcher.R
import com.taldevik.launcher.core.Downloader
import com.taldevik.launcher.session.SessionState
import java.io.File
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Browser/install backend for Decky's public store.
 */
object DeckyStore {
    private const val TAG = "DeckyStore"
    private const val LISTING = "https://plugins.deckbrew.xyz/plugins"
    private const val ARTIFACTS = "https://cdn.homebrew-store.example/file/steam-deck-homebrew/versions/"

    /**
     * When built by parseListing, hash is always 64 lowercase hex digits.
     */
    data class Version(val name: String, val hash: String)

    data class Plugin(
        val name: String,
        val author: String,
        val description: String,
        val tags: List<String>,
        val downloads: Long,
        val imageUrl: String,
        val versions: List<Version>,
    ) {
        /**
         * The first listed version is taken as latest; it is null only for an empty list, which
         * parseListing never produces.
         */
        val latest: Version? get() = versions.firstOrNull()
    }

    data class Installed(
        val name: String,
        val folder: String,
        val author: String,
        val version: String,
    )

    fun parseListing(body: String): List<Plugin> {
        val plugins = JSONArray(body)
        val result = ArrayList<Plugin>()
        for (i in 0 until plugins.length()) {
            // Entries that are not objects, have a blank name or end up with no valid-hash version
            // are skipped; a malformed body makes JSONArray throw, which fetch catches.
            val node = plugins.optJSONObject(i) ?: continue
            val name = node.optString("name")
            if (name.isBlank()) continue
            val vArray = node.optJSONArray("versions")
            val versions = ArrayList<Version>()
            if (vArray != null) for (j in 0 until vArray.length()) {
                val v = vArray.optJSONObject(j) ?: continue
                val hash = v.optString("hash")
                // Do not ask the CDN for a malformed or traversal-shaped name.
                if (hash.matches(Regex("(?i)[0-9a-f]{64}"))) versions += Version(v.optString("name"), hash.lowercase(Locale.ROOT))
            }
            if (versions.isEmpty()) continue
            val tags = node.optJSONArray("tags")?.let { array ->
                (0 until array.length()).map { array.optString(it) }
            } ?: emptyList()
            // The sum covers every version object, including ones rejected by the hash check. For
            // example, versions with 10 and 5 downloads give 15 even if one hash was invalid.
            val downloads = node.optJSONArray("versions")?.let { array ->
                (0 until array.length()).sumOf { array.optJSONObject(it)?.optLong("downloads") ?: 0L }
            } ?: 0L
            // Treat the listing as untrusted data; only HTTPS media is displayed.
            val image = node.optString("image_url").takeIf { it.startsWith("https://") } ?: ""
            result += Plugin(
                name, node.optString("author"), node.optString("description"),
                tags, downloads, image, versions,
            )
        }
        return result
    }

    fun fetch(): List<Plugin>? {
        // Returns null both when the download fails and when parsing throws.
        val body = Downloader.downloadString(LISTING) ?: return null
        return runCatching { parseListing(body) }
            .onFailure { Log.w(TAG, "store listing", it) }.getOrNull()
    }

    fun pluginsDir(context: Context): File =
        File(LinuxRuntime.rootDir(context), "root/homebrew/plugins")

    fun installed(context: Context): List<Installed> {
        // A missing directory gives an empty list. A folder whose plugin.json is missing,
        // unparsable or lacks "name" is dropped; a missing package.json only leaves the version
        // blank.
        val folders = pluginsDir(context).listFiles().orEmpty()
            .filter { it.isDirectory && !it.name.startsWith(".taldevik-") }
        return folders.mapNotNull { folder ->
            runCatching {
                val plugin = JSONObject(File(folder, "plugin.json").readText())
                val version = runCatching {
                    JSONObject(File(folder, "package.json").readText()).optString("version")
                }.getOrDefault("")
                Installed(
                    plugin.getString("name"), folder.name, plugin.optString("author"), version,
                )
            }.getOrNull()
        }.sortedBy { it.name.lowercase(Locale.ROOT) }
    }

    /**
     * This is a plain string inequality, not an ordering. Installed "1.2.0" with latest "1.3.0"
     * gives true, but so would an older listed name, and an empty installed version always gives
     * false.
     */
    fun updateAvailable(installed: Installed, plugin: Plugin?): Boolean =
        plugin?.latest?.name?.let { it != installed.version } == true &&
            installed.version.isNotEmpty()

    fun install(
        context: Context,
        plugin: Plugin,
        version: Version,
        progress: (String, Int) -> Unit,
    ): String? {
        // The session check runs before the loader check, so a running session is reported first.
        if (SessionState.running) return context.getString(R.string.deckymgr_stop_session_plugin)
        if (DeckyManager.installed(context) == null)
            return context.getString(R.string.deckymgr_loader_required)
        val cacheDir = File(context.cacheDir, "decky-store").apply { mkdirs() }
        val archive = File(cacheDir, "${version.hash}.zip")
        return try {
            val label = context.getString(R.string.decky_store_downloading, plugin.name)
            progress(label, -1)
            // Verify the hash before ZIP parsing.
            val downloaded = Downloader.downloadFile(
                ARTIFACTS + "${version.hash}.zip", archive, true, version.hash,
            ) { fraction ->
                progress(label, if (fraction < 0f) -1 else (fraction * 100).toInt().coerceIn(0, 100))
            }
            if (!downloaded) context.getString(R.string.decky_store_download_failed, plugin.name)
            else DeckyManager.installPluginZip(context, archive, progress)
        } finally {
            // Runs on success, on failure and when an exception propagates.
            archive.delete()
        }
    }

    fun remove(context: Context, plugin: Installed): String? {
        if (SessionState.running) return context.getString(R.string.deckymgr_stop_session_plugin)
        val root = pluginsDir(context)
        val target = File(root, plugin.folder)
        // Comparing canonical paths rejects a folder name whose separators would place the target
        // below another directory, for example "a/b".
        if (target.parentFile?.canonicalFile != root.canonicalFile)
            return context.getString(R.string.decky_store_remove_failed)  // never follow an unsafe path
        if (!target.deleteRecursively()) return context.getString(R.string.decky_store_remove_failed)
        // Drop the removed plugin from Decky's ordering/policy lists.
        val settings = File(root.parentFile, "settings/loader.json")
        // Any error reading, parsing or writing the settings is swallowed, and removal still
        // returns null.
        runCatching {
            val config = JSONObject(settings.readText())
            listOf("pluginOrder", "frozenPlugins", "hiddenPlugins", "disabled_plugins").forEach { key ->
                config.optJSONArray(key)?.let { old ->
                    config.put(key, JSONArray((0 until old.length()).map { old.get(it) }
                        .filter { it != plugin.name }))
                }
            }
            settings.writeText(config.toString(4))
        }
        return null
    }
}
