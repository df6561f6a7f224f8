package com.taldevik.launcher.runtime

import android.content.Context
import com.taldevik.launcher.R
import com.taldevik.launcher.core.Downloader
import com.taldevik.launcher.core.FileUtils
import com.taldevik.launcher.session.SessionState
import java.io.File
import java.util.zip.ZipFile
import org.json.JSONArray
import org.json.JSONObject

/**
 * Decky Loader in the guest (`/root/homebrew`): its releases, installing and removing the loader,
 * its switch and channel, which version is installed, and installing a plugin from its zip (one
 * folder holding `plugin.json`) into `homebrew/plugins`.
 */
object DeckyManager {
    private const val HOME = "root/homebrew"
    private const val MAX_ENTRIES = 4096
    private const val MAX_BYTES = 256L * 1024 * 1024

    /** A loader release: its [version] tag and the [url] of its binary. */
    data class Release(val version: String, val url: String, val prerelease: Boolean)

    /** Decky Loader's releases, newest first, as GitHub lists them; reached through [Downloader]'s routes. */
    private const val RELEASES = "https://api.github.com/repos/SteamDeckHomebrew/decky-loader/releases"
    private const val PREFS = "decky"

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** The release channel: 0 stable, 1 prerelease, 2 testing. */
    fun branch(context: Context): Int = prefs(context).getInt("branch", 0)

    fun setBranch(context: Context, branch: Int) {
        prefs(context).edit().putInt("branch", branch).apply()
    }

    /** Whether the loader starts with the next Steam session. */
    fun enabled(context: Context): Boolean = prefs(context).getBoolean("enabled", true)

    fun setEnabled(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean("enabled", on).apply()
    }

    /**
     * The newest release of [branch] that carries the loader binary (`PluginLoader`): stable takes
     * only full releases, the other channels prereleases too. Null when the list can't be read.
     */
    fun latestRelease(branch: Int): Release? {
        val body = Downloader.downloadString(RELEASES) ?: return null
        return runCatching {
            val releases = JSONArray(body)
            (0 until releases.length()).map { releases.getJSONObject(it) }
                .filter { branch != 0 || !it.optBoolean("prerelease") }
                .firstNotNullOfOrNull { r ->
                    val assets = r.optJSONArray("assets") ?: JSONArray()
                    (0 until assets.length()).map { assets.getJSONObject(it) }
                        .firstOrNull { it.optString("name") == "PluginLoader" }
                        ?.let { Release(r.getString("tag_name"), it.getString("browser_download_url"), r.optBoolean("prerelease")) }
                }
        }.getOrNull()
    }

    /**
     * Installs [release]'s loader binary as `services/PluginLoader`, checked against the SHA-256 the
     * release publishes next to it (`<url>.sha256`); returns a message when it can't, or null.
     */
    fun install(context: Context, release: Release, progress: (String, Int) -> Unit): String? {
        if (SessionState.running) return context.getString(R.string.deckymgr_stop_session_loader)
        if (!release.url.startsWith("https://")) return context.getString(R.string.deckymgr_remote_url_https)
        val label = context.getString(R.string.deckymgr_downloading_binary)
        progress(label, -1)
        val sum = Downloader.downloadString("${release.url}.sha256")
            ?: return context.getString(R.string.deckymgr_checksum_download_failed)
        val sha = sum.trim().substringBefore(' ').lowercase()
        if (!sha.matches(Regex("[0-9a-f]{64}"))) return context.getString(R.string.deckymgr_checksum_invalid)
        val services = File(LinuxRuntime.rootDir(context), "$HOME/services")
        if (!services.isDirectory && !services.mkdirs()) return context.getString(R.string.deckymgr_bin_dir_failed)
        val staged = File(services, ".PluginLoader.new")
        try {
            if (!Downloader.downloadFile(release.url, staged, false, sha) { f -> progress(label, (f * 100).toInt().coerceIn(0, 100)) }) {
                return context.getString(R.string.deckymgr_binary_download_failed)
            }
            val magic = staged.inputStream().use { input -> ByteArray(4).also { input.read(it) } }
            if (!magic.contentEquals(byteArrayOf(0x7f, 'E'.code.toByte(), 'L'.code.toByte(), 'F'.code.toByte()))) {
                return context.getString(R.string.deckymgr_not_elf)
            }
            if (!staged.setExecutable(true, false)) return context.getString(R.string.deckymgr_binary_not_executable)
            if (!staged.renameTo(File(services, "PluginLoader"))) return context.getString(R.string.deckymgr_binary_replace_failed)
            FileUtils.writeString(File(services, ".loader.version"), release.version)
            File(LinuxRuntime.rootDir(context), "$HOME/plugins").mkdirs()
            return null
        } finally {
            staged.delete()
        }
    }

    /** Removes the loader; the plugins and their settings stay for a later install. */
    fun uninstall(context: Context): String? {
        if (SessionState.running) return context.getString(R.string.deckymgr_stop_session_loader)
        FileUtils.delete(File(LinuxRuntime.rootDir(context), "$HOME/services"))
        return null
    }

    /** The installed loader's version, or null when Decky is not installed. */
    fun installed(context: Context): String? {
        val services = File(LinuxRuntime.rootDir(context), "$HOME/services")
        if (!File(services, "PluginLoader").isFile) return null
        return FileUtils.readString(File(services, ".loader.version"))?.trim()?.ifEmpty { null } ?: "unknown"
    }

    /**
     * Installs the plugin in [archive]; returns a message when it can't, or null when it is in
     * place. [progress] gets a step label and a percent.
     */
    fun installPluginZip(context: Context, archive: File, progress: (String, Int) -> Unit): String? {
        val plugins = File(LinuxRuntime.rootDir(context), "$HOME/plugins")
        if (!plugins.isDirectory && !plugins.mkdirs()) return context.getString(R.string.deckymgr_plugins_dir_failed)
        val zip = runCatching { ZipFile(archive) }.getOrNull() ?: return context.getString(R.string.deckymgr_zip_unreadable)
        zip.use {
            val entries = zip.entries().toList()
            if (entries.size > MAX_ENTRIES) return context.getString(R.string.deckymgr_zip_too_many)
            if (entries.sumOf { e -> e.size.coerceAtLeast(0) } > MAX_BYTES) return context.getString(R.string.deckymgr_zip_too_large)
            val names = entries.map { e -> e.name }
            if (names.any { n -> n.startsWith("/") || n.split('/').any { part -> part == ".." } || n.contains('\\') }) {
                return context.getString(R.string.deckymgr_zip_unsafe_path)
            }
            if (names.size != names.toSet().size) return context.getString(R.string.deckymgr_zip_duplicate_paths)
            val folder = names.map { n -> n.substringBefore('/') }.toSet().singleOrNull()
                ?.takeIf { f -> f.isNotEmpty() && names.all { n -> n.startsWith("$f/") || n == f } }
                ?: return context.getString(R.string.deckymgr_zip_one_folder)
            val manifest = zip.getEntry("$folder/plugin.json") ?: return context.getString(R.string.deckymgr_zip_missing_files)
            val name = runCatching { JSONObject(zip.getInputStream(manifest).bufferedReader().readText()).optString("name") }
                .getOrNull()?.takeIf { n -> n.isNotBlank() } ?: return context.getString(R.string.deckymgr_plugin_name_missing)
            val label = context.getString(R.string.deckymgr_extracting_zip)
            val staging = File(plugins, ".staging-$folder")
            FileUtils.delete(staging)
            if (!staging.mkdirs()) return context.getString(R.string.deckymgr_stage_failed)
            try {
                entries.forEachIndexed { index, entry ->
                    val out = File(staging, if (entry.name == folder) "" else entry.name.removePrefix("$folder/"))
                    if (entry.isDirectory) out.mkdirs()
                    else {
                        out.parentFile?.mkdirs()
                        zip.getInputStream(entry).use { input -> out.outputStream().use { input.copyTo(it) } }
                    }
                    progress(label, (index + 1) * 100 / entries.size)
                }
                val target = File(plugins, folder)
                FileUtils.delete(target)
                if (!staging.renameTo(target)) return context.getString(R.string.deckymgr_plugin_install_failed)
            } catch (e: Exception) {
                return context.getString(R.string.deckymgr_plugin_install_failed)
            } finally {
                FileUtils.delete(staging)
            }
            progress(context.getString(R.string.deckymgr_plugin_installed), 100)
            return null
        }
    }
}
