package com.taldevik.launcher.runtime

import android.content.Context
import android.util.Log
import com.taldevik.launcher.R
import com.taldevik.launcher.core.Downloader
import com.taldevik.launcher.core.Hashes
import com.taldevik.launcher.stores.StoreNet
import java.io.File
import java.io.IOException
import java.net.URLEncoder
import java.util.UUID
import org.json.JSONArray
import org.json.JSONTokener

/**
 * WoW addon catalogue from WoWInterface. The whole catalogue comes as one list of
 * files, and every addon carries the client versions it supports, which is read here
 * flavour by flavour.
 *
 * The catalogue lives as an on-device cache, refreshed when it goes stale. Search
 * reads the cache, and a refresh that fails keeps whatever was there. Every call is
 * blocking I/O and runs off the main thread.
 */
object WowAddonCatalog {

    /** The flavour folder names an addon can be compatible with. */
    const val RETAIL = "_retail_"
    const val ANNIVERSARY = "_anniversary_"
    const val CLASSIC = "_classic_"
    const val ERA = "_classic_era_"
    const val FOREVER = "_forever_"

    /** How fresh the on-device catalogue must be before the next search refreshes it. */
    const val FRESH_MS = 6 * 60 * 60 * 1000L

    private const val TAG = "WowAddonCatalog"

    /** The WoWInterface API base, and the cache name of its filelist. */
    private const val WOWI = "https://api.mmoui.com/v3/game/WOW/"
    private const val WOWI_FILES = "wowi-filelist.json"

    // -- Client identity ------------------------------------------------------------

    /**
     * A game version string mapped to the addon flavour it corresponds to, or null for
     * one we do not recognise. The major number decides: 1 is Classic Era, 2 is
     * Anniversary, 3 to 5 are Classic, and anything from 10 up is Retail.
     */
    internal fun flavorOf(version: String): String? {
        val major = version.substringBefore('.').trim().toIntOrNull() ?: return null
        return when (major) {
            1 -> ERA
            2 -> ANNIVERSARY
            in 3..5 -> CLASSIC
            in 10..Int.MAX_VALUE -> RETAIL
            else -> null
        }
    }

    /** A beta, PTR or experimental tree installs under the mainline name with a
     *  qualifier (`_retail_beta_` and its `_ptr_` and `_xptr_` kin), which reduces to
     *  the mainline folder name. */
    private val TEST_SUFFIX = Regex("_(beta|ptr|xptr)_$")

    internal fun baseFolder(folder: String): String = TEST_SUFFIX.replace(folder, "_")

    /** The flavour an addon folder installs for, folding a test tree into its mainline
     *  and `_forever_` into Retail, or null for a folder that names no flavour. */
    internal fun folderFamily(folder: String): String? = when (val base = baseFolder(folder)) {
        ERA, ANNIVERSARY, RETAIL, CLASSIC -> base
        FOREVER -> RETAIL
        else -> null
    }

    /**
     * The `Version` cell of the row in [buildInfo] whose `Product` cell is [product]
     * (a product named in the flavour's `.flavor.info`), read by the header row's
     * column names. Null when the header, the row or its version is missing or empty.
     */
    internal fun buildInfoVersion(buildInfo: String, product: String): String? {
        val rows = buildInfo.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.toList()
        if (rows.isEmpty()) return null
        val header = rows.first().split(*charArrayOf()).map { it.substringBefore('!').trim().lowercase() }
        val productCol = header.indexOf("product")
        val versionCol = header.indexOf("version")
        if (productCol < 0 || versionCol < 0) return null
        val cells = rows.drop(1).map { it.split(*charArrayOf()) }
        val row = cells.firstOrNull { it.getOrNull(productCol)?.trim().equals(product, ignoreCase = true) }
            ?: return null
        val version = row.getOrNull(versionCol)?.trim().orEmpty()
        return version.ifEmpty { null }
    }

    /**
     * The product a flavour directory's `.flavor.info` names: its first non-empty line
     * that contains no `!`.
     */
    internal fun flavorProduct(flavorInfo: String): String? =
        flavorInfo.lineSequence().map { it.trim() }.firstOrNull { it.isNotEmpty() && '!' !in it }

    /**
     * The installed client's version, or null when it cannot be read. It is the row for
     * the flavour directory's own product, read from the `.build.info` in the directory
     * above it.
     */
    internal fun clientVersion(flavorDir: File): String? {
        val flavorInfo = runCatching { File(flavorDir, ".flavor.info").readText() }
            .getOrNull() ?: return null
        val product = flavorProduct(flavorInfo) ?: return null
        val buildInfo = runCatching {
            File(flavorDir.parentFile, ".build.info").readText()
        }.getOrNull() ?: return null
        return buildInfoVersion(buildInfo, product)
    }

    /** The client an addon folder runs for, read from the client's own version when it
     *  is known, and from the folder name otherwise. */
    internal fun client(folder: String, version: String?): Client = Client(
        folder = folder,
        family = version?.let { flavorOf(it) } ?: folderFamily(folder),
    )

    /** The client the addons shown in [target] run for. */
    fun client(target: WowAddons.Target): Client =
        client(target.flavor, WowAddons.flavorDir(target)?.let(::clientVersion))

    class Client(val folder: String, val family: String?)

    class Addon(
        val id: String,
        val name: String,
        val author: String,
        val summary: String,
        val downloads: Long,
        val updated: Long,
        val thumb: String?,
        val folders: List<String> = emptyList(),
    )

    class Page(val items: List<Addon>, val more: Boolean)

    class Category(val id: String, val name: String)

    class Query(
        val text: String = "",
        val category: String? = null,
        val client: Client,
        val sort: Sort = Sort.POPULAR,
    )

    enum class Sort { POPULAR, UPDATED, NAME, DOWNLOADS }

    /** Whether an addon with [flavors] runs on [family]. A null on either side means
     *  no information and never excludes a result. */
    internal fun flavorMatches(flavors: Set<String>?, family: String?): Boolean =
        flavors == null || family == null || family in flavors

    // -- WoWInterface ---------------------------------------------------------------

    /** One addon from the WoWInterface catalogue. [flavors] names the clients its
     *  author declares support for, or null when they declare none, which we read as
     *  no information rather than as no support. */
    class Entry(
        val addon: Addon,
        val category: String,
        val flavors: Set<String>?,
        /** Downloads over the last month, what `popular` ranks on. */
        val monthly: Long = 0,
    )

    class Cat(val id: String, val name: String, val parents: List<String>)

    /**
     * The whole WoWInterface filelist. The file lists every addon once, with every
     * client it runs on nested under `UICompatibility`, so one catalogue serves every
     * flavour together.
     */
    internal fun parseWowiFiles(json: String): List<Entry> {
        val array = JSONArray(json)
        val list = ArrayList<Entry>(array.length())
        for (i in 0 until array.length()) {
            val f = array.optJSONObject(i) ?: continue
            val uid = f.optString("UID")
            if (uid.isEmpty()) continue
            val compat = f.optJSONArray("UICompatibility")
            val flavors = if (compat == null || compat.length() == 0) null
            else HashSet<String>().also { set ->
                for (k in 0 until compat.length()) {
                    flavorOf(compat.optJSONObject(k)?.optString("version").orEmpty())?.let(set::add)
                }
            }
            list.add(
                Entry(
                    addon = Addon(
                        id = uid,
                        name = f.optString("UIName"),
                        author = f.optString("UIAuthorName"),
                        summary = f.optString("UIVersion"),
                        downloads = f.optString("UIDownloadTotal").toLongOrNull() ?: 0,
                        updated = f.optLong("UIDate"),
                        // The first image listed, if any.
                        thumb = f.optJSONArray("").let { images ->
                            if (images == null || images.length() == 0) null
                            else images.optString(0).ifEmpty { null }
                        },
                        // The folders the addon installs.
                        folders = f.optJSONArray("UIDir").let { names ->
                            if (names == null) emptyList()
                            else (0 until names.length())
                                .map { names.optString(it).trim() }
                                .filter { it.isNotEmpty() }
                        },
                    ),
                    category = f.optString("UICATID"),
                    flavors = flavors,
                    monthly = f.optString("UIDownloadMonthly").toLongOrNull() ?: 0,
                ),
            )
        }
        return list
    }

    internal fun parseWowiCategories(json: String): List<Cat> {
        val array = JSONArray(json)
        return (0 until array.length()).mapNotNull { i ->
            val c = array.optJSONObject(i) ?: return@mapNotNull null
            Cat(
                id = c.optString("UICATID"),
                name = c.optString(""),
                parents = c.optJSONArray("").let {
                    if (it == null) emptyList() else (0 until it.length()).map { j -> it.optString(j) }
                },
            )
        }
    }

    /**
     * The client and query applied to an entry list: an entry survives when it runs on
     * the client (an addon we hold no data for is never hidden), belongs to the
     * requested category or to one nested beneath it, and matches the text by name or
     * author.
     */
    internal fun filterWowi(
        entries: List<Entry>,
        cats: List<Cat>,
        query: Query,
    ): List<Addon> {
        val parentsOf = cats.associate { it.id to it.parents }
        val needle = query.text.trim().lowercase()
        val kept = entries.filter { e ->
            if (!flavorMatches(e.flavors, query.client.family)) return@filter false
            if (query.category != null) {
                val cat = query.category
                if (e.category != cat && cat !in parentsOf[e.category].orEmpty()) return@filter false
            }
            if (needle.isEmpty()) return@filter true
            e.addon.name.lowercase().contains(needle) || e.addon.author.lowercase().contains(needle)
        }
        val ordered = when (query.sort) {
            // Popular ranks by the last month's downloads, ties broken by the total.
            Sort.POPULAR -> kept.sortedWith(
                compareByDescending<Entry> { it.monthly }.thenByDescending { it.addon.downloads },
            )
            Sort.DOWNLOADS -> kept.sortedByDescending { it.addon.downloads }
            Sort.UPDATED -> kept.sortedByDescending { it.addon.updated }
            Sort.NAME -> kept.sortedBy { it.addon.name.lowercase() }
        }
        return ordered.map { it.addon }
    }

    /** [page] of the filtered addons: the slice, and whether a page follows it. */
    internal fun pageOf(all: List<Addon>, page: Int, pageSize: Int): Page {
        val from = (page * pageSize).coerceAtMost(all.size)
        val to = (from + pageSize).coerceAtMost(all.size)
        return Page(all.subList(from, to), to < all.size)
    }

    /**
     * Serves [file] when it is fresher than [FRESH_MS] at [now], and otherwise calls
     * [fetch] and keeps whatever comes back.
     *
     * Only a JSON array is served or kept, so a body that is not one cannot overwrite a
     * good cache; when the fetch brings nothing usable, the older cache is served
     * whatever its age.
     */
    internal fun cached(file: File, now: Long, fetch: () -> String?): String? {
        fun valid(s: String?) = s?.takeIf { isJsonArray(it) }
        val cached = if (file.isFile) valid(file.readText()) else null
        if (cached != null && isFresh(file, now)) return cached
        val fresh = valid(fetch()) ?: return cached
        // Through a uniquely named part beside the target, so two refreshes can never
        // write the same file and a death mid-write leaves the last good cache exactly
        // as it was.
        val tmp = File(file.parentFile, "${file.name}.${UUID.randomUUID()}.part")
        runCatching {
            file.parentFile?.mkdirs()
            tmp.writeText(fresh)
            tmp.setLastModified(now)
            if (!tmp.renameTo(file)) Log.w(TAG, "could not keep ${file.name}")
        }.onFailure { Log.w(TAG, "could not keep ${file.name}", it) }
        tmp.delete()
        return fresh
    }

    /** Whether [body] is a JSON array. */
    private fun isJsonArray(body: String): Boolean =
        runCatching { JSONTokener(body).nextValue() }.getOrNull() is JSONArray

    private fun isFresh(file: File, now: Long): Boolean =
        file.isFile && now - file.lastModified() < FRESH_MS

    private fun cacheFile(context: Context, name: String) =
        File(File(context.cacheDir, "wowaddons"), name)

    /** A catalogue file served through the cache [name], fetched from [url] when the
     *  cache is stale or missing. */
    private fun cachedGet(context: Context, name: String, url: String): String? =
        cached(cacheFile(context, name), System.currentTimeMillis()) {
            StoreNet.get(url, timeoutMs = 60000)
        }

    private fun unreachable(context: Context): IOException = IOException(
        context.getString(R.string.addons_unreachable, context.getString(R.string.addons_source_wowi)),
    )

    // The parsed filelist is held while its cache file stays fresh and unchanged, so a
    // search does not parse the whole catalogue again.
    private class Memo(val stamp: Long, val size: Long, val entries: List<Entry>)

    @Volatile
    private var wowiMemo: Memo? = null

    private fun wowiEntries(context: Context): List<Entry> {
        val file = cacheFile(context, WOWI_FILES)
        val memo = wowiMemo
        if (memo != null && isFresh(file, System.currentTimeMillis()) &&
            memo.stamp == file.lastModified() && memo.size == file.length()
        ) return memo.entries
        val json = cachedGet(context, WOWI_FILES, WOWI + "filelist.json")
            ?: throw unreachable(context)
        return parseWowiFiles(json).also {
            wowiMemo = Memo(file.lastModified(), file.length(), it)
        }
    }

    private fun wowiCategories(context: Context): List<Cat> =
        cachedGet(context, "wowi-categories.json", WOWI + "categorylist.json")
            ?.let { parseWowiCategories(it) } ?: emptyList()

    /** The categories to refine by, anything WoWInterface itself tags. */
    fun categories(context: Context): List<Category> =
        wowiCategories(context).map { Category(it.id, it.name) }

    /**
     * One page of the catalogue for [query]: the cached WoWInterface list, kept fresh
     * by a refresh when it has gone stale.
     *
     * It errors only when no filelist can be served at all, such as the first search
     * with no connection to build the cache from.
     */
    fun search(context: Context, query: Query, page: Int, pageSize: Int = 40): Page {
        val entries = wowiEntries(context)
        return pageOf(filterWowi(entries, wowiCategories(context), query), page, pageSize)
    }

    // -- Updates --------------------------------------------------------------------

    /**
     * Whether a catalogued release [latest] is news for the installed [have]. An empty
     * installed version never offers anything. Versions that read as numbers are
     * compared by them, so `3.4.10` beats `3.4.2`; where that cannot decide,
     * [sameSource] does.
     */
    internal fun offersUpdate(have: String?, latest: String, sameSource: Boolean): Boolean {
        if (have.isNullOrBlank() || latest.isBlank() || sameVersion(have, latest)) return false
        return newer(have, latest) ?: sameSource
    }

    private fun normVersion(v: String): String =
        v.trim().removePrefix("").removePrefix("").trim().lowercase()

    internal fun sameVersion(a: String, b: String): Boolean = normVersion(a) == normVersion(b)

    /**
     * The numeric head of a version as a list of numbers, and whatever follows it.
     * Null when the version does not match or a part of its head is not a number.
     */
    private fun numericVersion(v: String): Pair<List<Long>, String>? {
        val m = NUMERIC_VERSION.matchEntire(normVersion(v)) ?: return null
        val nums = m.groupValues[1].split(*charArrayOf()).map { it.toLongOrNull() ?: return null }
        return nums to m.groupValues[2]
    }
    private val NUMERIC_VERSION = Regex("")

    /**
     * Whether [latest] is a later release than [have], or null when either cannot be
     * read as numbers, or when the numbers agree and only what follows them differs.
     */
    internal fun newer(have: String, latest: String): Boolean? {
        val (hNums, hRest) = numericVersion(have) ?: return null
        val (lNums, lRest) = numericVersion(latest) ?: return null
        for (i in 0 until maxOf(hNums.size, lNums.size)) {
            val h = hNums.getOrElse(i) { 0 }
            val l = lNums.getOrElse(i) { 0 }
            if (h != l) return l > h
        }
        // The numbers read the same: equal tails mean nothing newer, differing tails
        // cannot be decided here.
        return if (hRest == lRest) false else null
    }

    /**
     * The catalogue [Addon] for each installed addon that [entries] offers a newer
     * version of, keyed by installed name. An entry with a blank version offers
     * nothing.
     */
    internal fun findUpdates(
        entries: List<Entry>,
        installed: List<WowAddons.Installed>,
    ): Map<String, Addon> {
        val byId = entries.associateBy { it.addon.id }
        val taken = HashSet<String>()
        return installed.mapNotNull { i ->
            val id = i.wowiId ?: return@mapNotNull null
            val have = i.version ?: return@mapNotNull null
            val latest = byId[id]?.addon?.takeIf { it.summary.isNotBlank() }
                ?: return@mapNotNull null
            if (!offersUpdate(have, latest.summary, sameSource = true)) return@mapNotNull null
            // An id is only offered once, however many installed folders carry it.
            if (!taken.add(id)) return@mapNotNull null
            i.name to latest
        }.toMap()
    }

    /** Catalogue updates for [installed] on [target], keyed by installed name, the
     *  latest [Addon] carrying a newer version. Empty when no catalogue can compare. */
    fun updates(
        context: Context,
        installed: List<WowAddons.Installed>,
        target: WowAddons.Target,
    ): Map<String, Addon> {
        if (installed.none { it.wowiId != null }) return emptyMap()
        val family = client(target).family
        return runCatching {
            val entries = wowiEntries(context).filter { flavorMatches(it.flavors, family) }
            findUpdates(entries, installed)
        }.getOrElse { emptyMap() }
    }

    // -- Install --------------------------------------------------------------------

    /**
     * One file of an addon, parsed from WoWInterface's details feed: where it
     * downloads from, the hash it is checked against, and the version it names. The
     * hash is [md5] and absent for a file published without one.
     */
    class Details(val url: String, val md5: String?, val version: String?)

    internal fun parseWowiDetails(json: String): Details? {
        val file = JSONArray(json).optJSONObject(0) ?: return null
        return Details(
            url = file.optString("UIDownload").takeIf { it.isNotEmpty() } ?: return null,
            md5 = file.optString("UIMD5").takeIf { it.isNotEmpty() },
            version = file.optString("UIVersion").trim().takeIf { it.isNotEmpty() },
        )
    }

    /** Whether [url] is a download we are willing to make: one starting with
     *  `https://`, matched case-blind. */
    internal fun isHttps(url: String): Boolean = url.startsWith("https://", ignoreCase = true)

    /** Whether [file] carries the [expected] MD5. No expectation never blocks:
     *  WoWInterface does not promise a hash for every file it lists. */
    internal fun md5Matches(file: File, expected: String?): Boolean =
        expected.isNullOrBlank() || Hashes.md5(file).equals(expected.trim(), ignoreCase = true)

    /**
     * Downloads [addon] to [dest] for the caller to extract and install, reporting
     * [progress] (0..100). Blocking, off the main thread.
     *
     * Returns WoWInterface's live version for the addon so the caller can record that
     * as the installed version; null when the details feed names none.
     */
    fun download(context: Context, addon: Addon, dest: File, progress: (Int) -> Unit): String? {
        val json = StoreNet.get(
            WOWI + "filedetails/${URLEncoder.encode(addon.id, "UTF-8")}.json",
            timeoutMs = 30000,
        ) ?: throw unreachable(context)
        val details = parseWowiDetails(json) ?: throw IOException(context.getString(R.string.addons_no_file))
        // Never follow a link that is not https.
        val downloadUrl = details.url
        if (!isHttps(downloadUrl)) {
            throw IOException(context.getString(R.string.addons_no_file))
        }

        dest.parentFile?.mkdirs()
        // Every try begins with nothing at dest.
        dest.delete()
        val fetched = Downloader.downloadFile(downloadUrl, dest, false) { p ->
            if (p >= 0f) progress((p * 100).toInt().coerceIn(0, 100))
        }
        if (!fetched || !dest.isFile) {
            dest.delete()
            throw unreachable(context)
        }
        // Check the downloaded archive against the hash the details feed names.
        if (!md5Matches(dest, details.md5)) {
            dest.delete()
            throw IOException(context.getString(R.string.selfinst_checksum_mismatch))
        }
        progress(100)
        return details.version
    }
}
