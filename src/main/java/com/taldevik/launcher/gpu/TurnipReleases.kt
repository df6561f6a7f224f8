package com.taldevik.launcher.gpu

import android.content.Context
import com.taldevik.launcher.core.FileUtils
import java.io.File
import org.json.JSONObject

/**
 * The driver releases last listed from the driver repository, as cached in
 * `files/drivers/releases.json`: each release asset with its tag, download address and upload
 * time. Pair assets (`<id>-Pair.zip`) install as a [DriverBundle].
 */
object TurnipReleases {
    class Asset(val name: String, val tag: String, val url: String, val builtOn: String) {
        /** A display + runtime driver pair. */
        val bundle: Boolean get() = name.endsWith("-Pair.zip")
    }

    class Release(val assets: List<Asset>)

    private fun file(context: Context) = File(context.filesDir, "drivers/releases.json")

    /** The cached listing, or null when none was fetched yet. */
    fun cached(context: Context): Release? {
        val text = FileUtils.readString(file(context)) ?: return null
        return runCatching {
            val releases = JSONObject(text).optJSONArray("releases") ?: return null
            val assets = (0 until releases.length()).flatMap { i ->
                val release = releases.getJSONObject(i)
                val tag = release.optString("tag_name")
                val list = release.optJSONArray("assets") ?: return@flatMap emptyList()
                (0 until list.length()).map { j ->
                    val a = list.getJSONObject(j)
                    Asset(a.optString("name"), tag, a.optString("browser_download_url"), a.optString("updated_at"))
                }
            }
            Release(assets)
        }.getOrNull()
    }

    /** The upload time recorded when the pair of [asset] was installed; "" when unknown or not installed. */
    fun installedBuiltOn(context: Context, asset: Asset): String {
        val id = asset.name.removeSuffix("-Pair.zip")
        val bundles = File(context.filesDir, "drivers/bundles").listFiles { f -> f.isDirectory }.orEmpty()
        return bundles.filter { it.name == id || it.name.startsWith("$id-") }
            .mapNotNull { FileUtils.readString(File(it, "bundle.json")) }
            .mapNotNull { runCatching { JSONObject(it).optString("builtOn") }.getOrNull() }
            .firstOrNull { it.isNotEmpty() } ?: ""
    }

    /** Whether the listed build of [asset] is newer than the installed one. */
    fun updateAvailable(context: Context, asset: Asset): Boolean {
        val installed = installedBuiltOn(context, asset)
        return installed.isNotEmpty() && asset.builtOn.isNotEmpty() && asset.builtOn > installed
    }
}
