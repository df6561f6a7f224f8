package com.taldevik.launcher.frontend

import java.io.File
import android.content.Context
import com.taldevik.launcher.R
import com.taldevik.launcher.session.SessionPrefs
import org.json.JSONArray

/**
 * The game catalogue the front end shows: Steam client games, games the user added
 * (custom folders and store installs), soundtracks, and the emulators with their ROMs.
 */
object Library {

    /**
     * One catalogue entry. Steam games carry their appid; added games carry the 32-bit id
     * derived for their Steam shortcut (stored as [appId], read unsigned). [library] says
     * where the entry was found ("steam", "added", "xbox-cloud", "epic-launcher",
     * "battlenet-launcher"), [source] which store or client owns it ("steam", "added" or a
     * store id).
     */
    data class SteamGame(
        val appId: Int,
        val name: String,
        /** Steam's icon hash from the manifest/appinfo, when known. */
        val iconHash: String? = null,
        val source: String = "steam",
        /** Last-played time in ms since the epoch; 0 when never played. */
        val lastPlayed: Long = 0L,
        val library: String = "steam",
        /** The game's files on the host: its Steam install dir or its added folder. */
        val gameFiles: File? = null,
        /** The store's own id for a store game. */
        val storeId: String? = null,
        /** Portrait cover art. */
        val art: File? = null,
        /** Wide/background hero art. */
        val hero: File? = null,
        val logo: File? = null,
        val icon: File? = null,
        val launchOptions: String = "",
        /** Guest working directory and executable for an added game. */
        val guestDir: String = "",
        val guestExe: String = "",
        /** The Steam appid an added game stands for, when it is a Steam game run without Steam. */
        val steamAppId: Int? = null,
        /** A soundtrack entry (Steam music dir, added soundtrack folder or collection). */
        val soundtrack: Boolean = false,
        /** "installed", "added"… as shown on the tile. */
        val status: String = "",
        val platform: String? = null,
        val supported: Boolean = true,
        /** A virtual entry kind ("collection"), null for real games. */
        val virtualKind: String? = null,
        /** Games a virtual entry holds. */
        val gameCount: Int = 0,
        val id: Int = appId,
        /** Install time in ms since the epoch; 0 when unknown. */
        val installedAt: Long = 0L,
    ) {
        /** The unsigned id the launch links and the shortcuts use. */
        val gameIdString: String get() = (appId.toLong() and 0xFFFFFFFFL).toString()

        /** The key the per-game settings (profiles, components, Proton) are stored under. */
        val profileKey: String get() = gameIdString
    }

    /** A ROM file of an emulator. */
    data class Rom(val hostPath: File, val name: String = hostPath.nameWithoutExtension)

    /** An emulator the desktop page offers, with the ROMs found for it. */
    data class Emulator(
        val id: String,
        val name: String,
        val system: String = "",
        /** String resource of the system name; 0 when none. */
        val systemRes: Int = 0,
        /** Drawable of the emulator's icon; 0 when none. */
        val iconRes: Int = 0,
        val installed: Boolean = false,
        val games: List<Rom> = emptyList(),
    )

    /** The guest package (Flathub id) that installs an emulator. */
    private val EMULATOR_PACKAGES = mapOf(
        "retroarch" to "org.libretro.RetroArch",
        "dolphin" to "org.DolphinEmu.dolphin-emu",
        "ppsspp" to "org.ppsspp.PPSSPP",
        "pcsx2" to "net.pcsx2.PCSX2",
        "duckstation" to "org.duckstation.DuckStation",
        "rpcs3" to "net.rpcs3.RPCS3",
        "mgba" to "io.mgba.mGBA",
        "melonds" to "net.kuribo64.melonDS",
        "cemu" to "info.cemu.Cemu",
        "xemu" to "app.xemu.xemu",
        "flycast" to "org.flycast.Flycast",
        "mame" to "org.mamedev.MAME",
        "scummvm" to "org.scummvm.ScummVM",
    )

    /** The package that installs emulator [id]; null when it has none. */
    fun packageId(id: String): String? = EMULATOR_PACKAGES[id.lowercase()]

    /** The packages of every emulator. */
    val packageIds: Collection<String> get() = EMULATOR_PACKAGES.values

    /** The emulators the app has art for. */
    private val EMULATOR_ICONS = listOf(
        "retroarch" to R.drawable.emu_retroarch,
        "dolphin" to R.drawable.emu_dolphin,
        "ppsspp" to R.drawable.emu_ppsspp,
        "pcsx2" to R.drawable.emu_pcsx2,
        "duckstation" to R.drawable.emu_duckstation,
        "rpcs3" to R.drawable.emu_rpcs3,
        "melonds" to R.drawable.emu_melonds,
        "cemu" to R.drawable.emu_cemu,
    )

    /**
     * The emulators the desktop offers: each is installed when the guest holds its package (among
     * the Flatpak ids [installed]), named as its package, with the ROMs in its folder
     * `<ROM folder>/<id>`.
     */
    fun emulators(context: Context, installed: Set<String>): List<Emulator> {
        val roms = SessionPrefs.romsDir(context).takeIf { it.isNotEmpty() }?.let(::File)
        return EMULATOR_ICONS.map { (id, icon) ->
            val pkg = EMULATOR_PACKAGES.getValue(id)
            val files = roms?.let { File(it, id).listFiles { f -> f.isFile } }.orEmpty()
            Emulator(
                id, pkg.substringAfterLast('.'), iconRes = icon, installed = pkg in installed,
                games = files.sortedWith(EmulatorsNameComparator).map { Rom(it) },
            )
        }
    }

    /** Logo file names in Steam's librarycache, newest layout first. */
    val STEAM_LOGOS: List<String> = listOf("logo.png", "library_logo.png", "logo_2x.png")

    /** Whether the entry comes from the Steam client itself (not an added game or a store). */
    fun fromSteamClient(game: SteamGame): Boolean =
        game.library == "steam" && game.source == "steam" && game.appId > 0

    /** Sessions that run the Steam client. */
    fun isSteamSession(mode: String?): Boolean = mode == null || mode == "steam"

    /** The name shown for a program run on its own: its file name without extension. */
    fun nameForProgram(program: String?): String? =
        program?.trim()?.takeIf { it.isNotEmpty() }
            ?.let { File(it).nameWithoutExtension.trim() }
            ?.takeIf { it.isNotEmpty() }

    /** Windows programs scale to the session resolution; anything else draws at the panel's size. */
    fun drawsAtPanel(program: String?): Boolean {
        val ext = program?.substringAfterLast('/')?.substringAfterLast('.', "")?.lowercase() ?: return false
        return ext !in WINDOWS_PROGRAMS
    }

    private val WINDOWS_PROGRAMS = setOf("exe", "bat", "msi", "lnk", "com")

    /**
     * The first of [names] cached by Steam for [appId] under [cacheRoot]: both the flat layout
     * (`<appid>_<name>`) and the per-app folder layout (`<appid>/<name>`, possibly one level
     * deeper in a hash folder).
     */
    fun steamCacheImage(cacheRoot: File, appId: Int, names: List<String>): File? {
        val appDir = File(cacheRoot, appId.toString())
        for (name in names) {
            File(cacheRoot, "${appId}_$name").takeIf { it.isFile }?.let { return it }
            File(appDir, name).takeIf { it.isFile }?.let { return it }
            appDir.listFiles()?.filter { it.isDirectory }?.sortedWith(SteamCacheImagesNameComparator)
                ?.firstNotNullOfOrNull { sub -> File(sub, name).takeIf { it.isFile } }
                ?.let { return it }
        }
        return null
    }

    /** Bumped whenever a game's entry changes, so lists built from the library reload. */
    @Volatile
    var revision: Int = 0
        private set

    private const val PLAYED_PREFS = "library_played"

    /** Steam's shared redistributables and the compatibility tools are not games. */
    private val NOT_GAMES = setOf(228980)
    private val TOOL_NAMES = listOf("Proton", "Steam Linux Runtime", "Steamworks Common")

    private val ACF_APPID = Regex("\"appid\"\\s*\"(\\d+)\"", RegexOption.IGNORE_CASE)
    private val ACF_NAME = Regex("\"name\"\\s*\"([^\"]*)\"", RegexOption.IGNORE_CASE)
    private val ACF_DIR = Regex("\"installdir\"\\s*\"([^\"]*)\"", RegexOption.IGNORE_CASE)
    private val ACF_STATE = Regex("\"StateFlags\"\\s*\"(\\d+)\"", RegexOption.IGNORE_CASE)
    private val ACF_PLAYED = Regex("\"LastPlayed\"\\s*\"(\\d+)\"", RegexOption.IGNORE_CASE)

    /** The Steam libraries of the client for [arch]: its own ("internal") and the added ones, with labels. */
    fun steamLibraries(context: Context, arch: String = SessionPrefs.activeSteamClientArch(context)): List<Pair<File, String>> {
        val x64 = arch == "x86_64"
        val internal = SessionPrefs.steamRoot(context, arch) to "internal"
        // The added libraries as SteamLibraries keeps them: [{id, path, label}]; x86_64 data in "x86-64".
        val array = runCatching { JSONArray(SessionPrefs.steamLibraries(context)) }.getOrNull()
        val added = (0 until (array?.length() ?: 0)).mapNotNull { i ->
            val o = array!!.optJSONObject(i) ?: return@mapNotNull null
            val path = o.optString("path").takeIf { it.isNotEmpty() } ?: return@mapNotNull null
            (if (x64) File(path, "x86-64") else File(path)) to o.optString("label")
        }
        return (listOf(internal) + added).distinctBy { it.first.absolutePath }
    }

    /** Every library's compatdata folder (the games' Wine prefixes), for both clients. */
    fun compatdataDirs(context: Context): List<File> =
        listOf("arm64", "x86_64").flatMap { steamLibraries(context, it) }
            .map { File(it.first, "steamapps/compatdata") }
            .filter { it.isDirectory }
            .distinctBy { it.absolutePath }

    /** The games Steam installed in the libraries of the client for [arch], by name. */
    fun steamGames(context: Context, arch: String = SessionPrefs.activeSteamClientArch(context)): List<SteamGame> {
        val cache = File(SessionPrefs.steamRoot(context, arch), "appcache/librarycache")
        val out = LinkedHashMap<Int, SteamGame>()
        for ((library, _) in steamLibraries(context, arch)) {
            val steamapps = File(library, "steamapps")
            val manifests = steamapps.listFiles { f -> f.isFile && f.name.startsWith("appmanifest_") && f.name.endsWith(".acf") }
                ?: continue
            for (m in manifests) {
                val text = runCatching { m.readText() }.getOrNull() ?: continue
                val appId = ACF_APPID.find(text)?.groupValues?.get(1)?.toIntOrNull() ?: continue
                if (appId in NOT_GAMES || appId in out) continue
                val name = ACF_NAME.find(text)?.groupValues?.get(1).orEmpty().ifEmpty { appId.toString() }
                if (TOOL_NAMES.any { name.startsWith(it) }) continue
                val state = ACF_STATE.find(text)?.groupValues?.get(1)?.toIntOrNull() ?: 0
                if (state and 4 == 0) continue
                val dir = ACF_DIR.find(text)?.groupValues?.get(1).orEmpty()
                val music = File(steamapps, "music/$dir")
                val soundtrack = dir.isNotEmpty() && music.isDirectory && !File(steamapps, "common/$dir").isDirectory
                out[appId] = SteamGame(
                    appId = appId,
                    name = name,
                    lastPlayed = (ACF_PLAYED.find(text)?.groupValues?.get(1)?.toLongOrNull() ?: 0L) * 1000L,
                    gameFiles = if (dir.isEmpty()) null else if (soundtrack) music else File(steamapps, "common/$dir"),
                    art = steamCacheImage(cache, appId, listOf("library_600x900.jpg", "library_capsule.jpg")),
                    hero = steamCacheImage(cache, appId, listOf("library_hero.jpg", "header.jpg")),
                    logo = steamCacheImage(cache, appId, STEAM_LOGOS),
                    icon = steamCacheImage(cache, appId, listOf("icon.jpg", "${appId}_icon.jpg")),
                    soundtrack = soundtrack,
                    status = "installed",
                )
            }
        }
        return out.values.sortedBy { it.name.lowercase() }
    }

    /** Portrait art Steam cached, by appid (one per app). */
    fun steamLibraryArt(context: Context): List<Pair<Int, File>> {
        val cache = File(SessionPrefs.activeSteamRoot(context), "appcache/librarycache")
        val out = LinkedHashMap<Int, File>()
        cache.listFiles()?.sortedBy { it.name }?.forEach { f ->
            if (f.isFile && f.name.endsWith("_library_600x900.jpg")) {
                f.name.substringBefore('_').toIntOrNull()?.let { out.getOrPut(it) { f } }
            } else if (f.isDirectory) {
                val id = f.name.toIntOrNull() ?: return@forEach
                steamCacheImage(cache, id, listOf("library_600x900.jpg"))?.let { out.getOrPut(id) { it } }
            }
        }
        return out.toList()
    }

    private fun played(context: Context, id: String): Long =
        context.getSharedPreferences(PLAYED_PREFS, Context.MODE_PRIVATE).getLong(id, 0L)

    /** An id as the launch links write it: a signed 32-bit app id read unsigned. */
    private fun unsigned(id: String): String = id.toIntOrNull()?.let { (it.toLong() and 0xFFFFFFFFL).toString() } ?: id

    /** Records that the game with launch id [id] was just played. */
    fun recordPlayed(context: Context, id: String) {
        context.getSharedPreferences(PLAYED_PREFS, Context.MODE_PRIVATE).edit()
            .putLong(unsigned(id), System.currentTimeMillis()).apply()
        revision++
    }

    /** An added game as a library entry. */
    fun fromAdded(context: Context, g: AddedGames.Game): SteamGame = SteamGame(
        appId = g.appId.toInt(),
        name = g.name,
        source = g.source,
        library = "added",
        lastPlayed = played(context, g.profileKey),
        gameFiles = g.folder,
        storeId = g.storeId,
        art = g.art,
        icon = g.icon,
        launchOptions = g.launchOptions,
        guestDir = g.guestDir,
        guestExe = g.guestExe,
        steamAppId = g.steamAppId,
        status = "added",
    )

    /**
     * The games that can be started: Steam's installed games (soundtracks aside) and the added
     * games. Kept in [LibraryCache]; with [cached] a kept list is answered without a scan.
     */
    fun launchableGames(context: Context, cached: Boolean = false): List<SteamGame> {
        if (cached) LibraryCache.load(context).takeIf { it.isNotEmpty() }?.let { return it }
        val steam = runCatching { steamGames(context) }.getOrDefault(emptyList()).filter { !it.soundtrack }
            .map { g -> if (g.lastPlayed == 0L) g.copy(lastPlayed = played(context, g.gameIdString)) else g }
        val added = AddedGames.scan(context).map { fromAdded(context, it) }
        val all = steam + added
        runCatching { LibraryCache.save(context, all) }
        return all
    }

    /** The added game with launch id or folder [id]; null for Steam games and unknown ids. */
    fun find(context: Context, id: String): AddedGames.Game? =
        AddedGames.scan(context).firstOrNull { it.profileKey == unsigned(id) || it.folder.path == id }

    /** Re-reads the entry of the game with [appKey] so lists built from the library show its change. */
    fun refreshGame(context: Context, appKey: String) {
        revision++
        runCatching { launchableGames(context) }
    }
}
