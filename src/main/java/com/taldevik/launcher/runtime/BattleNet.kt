package com.taldevik.launcher.runtime

import android.app.ActivityManager
import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import com.taldevik.launcher.R
import com.taldevik.launcher.core.FileUtils
import com.taldevik.launcher.core.GameEnvironment
import com.taldevik.launcher.files.PeIconExtractor
import com.taldevik.launcher.frontend.AddedGameArt
import com.taldevik.launcher.frontend.AddedGames
import com.taldevik.launcher.frontend.Library
import com.taldevik.launcher.frontend.SteamGridDb
import com.taldevik.launcher.session.ComponentsManager
import com.taldevik.launcher.session.GameEnvironmentStore
import com.taldevik.launcher.session.SessionPrefs
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.battlenet.BlizzardArt
import java.io.File
import java.nio.file.Files
import java.util.Locale
import java.util.zip.CRC32

/**
 * The Battle.net client and its games inside their Wine prefix.
 */

object BattleNet {

    private const val TAG = "BattleNet"

    /** Synthetic app id of the Battle.net prefix and launcher entry. */
    const val APP_ID = 2596113170L

    /** The program the Battle.net profile runs. */
    const val PROGRAM = "/usr/local/bin/taldevik-battlenet"

    /** A known Battle.net title. */
    class Title(
        /** The Battle.net product uid as the agent and the registry report it. */
        val uid: String,
        val name: String,
        /** Code the client's `--exec="launch <code>"` expects. */
        val code: String,
        /** Steam app id, used for cover art. */
        val steam: Int? = null,
        /** Blizzard shop key, used for the official art. */
        val shop: String? = null,
        /** The module name in the agent's `product.db` records. */
        val product: String? = null,
        /** Branch subfolder inside the game's folder; null = the base folder. */
        val flavor: String? = null,
    )

    /**
     * The known titles. Several entries may share a code; the first one with a code
     * owns its art.
     */
    internal val TITLES: List<Title> = listOf(
        // World of Warcraft: Midnight
        Title("", "World of Warcraft", "", shop = "world-of-warcraft-midnight", product = "", flavor = "_retail_"),
        // World of Warcraft: The Burning Crusade Anniversary Edition
        Title(
            "wow_classic",
            "World of Warcraft Classic",
            "",
            shop = "world-of-warcraft-burning-crusade-classic-anniversary-edition-upgrades",
            product = "wow_classic",
            flavor = "_classic_",
        ),
        // World of Warcraft: Classic Era
        Title("", "World of Warcraft Classic", "", product = "", flavor = "_classic_era_"),
        // World of Warcraft Classic, anniversary branch
        Title("wow_classic_anniversary", "World of Warcraft Classic", "", product = "wow_anniversary", flavor = "_anniversary_"),
        // World of Warcraft: Forever
        Title("wow_forever", "World of Warcraft: Forever", "", shop = "world-of-warcraft-forever", product = "wowf", flavor = "_forever_"),
        // Diablo 3
        Title("diablo3", "Diablo III", "", shop = "diablo-iii", product = ""),
        Title("", "Diablo III", "", shop = "diablo-iii"),
        // StarCraft II
        Title("", "StarCraft II", "", shop = "starcraft-ii", product = ""),
        // StarCraft: Remastered
        Title("", "StarCraft", "", shop = "starcraft-remastered", product = ""),
        // Hearthstone
        Title("hs_beta", "Hearthstone", "", shop = "hearthstone", product = ""),
        // Heroes of the Storm
        Title("heroes", "Heroes of the Storm", "Hero", shop = "heroes-of-the-storm", product = "hero"),
        // Overwatch 2
        Title("prometheus", "Overwatch 2", "", steam = 2357570, shop = "overwatch", product = ""),
        // Warcraft III: Reforged
        Title("", "Warcraft III: Reforged", "", shop = "warcraft-3-reforged", product = ""),

        // Call of Duty: Black Ops 4
        Title("viper", "Call of Duty: Black Ops 4", "VIPR", shop = "call-of-duty-black-ops-4", product = "viper"),
        // Call of Duty: Modern Warfare
        Title("odin", "Call of Duty: Modern Warfare", "ODIN", steam = 2000950, shop = "call-of-duty-modern-warfare", product = "odin"),
        // Call of Duty: Modern Warfare 2 - Campaign Remastered
        Title("lazarus", "Call of Duty: Modern Warfare 2 Campaign Remastered", "LAZR", shop = "call-of-duty-modern-warfare-2-campaign-remastered", product = "lazr"),
        // Call of Duty: Black Ops - Cold War
        Title("zeus", "Call of Duty: Black Ops Cold War", "ZEUS", shop = "call-of-duty-black-ops-cold-war", product = "zeus"),
        // Call of Duty: Vanguard
        Title("fore", "Call of Duty: Vanguard", "FORE", shop = "call-of-duty-vanguard", product = "fore"),
        // Call of Duty: Modern Warfare II
        Title("auks", "Call of Duty: Modern Warfare II", "AUKS", shop = "call-of-duty-modern-warfare-ii", product = "auks"),
        // Call of Duty: Modern Warfare III
        Title("pinta", "Call of Duty: Modern Warfare III", "PNTA", steam = 2519060, shop = "call-of-duty-modern-warfare-iii", product = "pinta"),

        // Crash Bandicoot 4: It's About Time
        Title("wlby", "Crash Bandicoot 4: It's About Time", "WLBY", steam = 1378990, shop = "crash-bandicoot-4", product = "wlby"),
        // Diablo II Resurrected
        Title("", "Diablo II: Resurrected", "", product = ""),
        // Blizzard Arcade Collection
        Title("rtro", "Blizzard Arcade Collection", "RTRO", shop = "blizzard-arcade-collection", product = "rtro"),
        // Diablo Immortal
        Title("anbs", "Diablo Immortal", "ANBS", shop = "diablo-immortal", product = "anbs"),
        // Diablo IV
        Title("fenris", "Diablo IV", "", steam = 2344520, shop = "diablo-iv", product = "fenris"),
        Title("", "Diablo IV", "", steam = 2344520, shop = "diablo-iv", product = "fenris"),
        // Diablo
        Title("", "Diablo", "", shop = "diablo", product = ""),
        // Warcraft: Orcs & Humans
        Title("", "Warcraft: Orcs & Humans", "", shop = "warcraft-orcs-and-humans", product = ""),
        // Warcraft II: Battle.net Edition
        Title("", "Warcraft II: Battle.net Edition", "", shop = "warcraft-2-battle-net-edition", product = ""),
        // Warcraft: Remastered
        Title("", "Warcraft: Remastered", "", shop = "warcraft-1-remastered", product = ""),
        // Warcraft II: Remastered
        Title("", "Warcraft II: Remastered", "", shop = "warcraft-2-remastered", product = ""),
        // Warcraft Rumble
        Title("gryphon", "Warcraft Rumble", "", shop = "warcraft-rumble", product = "gryphon"),
        // Doom: The Dark Ages
        Title("aris", "Doom: The Dark Ages", "ARIS", steam = 3017860, shop = "doom-the-dark-ages", product = "aris"),
        // Sea of Thieves
        Title("scorpio", "Sea of Thieves", "SCOR", steam = 1172620, shop = "sea-of-thieves", product = "scor"),
        // The Outer Worlds 2
        Title("arkansas", "The Outer Worlds 2", "", steam = 1449110, shop = "the-outer-worlds-2", product = ""),
        // Tony Hawk's Pro Skater 3 + 4
        Title("libra", "Tony Hawk's Pro Skater 3 + 4", "LBRA", steam = 2545710, product = "lbra"),
        // Avowed
        Title("aqua", "Avowed", "AQUA", steam = 2457220, shop = "avowed", product = "aqua")
    )

    /** Titles for the store: one per exec code, only those with both a uid and a code. */
    val STORE: List<Title>
        get() = TITLES.distinctBy { it.code }.filter { it.uid != "" && it.code != "" }

    /** Whether no id in [installedIds] maps to a title with [title]'s code. */
    fun notInstalled(title: Title, installedIds: Collection<String?>): Boolean =
        title.code !in installedIds.mapNotNull { id -> id?.let { BattleNet.title(it) }?.code }

    /** The first title sharing [title]'s code; titles with one code share one art folder. */
    internal fun artTitle(title: Title): Title = TITLES.firstOrNull { it.code == title.code } ?: title

    /** Serialises cover downloads. */
    private val coverLock = Any()

    /** Minimum time between download attempts for a title whose art is still missing. */
    private const val COVER_RETRY_MS = 24L * 60 * 60 * 1000

    private fun coverDir(context: Context, title: Title): File =
        File(context.filesDir, "battlenet-art/${artTitle(title).uid}")

    /** The title's portrait cover on disk, or null until one has been downloaded. */
    fun cover(context: Context, title: Title): File? = art(context, title).cover

    /**
     * Downloads the missing art of [titles] into their art folders: Steam art, Blizzard's
     * official art and, failing a portrait, SteamGridDB art. A title is retried at most
     * once per [COVER_RETRY_MS]. Returns whether anything new was downloaded.
     */
    fun fetchCovers(
        context: Context,
        titles: List<Title> = TITLES.distinctBy { it.code }.filter { it.uid != "" },
    ): Boolean {
        var changed = false
        synchronized(coverLock) {
            val added = AddedGameArt

            val key = SteamGridDb.key(context)

            for (title in titles) {
                val dir = coverDir(context, title)
                val tried = File(dir, ".tried-2")

                val blizzard = File(dir, BLIZZARD)
                val hasPortrait = File(dir, "p.jpg").isFile
                val missingOfficial = title.shop != null && !blizzard.isFile

                if ((hasPortrait && !missingOfficial) ||
                    (System.currentTimeMillis() - tried.lastModified() < COVER_RETRY_MS)
                ) continue
                dir.mkdirs()

                // Steam art by the title's Steam app id.
                if (title.steam != null && runCatching { added.download(title.steam.toString(), dir) }.getOrDefault(false)) {
                    changed = true
                }

                if (title.shop != null && !blizzard.isFile) {
                    // Log the failure reason, not the whole exception.
                    val fallback = if (File(dir, "p.jpg").isFile) null else File(dir, BLIZZARD_COVER)
                    if (runCatching {
                            BlizzardArt.fetch(title.code, title.shop, blizzard, fallback)
                        }
                            .onFailure { Log.w(TAG, "Blizzard art for ${title.uid}: ${it.javaClass.simpleName}") }
                            .getOrDefault(false)
                    ) {
                        // The fresh files replace the ones under the old names.
                        File(dir, OLD_BLIZZARD).delete()
                        File(dir, OLD_BLIZZARD_COVER).delete()
                        changed = true
                    }
                }

                if (!File(dir, "p.jpg").isFile && !File(dir, BLIZZARD_COVER).isFile && key.isNotEmpty() &&
                    runCatching { SteamGridDb.exactGameId(key, title.steam, title.name) }.getOrNull()
                        ?.let { id -> runCatching { SteamGridDb.download(key, id, dir) }.getOrDefault(false) } == true
                ) {
                    changed = true
                }

                runCatching {
                    tried.writeText("")
                    tried.setLastModified(System.currentTimeMillis())
                }
            }
        }

        return changed
    }

    /** Everything the art folder holds for a game. */
    class Art(
        /** Portrait cover. */
        val cover: File?,
        /** Landscape header. */
        val header: File?,
    )

    /** File names in a title's art folder; the old names are still read. */
    private const val BLIZZARD = "blizzard-2.jpg"
    private const val OLD_BLIZZARD = "blizzard.jpg"
    private const val BLIZZARD_COVER = "p-blizzard-2.jpg"
    private const val OLD_BLIZZARD_COVER = "p-blizzard.jpg"

    fun art(context: Context, title: Title): Art {
        val dir = coverDir(context, title)
        // The first existing file wins; current names come before the old ones.
        fun first(vararg names: String) = names.map { File(dir, it) }.firstOrNull { it.isFile }
        return Art(
            cover = first("p.jpg", BLIZZARD_COVER, OLD_BLIZZARD_COVER),
            header = first(BLIZZARD, OLD_BLIZZARD, "header.jpg"),
        )
    }

    /** The Battle.net prefix, under compatdata/<[APP_ID]>. */
    fun prefix(context: Context): File =
        File(LinuxRuntime.rootDir(context), "root/.local/share/Steam/steamapps/compatdata/$APP_ID")

    fun client(context: Context): File =
        File(prefix(context), "pfx/drive_c/Program Files (x86)/Battle.net/Battle.net.exe")

    /** Whether the Battle.net launcher is installed in the prefix. */
    fun installed(context: Context): Boolean =
        File(prefix(context), "pfx/drive_c/Program Files (x86)/Battle.net/Battle.net Launcher.exe").isFile

    /** The profile's identity for the launcher store: an id and the display name;
     *  null when Battle.net is not installed. */
    fun profile(context: Context): Pair<String, String>? =
        ("" to context.getString(R.string.bnet_name))
            .takeIf { installed(context) }

    /**
     * The client's own PE icon, extracted once and cached; null when the client or
     * its icon is missing.
     */
    fun icon(context: Context): File? {
        val cached = File(context.filesDir, "battlenet-art/launcher/icon.png")
        if (cached.isFile) return cached
        val exe = client(context).takeIf { it.isFile } ?: return null
        val bitmap = runCatching { PeIconExtractor.extract(exe) }.getOrNull() ?: return null
        return runCatching {
            cached.parentFile?.mkdirs()
            val tmp = File(cached.path + ".tmp")
            tmp.outputStream().use { check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)) }
            check(tmp.renameTo(cached))
            cached
        }.getOrNull()
    }

    // The Library entry of the Battle.net launcher itself; null when not installed.
    fun launcherEntry(installed: Boolean, art: File? = null): Library.SteamGame? {
        if (!installed) return null
        return Library.SteamGame(
            appId = APP_ID.toInt(),
            name = Store.BATTLENET.label,
            icon = art,
            iconHash = "battlenet-launcher",
            source = Store.BATTLENET.id,
        )
    }

    /**
     * The title for a product uid: an exact match, a China-region alias, or the same
     * after stripping a locale suffix.
     */
    internal fun title(uid: String): Title? {
        val u = uid.lowercase()
        TITLES.firstOrNull { it.uid == u }?.let { return it }
        CN_UIDS[u]?.let { cn -> TITLES.firstOrNull { it.uid == cn }?.let { return it } }
        val base = u.substringBeforeLast('_', "")
        if (base.isEmpty() || u.substringAfterLast('_') !in LOCALES) return null
        TITLES.firstOrNull { it.uid == base }?.let { return it }
        return CN_UIDS[base]?.let { cn -> TITLES.firstOrNull { it.uid == cn } }
    }

    /** The title whose product, or else code, equals [product], ignoring case. */
    internal fun titleForProduct(product: String): Title? {
        val name = product.trim()
        if (name.isEmpty()) return null
        return TITLES.firstOrNull { it.product.equals(name, true) }
            ?: TITLES.firstOrNull { it.code.equals(name, true) }
    }

    /** China-region product ids mapped to the uid they stand for. */
    private val CN_UIDS = mapOf(
        "" to "",
        "osic" to "",
        "anbs_cn" to "anbs",
    )

    /** One install record of the agent's `product.db`; [product] is its module name. */
    class AgentInstall(val uid: String, val path: String, val product: String)

    /**
     * The installed games, one per launch code, from the registry's uninstall entries
     * and the agent's `product.db`. Each game gets a folder of its own, remembered
     * across calls.
     */
    fun games(context: Context): List<Game> {
        val root = File(prefix(context), "")
        val agent = runCatching {
            productDbInstalls(File(root, "drive_c/ProgramData/Battle.net/Agent/product.db").readBytes())
        }.getOrNull()
        // The registry is read line by line.
        val entries = runCatching {
            File(root, "system.reg").useLines(Charsets.UTF_8, ::uninstallEntries)
        }.getOrDefault(emptyList())
        val installs = installs(entries, agent?.map { it.uid to it.path })
        val products = (agent ?: emptyList())
            .filter { it.product.isNotEmpty() }
            .associate { it.uid.lowercase(Locale.ROOT) to it.product }

        val found = LinkedHashMap<String, Triple<Title, String, File>>()
        for ((uid, installPath) in installs) {
            val title = title(uid)
                ?: products[uid.lowercase(Locale.ROOT)]?.let { titleForProduct(it) }
            if (title == null) {
                if (uid.lowercase(Locale.ROOT) !in NOT_GAMES) Log.i(TAG, "not listed: $uid (no launch code known)")
                continue
            }
            if (title.code in found) continue
            val folder = hostFolder(context, installPath)?.takeIf(File::isDirectory) ?: continue
            found[title.code] = Triple(title, uid, folder)
        }

        val saved = found.mapValues { (code, _) -> SessionPrefs.battleNetFolder(context, code) }
        val folders = ownFolders(found.mapValues { (_, game) -> game.first to game.third }, saved)
        return found.map { (code, game) ->
            val active = folders.getValue(code)
            if (saved[code] != active.path) SessionPrefs.setBattleNetFolder(context, code, active.path)
            Game(game.first.uid, game.first.name, code, active, game.second)
        }
    }

    /** Folders a game may use: its install folder and, when present, its branch subfolder. */
    private fun ownFolderOptions(title: Title, folder: File): List<File> = listOfNotNull(
        folder,
        title.flavor?.let { File(folder, it).takeIf(File::isDirectory) },
    )

    /** Gives each game a folder no other game uses: a saved folder that is still one of
     *  its options first, then its first free option, else its install folder. */
    internal fun ownFolders(
        games: Map<String, Pair<Title, File>>,
        saved: Map<String, String?>,
    ): Map<String, File> {
        val assigned = HashMap<String, File>()
        val used = HashSet<File>()
        for ((code, game) in games) {
            val path = saved[code] ?: continue
            val active = runCatching { File(path).canonicalFile }.getOrNull() ?: continue
            val folder = ownFolderOptions(game.first, game.second).firstOrNull {
                runCatching { it.canonicalFile }.getOrNull() == active
            } ?: continue
            if (folder in used) continue
            assigned[code] = folder
            used += folder
        }
        for ((code, game) in games) if (code !in assigned) {
            val folder = ownFolderOptions(game.first, game.second).firstOrNull { it !in used } ?: game.second
            assigned[code] = folder
            used += folder
        }
        return games.keys.associateWith { assigned.getValue(it) }
    }

    /** The installs to consider: with agent data, the registry entries the agent also
     *  knows followed by the agent's own; otherwise the registry entries alone. */
    internal fun installs(
        registry: List<Pair<String, String>>,
        agent: List<Pair<String, String>>?,
    ): List<Pair<String, String>> {
        if (agent == null) return registry
        val known = agent.map { it.first.lowercase(Locale.ROOT) }.toSet()
        return registry.filter { it.first.lowercase(Locale.ROOT) in known } + agent
    }

    /** Battle.net uninstall entries of `system.reg` as (uid, install location) pairs. */
    internal fun uninstallEntries(lines: Sequence<String>): List<Pair<String, String>> {
        val entries = ArrayList<Pair<String, String>>()
        var product: String? = null
        var location: String? = null
        var wanted = false
        fun flush() {
            if (product != null && location != null) entries += product!! to location!!
            product = null
            location = null
        }
        for (line in lines) {
            if (line.startsWith("[")) {
                flush()
                wanted = KEY.matchEntire(line)?.groupValues?.get(1)?.let { UNINSTALL.containsMatchIn(unescape(it)) } == true
                continue
            }
            if (!wanted) continue
            val value = VALUE.matchEntire(line) ?: continue
            val data = unescape(value.groupValues[2])
            when (unescape(value.groupValues[1]).lowercase()) {
                "uninstallstring" -> if (data.contains("battle.net", true)) product = UID.find(data)?.groupValues?.get(1)
                "installlocation" -> location = data
            }
        }
        flush()
        return entries
    }

    /** Decodes the escapes of a registry string. */
    private fun unescape(value: String): String = buildString(value.length) {
        var i = 0
        while (i < value.length) {
            val c = value[i++]
            if (c != '\\' || i >= value.length) append(c) else when (val e = value[i++]) {
                'n' -> append('\n'); 'r' -> append('\r'); 't' -> append('\t'); '0' -> append('\u0000'); 'x' -> {
                    val start = i
                    while (i < value.length && i - start < 4 && value[i].lowercaseChar() in "0123456789abcdef") i++
                    if (i <= start) append('x') else append(value.substring(start, i).toInt(16).toChar())
                }
                else -> append(e)
            }
        }
    }

    private val KEY = Regex("")
    private val UNINSTALL = Regex("""(?i)\\CurrentVersion\\Uninstall\\[^\\]+$""")
    private val VALUE = Regex("""^"((?:[^"\\]|\\.)*)"=(?:str\(\d+\):)?"((?:[^"\\]|\\.)*)"\s*$""")
    private val UID = Regex("")
    private val LOCALES = setOf("", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "")
    private val NOT_GAMES = setOf("agent", "", "battle.net")

    internal fun productDbEntries(bytes: ByteArray): List<Pair<String, String>>? =
        productDbInstalls(bytes)?.map { it.uid to it.path }

    /**
     * The install records of the agent's `product.db`. Null when the data cannot be read,
     * holds no records, or any record fails to parse. Records without uid or path, or
     * whose field 4 flag is zero, are skipped.
     */
    internal fun productDbInstalls(bytes: ByteArray): List<AgentInstall>? {
        val top = runCatching { fields(bytes, 0, bytes.size) }.getOrNull()
            ?.filter { it.first == 1 }?.takeIf { it.isNotEmpty() } ?: return null
        return top.map { (_, start, end) ->
            val parsed = runCatching {
                val field = fields(bytes, start, end)
                val uid = field.firstOrNull { it.first == 1 }
                    ?.let { String(bytes, it.second, it.third - it.second) }
                val product = field.firstOrNull { it.first == 2 }
                    ?.let { String(bytes, it.second, it.third - it.second) }.orEmpty()
                val path = field.firstOrNull { it.first == 3 }
                    ?.let { group -> fields(bytes, group.second, group.third)
                        .firstOrNull { it.first == 1 }
                        ?.let { String(bytes, it.second, it.third - it.second) } }
                val active = field.firstOrNull { it.first == 4 }?.let { group ->
                    fields(bytes, group.second, group.third).firstOrNull { it.first == 1 }
                        ?.let { varints(bytes, it.second, it.third)[1] }
                }
                if (uid.isNullOrEmpty() || path.isNullOrEmpty() || active == 0L) null
                else AgentInstall(uid, path, product)
            }
            parsed.onFailure { return null }.getOrNull()
        }.filterNotNull()
    }

    /** Length-delimited fields in bytes[from, to) as (field number, start, end). */
    private fun fields(bytes: ByteArray, from: Int, to: Int): List<Triple<Int, Int, Int>> =
        walk(bytes, from, to) { _, _ -> }

    /** The first value of each varint field in bytes[from, to), by field number. */
    private fun varints(bytes: ByteArray, from: Int, to: Int): Map<Int, Long> =
        HashMap<Int, Long>().also { values ->
            walk(bytes, from, to) { key, value -> values.putIfAbsent(key, value) }
        }

    /** Walks protobuf wire data: hands varint fields to [varint], skips fixed-size ones and
     *  returns the length-delimited ones. Truncated data or an unknown wire type throws. */
    private fun walk(
        bytes: ByteArray,
        from: Int,
        to: Int,
        varint: (Int, Long) -> Unit,
    ): List<Triple<Int, Int, Int>> {
        var position = from
        val fields = ArrayList<Triple<Int, Int, Int>>()
        fun next(): Long {
            var value = 0L
            var shift = 0
            while (true) {
                require(position < to && shift < 64) { "truncated" }
                val byte = bytes[position++].toLong()
                value = value or ((byte and 0x7F) shl shift)
                if ((byte and 0x80) == 0L) return value
                shift += 7
            }
        }
        while (position < to) {
            val key = next()
            when (val wire = key and 7) {
                0L -> varint((key ushr 3).toInt(), next())
                1L -> {
                    require(to - position >= 8) { "truncated" }
                    position += 8
                }
                2L -> {
                    val length = next()
                    require(length in 0..(to - position).toLong()) { "truncated" }
                    val size = length.toInt()
                    fields += Triple((key ushr 3).toInt(), position, position + size)
                    position += size
                }
                5L -> {
                    require(to - position >= 4) { "truncated" }
                    position += 4
                }
                else -> error("wire type $wire")
            }
        }
        return fields
    }

    /** The host folder for a Windows install path in the prefix, or null when it cannot
     *  be resolved or climbs out with `..`. */
    internal fun hostFolder(context: Context, path: String): File? {
        val windows = Regex("")
            .matchEntire(path.trim()) ?: return null
        val relative = windows.groupValues[2].replace('\\', '/').trim(*charArrayOf())
        if (relative.isEmpty() || relative.split(*charArrayOf()).any { it == ".." }) return null
        val drive = windows.groupValues[1].lowercase(Locale.ROOT)
        if (drive == "") return File(prefix(context), "" + relative)
        val drivePath = File(prefix(context), "pfx/dosdevices/$drive:").toPath()
        // Follow the drive's link; a relative target must stay inside the root.
        val rawTarget = runCatching { Files.readSymbolicLink(drivePath).toString() }.getOrNull()
        val target = when {
            rawTarget == null -> {
                if (drive != "") return null
                "/"
            }
            rawTarget.startsWith("/") -> rawTarget
            else -> {
                val rootHost = LinuxRuntime.rootDir(context).toPath().toAbsolutePath().normalize()
                val resolved = drivePath.toAbsolutePath().parent.resolve(rawTarget).normalize()
                if (!resolved.startsWith(rootHost)) return null
                "/" + rootHost.relativize(resolved).joinToString("/")
            }
        }.trimEnd(*charArrayOf())
        // An absolute target inside the root maps back to that folder of the root.
        if (rawTarget?.startsWith("/") == true) {
            val rootDir = LinuxRuntime.rootDir(context)
            runCatching {
                val root = rootDir.canonicalFile.toPath()
                val resolved = File("$target/$relative").canonicalFile.toPath()
                if (resolved.startsWith(root)) File(rootDir, root.relativize(resolved).toString())
                else null
            }.getOrNull()?.let { return it }
        }
        return AddedGames.hostPath(context, "$target/$relative")
    }

    /** An installed Battle.net game. */
    class Game(
        /** The title's uid. */
        val uid: String,
        val name: String,
        val code: String,
        val folder: File,
        /** The product id the install was found under. */
        val installUid: String = uid,
    ) {
        val title: Title get() = BattleNet.title(uid) ?: Title(uid, name, code)
    }

    /** A shortcut that starts [game] through the Battle.net client; null when a path has
     *  no guest form. */
    fun shortcut(context: Context, game: Game): AddedGames.Game? {
        val buildExe = client(context)
        val exe = AddedGames.guestPath(context, buildExe) ?: return null
        val guestParent = buildExe.parentFile ?: return null
        val guestPath = AddedGames.guestPath(context, guestParent) ?: return null
        val steamData = AddedGames.guestPath(context, prefix(context)) ?: return null
        val id = CRC32().also { it.update(("\"$exe\"${game.name}").toByteArray()) }.value or 0x80000000L
        val sealedId = SessionPrefs.addedGameAppId(context, game.folder.path, id)
        // The game's own executable when one is found, else the client.
        val candidates = AddedGames.candidates(game.folder, true).run { firstOrNull() ?: buildExe }
        return AddedGames.Game(
            game.folder, game.name, candidates, exe, guestPath, sealedId,
            sealedId shl 32 or 0x02000000L, listOf(candidates), store = Store.BATTLENET.id, storeId = game.uid,
            launchOptions = "STEAM_COMPAT_DATA_PATH=$steamData %command% --exec=\"launch ${game.code}\"",
        )
    }

    /**
     * Removes everything the integration installed: the prefix, the menu entry,
     * the cache, and the profile's component stamps.
     */
    fun remove(context: Context) {
        val root = LinuxRuntime.rootDir(context)
        FileUtils.delete(prefix(context))
        File(root, "usr/local/share/applications/taldevik-battlenet.desktop").delete()
        FileUtils.delete(File(root, "root/.cache/taldevik/battlenet"))
        ComponentsManager.clearGameComponents(context, "")
        Log.i(TAG, "removed")
    }

    /**
     * The video memory cap in MB: a fifth of [totalMb], rounded down to 512 MB,
     * clamped to 1.5–3.5 GB.
     */
    internal fun videoMemory(totalMb: Long): Int =
        ((totalMb / 5) / 512 * 512).coerceIn(1536, 3584).toInt()

    /** The DXVK options that cap reported video memory at [megabytes]. */
    internal fun videoMemoryOptions(megabytes: Int): String =
        "dxgi.maxDeviceMemory = $megabytes; " +
            "dxgi.maxSharedMemory = $megabytes; " +
            "d3d9.maxAvailableMemory = $megabytes"

    /** Sets the profile's default DXVK_CONFIG to the video memory cap; returns whether
     *  it changed. */
    fun ensureVideoMemory(context: Context): Boolean {
        val info = ActivityManager.MemoryInfo()
        val manager = context.getSystemService(ActivityManager::class.java) ?: return false
        manager.getMemoryInfo(info)
        if (info.totalMem <= 0) return false
        val options = videoMemoryOptions(videoMemory(info.totalMem / 1_048_576))
        return GameEnvironmentStore.setDefault(context, "", DXVK_CONFIG, options).also { changed ->
            if (changed) Log.i(TAG, "$DXVK_CONFIG for the Battle.net profile: $options")
        }
    }

    private const val DXVK_CONFIG = "DXVK_CONFIG"

    /** Turns on start without Steam for the profile, once; returns whether it did. */
    fun ensureNoSteam(context: Context): Boolean {
        if (SessionPrefs.battleNetNoSteamSet(context)) return false
        GameEnvironmentStore.setGameNoSteam(context, "", true)
        SessionPrefs.setBattleNetNoSteamSet(context)
        Log.i(TAG, "Start without Steam for the Battle.net profile")
        return true
    }

    /** Applies the profile defaults for [PROGRAM], or whenever Battle.net is installed. */
    fun ensureDefaults(context: Context, program: String?) {
        if (program != PROGRAM && !installed(context)) return
        runCatching { ensureVideoMemory(context) }
            .onFailure { Log.w(TAG, "video memory cap for the Battle.net profile", it) }
        runCatching { ensureNoSteam(context) }
            .onFailure { Log.w(TAG, "Start without Steam for the Battle.net profile", it) }
    }

    /**
     * Answers the guest's request for the FEX preset Battle.net runs under: the profile's own
     * preset, else the global one, written to `battlenet-fex` in the request folder [dir].
     */
    fun answerFexRequest(context: Context, dir: File) {
        val scope = APP_ID.toString()
        val preset = GameEnvironmentStore.read(context).games[scope]?.get(GameEnvironment.FEX_PRESET)
            ?: SessionPrefs.fexPreset(context)
        runCatching {
            val tmp = File(dir, "battlenet-fex.tmp")
            tmp.writeText(preset + "\n")
            check(tmp.renameTo(File(dir, "battlenet-fex")))
        }.onFailure { Log.w(TAG, "could not answer the FEX preset request", it) }
    }
}
