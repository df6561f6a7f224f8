package com.taldevik.launcher.storage

import com.taldevik.launcher.frontend.SteamAppInfo
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files

/**
 * Pure helpers behind the Steam client's storage: Valve's ACF manifest format, the read-only library listing (games
 * and tools in one pass), the tool kind mapping, config.vdf compatibility-mapping and shader-cache reads, non-Steam
 * shortcuts, prefix checks and the "x64 client left its files behind" inference.
 */
object SteamStorage {

    data class Manifest(
        val file: File,
        val appId: Int,
        val name: String,
        val installDir: String?,
        val installed: Boolean,
        val lastPlayed: Long,
    )

    class Listing(val manifests: List<Manifest>, val otherIds: Set<Int>, val complete: Boolean) {
        /**
         * Parsed and reserved ids are joined, so an id in both appears once.
         */
        val ids: Set<Int> get() = manifests.map { it.appId }.toSet() + otherIds
    }

    /**
     * MULTILINE anchors each key at a line start at any indent; find takes the first occurrence in
     * the file.
     */
    private val APP_ID = Regex("""^\s*"appid"\s*"(\d+)"""", RegexOption.MULTILINE)
    private val NAME = Regex("""^\s*"name"\s*"([^"]*)"""", RegexOption.MULTILINE)
    private val INSTALL_DIR = Regex("""^\s*"installdir"\s*"([^"]*)"""", RegexOption.MULTILINE)
    private val STATE = Regex("""^\s*"StateFlags"\s*"(\d+)"""", RegexOption.MULTILINE)
    private val LAST_PLAYED = Regex("""^\s*"LastPlayed"\s*"(\d+)"""", RegexOption.MULTILINE)

    /** Parse one appmanifest_<appid>.acf. The payload's appid is used first, the filename's as a fallback; null when
     *  neither yields an id. An installdir that is empty, "." / ".." or contains a path separator is dropped. The
     *  manifest counts as installed when StateFlags has bit 4 set. */
    fun parseManifest(file: File, text: String): Manifest? {
        val appId = APP_ID.find(text)?.groupValues?.get(1)?.toIntOrNull()
            ?: file.name.removePrefix("appmanifest_").removeSuffix(".acf").toIntOrNull()
            ?: return null
        // This keeps installDir to one path component, so joining it under common cannot leave
        // that directory.
        val installDir = INSTALL_DIR.find(text)?.groupValues?.get(1)?.trim()
            ?.takeIf { it.isNotEmpty() && it != "." && it != ".." && '/' !in it && '\\' !in it }
        return Manifest(
            file = file,
            appId = appId,
            name = NAME.find(text)?.groupValues?.get(1)?.trim().orEmpty(),
            installDir = installDir,
            installed = STATE.find(text)?.groupValues?.get(1)?.toIntOrNull()?.let { it and 4 != 0 } ?: false,
            lastPlayed = LAST_PLAYED.find(text)?.groupValues?.get(1)?.toLongOrNull() ?: 0,
        )
    }

    /** True when the x64 client had already left its files in root: its steamrt64 binary, the taldevik-installed
     *  marker, or a steamapps directory. */
    fun x64ClientPresent(root: File): Boolean =
        File(root, "steamrt64/steam").isFile ||
            File(root, "package/taldevik-installed").isFile ||
            File(root, "steamapps").isDirectory

    private val PENDING_MANIFEST = Regex("""appmanifest_(\d+)\.acf\..+""")

    /** One read pass over a library's steamapps manifests and downloading reservations. Pending manifest copies
     *  (appmanifest_<id>.acf.<suffix>) and downloading/<id> entries count as other ids in use. Null when the
     *  steamapps directory can't be listed. */
    fun manifests(library: File): Listing? {
        val steamapps = File(library, "steamapps")
        val names = steamapps.list() ?: return null
        val inFlight = HashSet<Int>()
        val parsed = ArrayList<Manifest>()
        var complete = true
        for (name in names.sorted()) {
            // This is checked before the .acf filter because "appmanifest_<id>.acf.<suffix>" does
            // not end with .acf and would otherwise be skipped without reserving its id.
            val marker = PENDING_MANIFEST.matchEntire(name)
            if (marker != null) {
                marker.groupValues[1].toIntOrNull()?.let(inFlight::add)
                continue
            }
            if (!name.startsWith("appmanifest_") || !name.endsWith(".acf")) continue
            val file = File(steamapps, name)
            if (!file.isFile) continue
            val id = name.removePrefix("appmanifest_").removeSuffix(".acf").toIntOrNull()
            // An unreadable manifest still reserves its appid; the listing must not fail as a whole over one file.
            val text = runCatching { file.readText() }.getOrNull() ?: run {
                // Without an id from the filename, some id may go unaccounted for, so the listing
                // is marked incomplete.
                if (id != null) inFlight.add(id) else complete = false
                continue
            }
            parseManifest(file, text)?.let(parsed::add)
        }
        // A missing downloading directory or a non-numeric entry adds nothing.
        File(steamapps, "downloading").list()?.forEach { it.toIntOrNull()?.let(inFlight::add) }
        return Listing(parsed, inFlight, complete)
    }

    private val VALVE_TOOLS = setOf(
        858280, 961940, 1054830, 1113280, 1245040, 1420170, 1493710,
        1580130,
        1887720,
        2180100,
        2348590, 2805730, 3029110,
        3658110, 4183110, 4628710, 4690330,
        SCOUT, SOLDIER, SNIPER, ARM_RUNTIME, BATTLEYE_RUNTIME,
        PROTON_ARM, PROTON_11_ARM, REDISTRIBUTABLES, FEX, EAC_RUNTIME,
    )

    /** Whether a manifest belongs to a tool rather than a game: a known tool AppId, or an install dir named like
     *  Proton or the Steam Linux Runtime. */
    fun isTool(m: Manifest): Boolean =
        m.appId in VALVE_TOOLS ||
            m.installDir?.let { it.startsWith("Proton ") || it.startsWith("SteamLinuxRuntime") } == true

    const val SOLDIER = 1391110
    const val SCOUT = 1070560
    const val SNIPER = 1628350

    const val ARM_RUNTIME = 4185400
    const val ARM_TOOL = "taldevik-proton-arm64"
    const val ARM_11_TOOL = "taldevik-proton-11-arm64"
    const val PROTON_ARM = 4427310
    const val PROTON_11_ARM = 4628740

    const val REDISTRIBUTABLES = 228980
    const val FEX = 3127680
    const val EAC_RUNTIME = 1826330
    const val BATTLEYE_RUNTIME = 1161040

    enum class Kind { ARM_PROTON, REQUIRED, OLD_RUNTIME, X86_PROTON }

    fun kind(m: Manifest): Kind {
        val dir = m.installDir.orEmpty()
        // Old runtimes are decided first, so their AppIds win over every later rule.
        if (m.appId == SCOUT || m.appId == SOLDIER || dir == "SteamLinuxRuntime" || dir == "SteamLinuxRuntime_soldier") {
            return Kind.OLD_RUNTIME
        }
        if (m.appId == EAC_RUNTIME || m.appId == BATTLEYE_RUNTIME) return Kind.REQUIRED
        // This runs before the x86 rule so that "Proton ... ARM64" dirs are never classed
        // X86_PROTON; here the prefix needs no trailing space.
        if (dir.startsWith("Proton") && dir.contains("ARM64")) return Kind.ARM_PROTON
        if (m.appId == PROTON_ARM || m.appId == PROTON_11_ARM) return Kind.ARM_PROTON
        // Anything unmatched, such as sniper or the redistributables, falls back to REQUIRED.
        return if (dir.startsWith("Proton ")) Kind.X86_PROTON else Kind.REQUIRED
    }

    private val MAPPING = Regex("""\"(\d+)\"\s*\{\s*\"name\"\s*\"([^\"]*)\"""")

    /** CompatToolMapping entries of a config.vdf: raw AppId -> tool name, "0" being the global default. */
    fun compatMappings(configVdf: String): Map<String, String> {
        val at = configVdf.indexOf("\"CompatToolMapping\"")
        if (at < 0) return emptyMap()
        val open = configVdf.indexOf('{', at)
        if (open < 0) return emptyMap()
        var depth = 0
        // If the block is never closed, the scan runs to the end of the text, so a truncated file
        // still yields the entries it has.
        var close = configVdf.length
        for (i in open until configVdf.length) {
            when (configVdf[i]) {
                '{' -> depth++
                '}' -> if (--depth == 0) {
                    close = i
                    break
                }
            }
        }
        // Only entries whose first key is "name" match; the outer block's own brace is part of the
        // substring but matches nothing.
        return MAPPING.findAll(configVdf.substring(open, close)).associate { it.groupValues[1] to it.groupValues[2] }
    }

    /** Whether the client's shader precaching is on: false when the config-store vdf says DisableShaderCache = 1;
     *  an absent key means the default, on. */
    fun shaderPrecache(configVdf: String): Boolean =
        vdfValue(configVdf, SHADER_CACHE_OFF) != "1"

    /**
     * A token is a quoted string whose backslash escapes stay raw in group 1, a single brace, or a
     * // comment up to the end of the line.
     */
    private val VDF_TOKEN = Regex("\"((?:\\\\.|[^\"\\\\])*)\"|[{}]|//[^\n]*")

    /** A quoted-string leaf at one exact key path of a Valve vdf; keys compared case-insensitively. */
    private fun vdfValue(text: String, path: List<String>): String? {
        val keys = ArrayList<String>()
        var pending: String? = null
        for (m in VDF_TOKEN.findAll(text)) {
            when (val token = m.value) {
                "{" -> {
                    // A brace with no key before it still pushes an empty key, so the following
                    // "}" pops the right level.
                    keys.add(pending ?: "")
                    pending = null
                }
                "}" -> {
                    // A stray closing brace at the top level is ignored rather than throwing.
                    keys.removeLastOrNull()
                    pending = null
                }
                else -> {
                    if (token.startsWith("//")) continue // comments carry no key or value
                    // The first string of a pair is held as the key, and the second one is its
                    // value.
                    val quoted = pending == null
                    if (quoted) pending = m.groupValues[1]
                    else {
                        // For the shader path this is five enclosing keys plus the pending key; a
                        // value at any other depth never matches.
                        val full = keys + pending.orEmpty()
                        if (full.size == path.size && full.zip(path).all { (a, b) -> a.equals(b, ignoreCase = true) }) {
                            return m.groupValues[1]
                        }
                        pending = null
                    }
                }
            }
        }
        return null
    }

    private val SHADER_CACHE_OFF = listOf("InstallConfigStore", "Software", "Valve", "Steam", "ShaderCacheManager", "DisableShaderCache")

    private val COMPAT_NAME = Regex("""\"compat_tools\"\s*\{\s*\"([^\"]+)\"""")

    /** The tool name registered in a compatibilitytools.d manifest. */
    fun compatToolName(compatibilityToolVdf: String): String? =
        COMPAT_NAME.find(compatibilityToolVdf)?.groupValues?.get(1)

    private val ARM_IN_NAME = Regex("""arm64|aarch64""")

    /** The x86_64 counterpart of an arm64 tool name: every "arm64" or "aarch64" replaced with "a64". */
    fun x64ToolName(name: String): String = name.replace(ARM_IN_NAME, "a64")

    /** The prefix-dir-name <-> AppId convention: a decimal number from 1 up to Int.MAX_VALUE, else null. */
    fun leftoverId(name: String): Int? = name.toLongOrNull()?.let { if (it in 1..Int.MAX_VALUE) it.toInt() else null }

    /** A non-Steam shortcut AppId: decimal-stringified signed (negative) or unsigned (at least 2^31) 32-bit,
     *  folded to the unsigned form compatdata dirs are named after. */
    fun shortcutId(name: String): Long? =
        name.toLongOrNull()?.let { if (it in -0x80000000L..-1L || it in 0x80000000L..0xFFFFFFFFL) it and 0xFFFFFFFFL else null }

    private val COMPAT_PATH = Regex("""STEAM_COMPAT_DATA_PATH=(?:"([^"]*)"|'([^']*)'|(\S+))""")
    /**
     * The id must be the last path segment, with trailing slashes allowed; "/x/compatdata/-5/"
     * yields 4294967291.
     */
    private val COMPAT_ID = Regex("""/compatdata/(-?\d+)/*$""")

    /** The shared-prefix AppId a shortcut runs in, read out of the STEAM_COMPAT_DATA_PATH assignment in its launch
     *  options (double-quoted, single-quoted or bare). Only that segment is read; the compatdata id is reduced to the
     *  same form shortcutId gives directory names. */
    fun sharedPrefixId(launchOptions: String): Long? {
        val path = COMPAT_PATH.find(launchOptions) ?: return null
        // Exactly one of the three quote forms fills its group; an empty quoted value gives null.
        val value = path.groupValues.drop(1).firstOrNull { it.isNotEmpty() } ?: return null
        return COMPAT_ID.find(value.trim())?.groupValues?.get(1)?.let(::shortcutId)
    }

    /**
     * .reg files double each backslash, so "Z:\\g\\steamapps\\common\\Foo\\bin" yields "Foo"; the
     * lazy prefix stops at the first store folder.
     */
    private val GAME_FOLDER = Regex("""Z:\\\\(?:[^"\\]+\\\\)*?(?:steamapps\\\\common|Games\\\\Stores\\\\[^"\\]+)\\\\([^"\\]+)""")

    /** Best-effort name fallback for a prefix: the game folder under steamapps\common or Games\Stores\<store> that
     *  the prefix's registry hives mention most often. Hives of 64 MiB or more are skipped; any failure yields null. */
    fun gameFolderHint(prefix: File): String? =
        runCatching {
            val folders = listOf("pfx/system.reg", "pfx/user.reg").mapNotNull { rel ->
                val hive = File(prefix, rel)
                // This cap keeps one huge hive from being read in full.
                if (!hive.isFile || hive.length() >= 64L * 1024 * 1024) return@mapNotNull null
                hive.useLines { lines ->
                    lines.flatMap { line -> GAME_FOLDER.findAll(line).map { it.groupValues[1] } }.toList()
                }
            }.flatten()
            folders.groupingBy { it }.eachCount().maxByOrNull { it.value }?.key
        }.getOrNull()

    /** A shortcut the user owns: display name and launch options (shared-prefix claims). */
    class Shortcut(val name: String, val launchOptions: List<String>)

    /** Non-Steam shortcuts from every userdata account's binary shortcuts.vdf, keyed by the unsigned AppId and parsed
     *  by SteamAppInfo's binary-vdf reader. Accounts claiming one AppId merge under the first non-empty name, with all
     *  their launch options. NULL means the shortcuts were unreadable (userdata not listable, or any shortcuts.vdf
     *  failing to read or parse); callers that classify by them must fail closed. A missing userdata directory gives
     *  an empty map. */
    fun shortcuts(root: File): Map<Long, Shortcut>? = runCatching {
        // userdata that exists but can't be listed returns null from shortcuts as a whole.
        val accounts = File(root, "userdata").let { if (it.exists()) it.listFiles() ?: return null else emptyArray() }
        accounts.mapNotNull { File(it, "config/shortcuts.vdf").takeIf(File::isFile) }.flatMap { vdf ->
            val root = SteamAppInfo.readMap(ByteBuffer.wrap(vdf.readBytes()).order(ByteOrder.LITTLE_ENDIAN), null)
            (root["shortcuts"] as? Map<*, *>)?.values.orEmpty().filterIsInstance<Map<*, *>>().mapNotNull { entry ->
                val id = entry.value("appid")?.toLongOrNull() ?: return@mapNotNull null
                // Signed and unsigned forms of the same shortcut fold to one key.
                id.and(0xFFFFFFFFL) to Shortcut(entry.value("AppName").orEmpty(), listOfNotNull(entry.value("LaunchOptions")))
            }
        }.groupBy({ it.first }, { it.second }).mapValues { (_, candidates) ->
            Shortcut(candidates.firstOrNull { it.name.isNotEmpty() }?.name.orEmpty(), candidates.flatMap { it.launchOptions })
        }
    }.getOrElse { null }

    /**
     * Keys are matched case-insensitively, and a non-string value counts as absent.
     */
    private fun Map<*, *>.value(key: String): String? =
        keys.firstOrNull { (it as? String).equals(key, ignoreCase = true) }?.let { get(it) as? String }

    /** No real content anywhere: only steam_autocloud.vdf files. Symlinks are neither counted as content nor
     *  descended into. */
    fun isStubPrefix(prefix: File): Boolean = prefix.walkTopDown()
        .onEnter { !Files.isSymbolicLink(it.toPath()) }
        .none { it.isFile && it.name != "steam_autocloud.vdf" && !Files.isSymbolicLink(it.toPath()) }

    /** Which games use a compatibility tool: mappings from config.vdf, installed AppIds, and whether tool names
     *  should be looked up in their x86_64 form. */
    class ToolUse(val mappings: Map<String, String>, val installed: Set<String>, val x64: Boolean = false) {
        /**
         * Mappings are compared in the x86_64 form, e.g. "taldevik-proton-arm64" becomes
         * "taldevik-proton-a64".
         */
        private fun key(tool: String): String = if (x64) x64ToolName(tool) else tool

        /** Installed games mapped to the tool. */
        fun games(tool: String): Int = mappings.count { (id, name) -> name == key(tool) && id in installed }

        fun isDefault(tool: String): Boolean = mappings["0"] == key(tool)
    }
}
