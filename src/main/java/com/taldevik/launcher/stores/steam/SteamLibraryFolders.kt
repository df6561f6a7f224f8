package com.taldevik.launcher.stores.steam

import com.taldevik.launcher.storage.SteamStorage
import com.taldevik.launcher.stores.download.DownloadStage
import java.io.File

object SteamLibraryFolders {

    /**
     * Guest path roots that [hostFor] never maps: a path under one of them returns null unless a
     * [Mount] claimed it first.
     */
    val BIND_ONLY = listOf("", "/media", "/storage", "/sdcard", "/root/Storage", "", "/root/Games")

    data class Folder(val path: String, val label: String)

    /** A library resolved to a host directory. [main] marks the main library (the main guest path or an alias of it). */
    data class Library(val guest: String, val host: File, val label: String, val main: Boolean)

    /**
     * A store mounted in the guest. [guest] is the guest mountpoint and [host] the folder on the
     * device. A guest path inside [guest] resolves to the same relative path under [host].
     */
    class Mount(guest: String, val host: File) {
        val guest: String = guest.trimEnd(*charArrayOf())
    }

    /** A game installed into one of Steam's libraries, read off disk from its `appmanifest`. */
    data class Installed(
        val appId: Int,
        val name: String,
        val installDir: String?,
        val library: Library,
        /** Bytes Steam tallied as installed (`SizeOnDisk`), or 0 when the manifest omits it. */
        val sizeOnDisk: Long,
    )

    /**
     * Scan each library's `steamapps/` for `appmanifest_*.acf` files of installed games.
     *
     * Manifests that don't parse, aren't marked installed, or describe a tool/runtime
     * ([SteamStorage.isTool]) are dropped. [read] returns a manifest's text, or null to skip it.
     */
    fun installed(
        libraries: List<Library>,
        read: (File) -> String? = { file -> runCatching { file.readText() }.getOrNull() },
    ): Map<Int, Installed> {
        val found = LinkedHashMap<Int, Installed>()
        for (library in libraries) {
            val steamapps = File(library.host, "steamapps")
            for (name in steamapps.list()?.sorted().orEmpty()) {
                if (!APPMANIFEST.matches(name)) continue
                val snapshot = read(File(steamapps, name)) ?: continue
                val manifest =
                    SteamStorage.parseManifest(File(steamapps, name), snapshot) ?: continue
                if (!manifest.installed || SteamStorage.isTool(manifest)) continue
                // First hit wins: libraries are scanned in the given order.
                if (manifest.appId in found) continue
                val size = SIZE_ON_DISK.find(snapshot)?.groupValues?.get(1)?.toLongOrNull() ?: 0L
                found[manifest.appId] =
                    Installed(manifest.appId, manifest.name, manifest.installDir, library, size)
            }
        }
        return found
    }

    private val APPMANIFEST = Regex("appmanifest_\\d+\\.acf")

    private val SIZE_ON_DISK =
        Regex("^\\s*\"SizeOnDisk\"\\s*\"(\\d+)\"", setOf(RegexOption.MULTILINE, RegexOption.IGNORE_CASE))

    /** KeyValue tokens: a quoted string, `{`/`}`, or a `//` comment. */
    private val TOKEN = Regex("\"((?:\\\\.|[^\"\\\\])*)\"|[{}]|//[^\n]*")

    /**
     * Walk KeyValue text: [pair] gets each key/value with the enclosing block keys, [closed] gets
     * the block keys just before a block ends.
     */
    private fun walk(text: String, pair: (blocks: List<String>, key: String, value: String) -> Unit, closed: (List<String>) -> Unit = {}) {
        val blocks = ArrayList<String>()
        var key: String? = null
        for (match in TOKEN.findAll(text)) {
            val tok = match.value
            when {
                tok.startsWith("//") -> Unit // comment
                tok == "{" -> { blocks.add(key ?: ""); key = null }
                tok == "}" -> { if (blocks.isNotEmpty()) { closed(blocks); blocks.removeAt(blocks.size - 1) }; key = null }
                key == null -> key = unescape(match.groupValues[1])
                else -> { pair(blocks, key, unescape(match.groupValues[1])); key = null }
            }
        }
    }

    private fun unescape(s: String): String =
        if (!s.contains('\\')) s else buildString(s.length) {
            var i = 0
            while (i < s.length) {
                if (s[i] == '\\' && i + 1 < s.length) { append(s[i + 1]); i += 2 } else { append(s[i]); i++ }
            }
        }

    private fun inRoot(blocks: List<String>) = blocks.getOrNull(0).equals("libraryfolders", true)

    /**
     * Parse `libraryfolders.vdf`: a numeric key under the `libraryfolders` root either holds the path
     * itself or a block with `path`/`label`.
     */
    fun parse(text: String): List<Folder> {
        val out = ArrayList<Folder>()
        var path: String? = null
        var label = ""
        walk(text, { blocks, key, value ->
            if (!inRoot(blocks)) return@walk
            if (blocks.size == 1 && key.isNotEmpty() && key.all { it.isDigit() }) {
                out.add(Folder(value, ""))
            } else if (blocks.size == 2) {
                when (key.lowercase()) {
                    "path" -> path = value
                    "label" -> label = value
                }
            }
        }, { blocks ->
            if (blocks.size == 2 && inRoot(blocks)) path?.let { out.add(Folder(it, label)) }
            if (blocks.size == 2) { path = null; label = "" }
        })
        return out
    }

    /**
     * Canonicalize a guest `/`-path: trim and collapse repeated `/`. Not absolute, or containing a
     * `..`/`.` segment → null.
     */
    fun normalize(path: String): String? {
        val s = path.trim().replace(Regex("/+"), "/").trimEnd(*charArrayOf())
        val segments = s.split('/')
        return if (s.startsWith("/") && ".." !in segments && "." !in segments) s else null
    }

    private fun under(p: String, guest: String) = p == guest || p.startsWith("$guest/")

    /**
     * Map a guest path to a host dir, or null. The longest matching [Mount] wins; a path under a
     * [BIND_ONLY] root returns null; other paths under `/root` map into [rootfs].
     */
    fun hostFor(guest: String, mounts: List<Mount>, rootfs: File): File? {
        val g = normalize(guest) ?: return null
        mounts.filter { it.guest.isNotEmpty() && under(g, it.guest) }.maxByOrNull { it.guest.length }
            ?.let { return g.removePrefix(it.guest).trimStart(*charArrayOf()).let { r -> if (r.isEmpty()) it.host else File(it.host, r) } }
        if (BIND_ONLY.any { under(g, it) }) return null
        if (under(g, "/root")) return File(rootfs, g.removePrefix("/"))
        return null
    }

    /**
     * Resolve [folders] to host libraries. [mainGuest] is prepended when no folder names it or one of
     * [aliases]; those main spellings map to [mainHost], the rest through [hostFor] (unmapped ones are
     * dropped). Dedupes by host path and keeps a single main library; the main library comes first.
     */
    fun resolve(
        folders: List<Folder>,
        mainGuest: String,
        aliases: Collection<String>,
        mainHost: File,
        mounts: List<Mount>,
        rootfs: File,
    ): List<Library> {
        val mainNorms = (aliases + mainGuest).mapNotNull { normalize(it) }.toSet()
        var list = folders
        if (list.none { normalize(it.path) in mainNorms }) list = listOf(Folder(mainGuest, "")) + list
        // Stable sort: main-library spellings first, the rest keep VDF order.
        list = list.sortedByDescending { normalize(it.path) in mainNorms }
        val result = ArrayList<Library>()
        for (f in list) {
            val norm = normalize(f.path) ?: continue
            val isMain = norm in mainNorms
            val host = if (isMain) mainHost else hostFor(norm, mounts, rootfs) ?: continue
            if (result.none { it.host.path == host.path || (isMain && it.main) }) {
                result.add(Library(norm, host, f.label.trim(), isMain))
            }
        }
        // stable sort → main first, other libraries keep VDF order
        return result.sortedByDescending { it.main }
    }

    /** A Steam account saved on this device: [id] is the top-level loginusers key, [name] its display name. */
    data class SavedAccount(val id: String, val name: String)

    /**
     * The account to use from loginusers.vdf, or null when no usable login exists. Picks the entry
     * matching the registry's `AutoLoginUser`, else the one with `MostRecent=1`, else the newest
     * `Timestamp`.
     *
     * Only numeric top-level keys with a non-blank `AccountName` are candidates. Returns null when the
     * picked entry has `RememberPassword=0` or no usable name.
     */
    fun savedLogin(loginUsers: String, registry: String = ""): SavedAccount? {
        val users = LinkedHashMap<String, HashMap<String, String>>()
        walk(loginUsers, { blocks, key, value ->
            if (blocks.size == 2 && blocks[0].equals("users", true)) users.getOrPut(blocks[1]) { HashMap() }[key.lowercase()] = value
        })
        val top = users.entries.filter { (id, props) ->
            id.all { it.isDigit() } && !props["accountname"].isNullOrBlank()
        }
        val auto = autoLoginUser(registry)
        val mostRecent = auto
            ?.let { wanted -> top.firstOrNull { it.value["accountname"].equals(wanted, true) } }
            ?: top.firstOrNull { it.value["mostrecent"] == "1" }
            ?: top.maxByOrNull { it.value["timestamp"]?.toLongOrNull() ?: 0L }
            ?: return null
        val props = mostRecent.value
        if (props["rememberpassword"] == "0") return null
        val name = props["personaname"]?.takeIf { it.isNotBlank() }
            ?: props["accountname"]?.takeIf { it.isNotBlank() }
            ?: return null
        return SavedAccount(id = mostRecent.key, name = name)
    }

    /** The display name of the account [savedLogin] picks. */
    fun savedAccount(loginUsers: String): String? = savedLogin(loginUsers)?.name

    /** The first non-blank `AutoLoginUser` value under a `Steam` key of the registry text, or null. */
    fun autoLoginUser(registry: String): String? {
        var found: String? = null
        walk(registry, { blocks, key, value ->
            if (found == null && blocks.lastOrNull().equals("Steam", true) && key.equals("AutoLoginUser", true) && value.isNotBlank()) {
                found = value
            }
        })
        return found
    }

    /** The first non-blank `language` value under a `Steam` key of the registry text, or null. */
    fun language(registry: String): String? {
        var found: String? = null
        walk(registry, { blocks, key, value ->
            if (found == null && key.equals("language", true) && blocks.lastOrNull().equals("Steam", true) && value.isNotBlank()) found = value
        })
        return found
    }

    /**
     * Classify a download phase text into a [DownloadStage] by word stems rather than exact
     * spellings. Verification is checked first, anything unmatched counts as a download.
     */
    fun stageOf(phase: String): DownloadStage {
        val d = phase.lowercase()
        return when {
            "verif" in d || "validat" in d -> DownloadStage.VERIFY
            listOf("install", "regist", "final", "commit", "", "apply").any { it in d } -> DownloadStage.INSTALL
            listOf("manifest", "plan", "prepar", "check", "scan", "clean", "alloc", "connect", "logon", "login", "sign").any { it in d } -> DownloadStage.MANIFEST
            else -> DownloadStage.DOWNLOAD
        }
    }
}
