package com.taldevik.launcher.session

import android.content.Context
import android.util.Log
import com.taldevik.launcher.core.DownloadSource
import com.taldevik.launcher.core.Downloader
import java.io.File
import org.json.JSONObject
import kotlin.text.Regex

/**
 * The published FEX build catalog.
 *
 * fex.json names the FEX release to install — its tag, its url and its sha256 —
 * and it is fetched from raw.githubusercontent, so which FEX is distributed and
 * from where can change without a rebuild.
 *
 * URLs, tag and sha256 are validated HERE, before entering the environment.
 * The responsibility of not welcoming a third-party fex.json is here.
 */
object FexCatalog {
    const val CATALOG_URL =
        "https://raw.githubusercontent.com/example-org/example-repo/main/fex.json"

    // /releases/download/ as a known constant; without it there is no valid url.
    private const val RELEASES =
        "https://github.com/example-org/example-repo/releases/download/"
    private const val TAG = "FexCatalog"
    /**
     * 10 minutes, i.e. 600000 ms.
     */
    private const val REFRESH_MS = 10 * 60 * 1000L

    // time of the last download attempt, for the freshness window of refresh()
    @Volatile private var refreshedAt = 0L

    /**
     * matches() needs the whole string, so "fex-2605-r1" passes and "fex-2605-r1-x" does not.
     */
    private val TAG_FORMAT = Regex("fex-\\d+-r\\d+")
    private val VERSION_FORMAT = Regex("\\d+-r\\d+")
    private val SHA256 = Regex("[0-9a-f]{64}")

    data class Build(val tag: String, val url: String, val sha256: String)

    private fun file(context: Context) = File(context.filesDir, "fex-catalog.json")

    /**
     * catalog JSON -> build, or null if it's not usable (corrupt, or a tag /
     * url / sha256 it doesn't welcome). .tzst because of zstd.
     *
     * Two shapes for "release": a full tag ("fex-2605-r1") or the
     * channel ("fex"). With a channel the install name is composed from
     * "version" (fail-closed if it's missing or doesn't match the pattern); in
     * both cases the url must be the fex.tzst asset of that same release and the
     * sha256 must be a full hex digest.
     */
    internal fun parse(text: String): Build? =
        runCatching {
            // A missing release, url or sha256 makes getString throw, and runCatching turns that
            // into null.
            val json = JSONObject(text)
            val release = json.getString("release")
            val url = json.getString("url")
            // Lowercased first, so an uppercase digest is accepted and the environment always
            // carries lowercase hex.
            val sha256 = json.getString("sha256").lowercase()
            val tag = when {
                TAG_FORMAT.matches(release) -> release
                release == "fex" -> {
                    // the channel carries the version; the name is composed here, never taken from the url
                    val version = json.optString("version")
                    // optString gives "" for a missing key, which fails the pattern, so a missing
                    // version rejects the catalog.
                    if (!VERSION_FORMAT.matches(version)) return@runCatching null
                    "fex-$version"
                }
                else -> return@runCatching null
            }
            // Built from release, not tag, so a channel catalog must point at
            // .../releases/download/fex/fex.tzst, while "fex-2605-r1" must point at
            // .../releases/download/fex-2605-r1/fex.tzst.
            val expected = "$RELEASES$release/fex.tzst"
            if (url != expected || !SHA256.matches(sha256)) return@runCatching null
            Build(tag, url, sha256)
        }.getOrNull()

    /** The last catalog that came intact — kept for when there is no network. */
    fun cached(context: Context): Build? =
        runCatching { parse(file(context).readText()) }.getOrNull()

    /**
     * Downloads fex.json. Best-effort: without network, with a failed download,
     * or with JSON that doesn't qualify, the last cache stands.
     *
     * Within the freshness window after the last attempt it doesn't touch the
     * network at all and answers from the cache.
     *
     * Synchronized so that two callers don't decide to download at once and
     * mangle the write of fex-catalog.json.
     */
    @Synchronized
    fun refresh(context: Context, now: Long = System.currentTimeMillis()): Build? {
        // refreshedAt starts at 0, so the first call always downloads; a clock set backwards keeps
        // answering from the cache until it passes the last attempt again.
        if (now - refreshedAt < REFRESH_MS) return cached(context)
        // before downloading, so that when it fails it also waits out the window —
        // otherwise a fex.json in a bad moment is hit again on every call
        refreshedAt = now
        val text = Downloader.downloadDirect(CATALOG_URL) ?: return cached(context)
        val build = parse(text)
        if (build == null) {
            Log.w(TAG, "fex.json not usable; keeping the last one")
            return cached(context)
        }
        // atomic: readers of this file must never see half a JSON
        runCatching {
            val f = file(context)
            val tmp = File(f.path + ".tmp")
            tmp.writeText(text)
            // If the rename fails, the old cache stays, yet the fresh build is still returned
            // below.
            if (!tmp.renameTo(f)) tmp.delete()
        }
        return build
    }

    /** Environment entries for the build: tag, sha256 and the sources of fex.tzst. */
    fun environment(build: Build, sources: List<String> = DownloadSource.candidates(build.url)): List<String> =
        listOf(
            "BL_FEX_TAG=${build.tag}",
            "BL_FEX_SHA256=${build.sha256}",
            "BL_FEX_URLS=${sources.joinToString(" ")}",
        )
}
