package com.taldevik.launcher.runtime

import android.content.Context
import com.taldevik.launcher.R
import com.taldevik.launcher.core.FileUtils
import java.io.File
import java.util.zip.ZipFile
import org.json.JSONObject

/**
 * Decky Loader in the guest (`/root/homebrew`): which loader version is installed, and
 * installing a plugin from its zip (one folder holding `plugin.json`) into `homebrew/plugins`.
 */
object DeckyManager {
    private const val HOME = "root/homebrew"
    private const val MAX_ENTRIES = 4096
    private const val MAX_BYTES = 256L * 1024 * 1024

    /** A loader release: its [version] tag and the [url] of its binary. */
    data class Release(val version: String, val url: String, val prerelease: Boolean)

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
                    val out = File(staging, entry.name.removePrefix("$folder/").removePrefix(folder))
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
