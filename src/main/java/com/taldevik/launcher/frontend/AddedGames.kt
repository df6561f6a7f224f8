package com.taldevik.launcher.frontend

import java.io.File
import android.content.Context
import com.taldevik.launcher.runtime.LinuxRuntime
import com.taldevik.launcher.session.SessionPrefs
import com.taldevik.launcher.stores.StoreGameSidecar
import java.util.zip.CRC32

/**
 * Games the user added: folders under the bound games folders, each with the executable
 * enabled for it ([AddedExes]) and its per-folder overrides (name, start-in, launch options).
 * Each runs through a Steam shortcut whose 32-bit id is [Game.appId].
 */
object AddedGames {

    /** A games folder bound into the guest: [host] is mounted at [guest]. */
    class Root(val host: File, val guest: String)

    /** An added game. [folder] is its folder on the host; [exe] the program that starts it. */
    class Game(
        val folder: File,
        val name: String,
        val exe: File,
        /** [exe] and the start-in folder as the guest sees them. */
        val guestExe: String,
        val guestDir: String,
        /** The shortcut's 32-bit app id (unsigned, in a Long). */
        val appId: Long,
        /** Steam's 64-bit shortcut game id: appId in the high half, the shortcut flag below. */
        val gameId: Long,
        /** The folder's programs, best first. */
        val exes: List<File>,
        /** The store an added store game came from; null for a plain added game. */
        val store: String? = null,
        val storeId: String? = null,
        val launchOptions: String = "",
        /** Whether the exe was picked automatically among candidates that score alike. */
        val exeUncertain: Boolean = false,
        /** The Steam app this folder holds, when it is a Steam game run without Steam. */
        val steamAppId: Int? = null,
        /** A start-in folder the user set (guest path); null for the exe's own folder. */
        val workDir: String? = null,
        val art: File? = null,
        val icon: File? = null,
    ) {
        val source: String get() = store ?: "added"
        val library: String get() = "added"
        val gameFiles: File get() = folder
        val profileKey: String get() = (appId and 0xFFFFFFFFL).toString()
        val id: String get() = folder.path
    }

    /** What a folder scan did: games it added, and how many were listed already. */
    class AddResult(val added: List<Game>, val already: Int)

    /** Steam library folders are never games. */
    fun isSteamLibraryFolder(name: String): Boolean =
        name.equals("steamapps", ignoreCase = true) || name.equals("SteamLibrary", ignoreCase = true)

    private val INSTALL_DIR = Regex("\"installdir\"\\s*\"([^\"]*)\"", RegexOption.IGNORE_CASE)

    /**
     * The install dirs (lowercased) that Steam's manifests claim for [dir]: [dir] may be a
     * library (with steamapps/), a steamapps folder or its common/ folder.
     */
    fun steamInstallDirs(dir: File): Set<String> {
        val steamapps = listOfNotNull(
            File(dir, "steamapps"),
            dir.takeIf { it.name.equals("steamapps", ignoreCase = true) },
            dir.parentFile?.takeIf { dir.name.equals("common", ignoreCase = true) },
        )
        val out = HashSet<String>()
        for (s in steamapps) {
            val manifests = s.listFiles { f -> f.isFile && f.name.startsWith("appmanifest_") && f.name.endsWith(".acf") }
                ?: continue
            for (m in manifests) {
                val text = runCatching { m.readText() }.getOrNull() ?: continue
                INSTALL_DIR.find(text)?.groupValues?.get(1)?.takeIf { it.isNotEmpty() }?.let { out += it.lowercase() }
            }
        }
        return out
    }

    /** The config folder of the account that used [steamRoot] last: userdata/<id>/config. */
    fun accountConfig(steamRoot: File): File? =
        File(steamRoot, "userdata").listFiles { f -> f.isDirectory && f.name.all(Char::isDigit) && f.name != "0" }
            ?.map { File(it, "config") }
            ?.filter { it.isDirectory }
            ?.maxByOrNull { File(it, "localconfig.vdf").lastModified() }

    /** The folder's programs ranked, best first. */
    fun rank(dir: File): GameExePicker.Ranking = GameExePicker.rank(dir)

    fun rankExes(folder: File): List<File> = rank(folder).exes

    /** Program candidates of [folder], best first; [gamesOnly] drops those that score as tools. */
    fun candidates(folder: File, gamesOnly: Boolean): List<File> {
        val r = rank(folder)
        return if (!gamesOnly) r.exes else r.exes.filterIndexed { i, _ -> r.scores[i] > -50 }
    }

    /**
     * A group folder: one holding several games, each in its own subfolder with programs of its
     * own and none at its top. Null when [dir] is a single game.
     */
    fun groupGames(dir: File): List<File>? {
        val files = dir.listFiles() ?: return null
        if (files.any { it.isFile && it.extension.equals("exe", ignoreCase = true) }) return null
        val games = files.filter {
            it.isDirectory && !it.name.startsWith(".") && !isSteamLibraryFolder(it.name) &&
                GameExePicker.programs(it).isNotEmpty()
        }.sortedBy { it.name.lowercase() }
        return games.takeIf { it.size > 1 }
    }
    /** The games folders bound into the guest. */
    fun roots(context: Context): List<Root> =
        SessionPrefs.gameFolderBinds(context).map { (host, guest) -> Root(File(host), guest) }

    /** [host] as the guest sees it: under a bound games folder or inside the guest's root; null
     *  when the guest cannot reach it. */
    fun guestPath(context: Context, host: File): String? = guestPath(context, host.absolutePath)

    fun guestPath(context: Context, host: String): String? {
        val path = File(host).absolutePath.trimEnd('/')
        val bound = roots(context).map { it to it.host.absolutePath.trimEnd('/') }
            .sortedWith(AddedGamesHostPathComparator())
        for ((root, base) in bound) {
            if (path == base) return root.guest
            if (path.startsWith("$base/")) return root.guest + path.removePrefix(base)
        }
        val rootfs = LinuxRuntime.rootDir(context).absolutePath.trimEnd('/')
        if (path == rootfs) return "/"
        if (path.startsWith("$rootfs/")) return path.removePrefix(rootfs)
        return null
    }

    /** The host file behind guest path [guest]: under a bound games folder, else in the guest's root. */
    fun hostPath(context: Context, guest: String): File {
        val path = guest.trimEnd('/').ifEmpty { "/" }
        val bound = roots(context).map { it to it.guest.trimEnd('/') }
            .sortedWith(AddedGamesHostPathComparator())
        for ((root, base) in bound) {
            if (path == base) return root.host
            if (path.startsWith("$base/")) return File(root.host, path.removePrefix("$base/"))
        }
        return File(LinuxRuntime.rootDir(context), path.removePrefix("/"))
    }

    /** The shortcut id of a game folder: stable across renames and exe changes. */
    private fun shortcutId(folder: File): Long =
        CRC32().apply { update(folder.path.toByteArray()) }.value or 0x80000000L

    private fun art(context: Context, folder: File, slot: AddedGameArt.Slot): File? =
        AddedGameArt.chosen(AddedGameEdits.artDir(context, folder.path), slot)

    /** The game of [folder] with its exe [chosen] (else the best ranked); null without one. */
    private fun build(context: Context, folder: File, chosen: AddedExes.Entry?): Game? {
        val ranking = rank(folder)
        val exe = chosen?.exe?.let(::File)?.takeIf { it.isFile }
            ?: SessionPrefs.addedGameExe(context, folder.path).takeIf { it.isNotEmpty() }?.let(::File)?.takeIf { it.isFile }
            ?: ranking.exes.firstOrNull()
            ?: return null
        val sidecar = StoreGameSidecar.read(folder)
        val name = SessionPrefs.addedGameName(context, folder.path).ifEmpty { sidecar?.title ?: folder.name }
        val guestExe = guestPath(context, exe) ?: return null
        val startIn = SessionPrefs.addedGameStartIn(context, folder.path).ifEmpty { null }
        val guestDir = startIn ?: exe.parentFile?.let { guestPath(context, it) } ?: ""
        val id = shortcutId(folder)
        return Game(
            folder = folder,
            name = name,
            exe = exe,
            guestExe = guestExe,
            guestDir = guestDir,
            appId = id,
            gameId = id shl 32 or 0x02000000L,
            exes = ranking.exes.ifEmpty { listOf(exe) },
            store = sidecar?.store?.id,
            storeId = sidecar?.id,
            launchOptions = SessionPrefs.addedGameLaunch(context, folder.path),
            exeUncertain = chosen?.manual != true && ranking.uncertain,
            workDir = startIn,
            art = art(context, folder, AddedGameArt.Slot.COVER),
            icon = art(context, folder, AddedGameArt.Slot.ICON),
        )
    }

    /** Every added game the user has not removed, by name. */
    fun scan(context: Context): List<Game> {
        val removed = SessionPrefs.removedAddedGames(context).toSet()
        return AddedExes.list(context)
            .filter { it.folder !in removed && File(it.folder).isDirectory }
            .mapNotNull { build(context, File(it.folder), it) }
            .sortedBy { it.name.lowercase() }
    }

    /** The listed games; null when they could not be read. */
    fun listed(context: Context): List<Game>? = runCatching { scan(context) }.getOrNull()

    /** The added game of [folder]; null when it is not listed. */
    fun find(context: Context, folder: String): Game? {
        if (folder in SessionPrefs.removedAddedGames(context)) return null
        val entry = AddedExes.find(context, folder) ?: return null
        return build(context, File(folder), entry)
    }

    /**
     * The added game whose folder holds [path] (the deepest such folder); [listedOnly] keeps
     * to listed games, else any folder with an exe of its own counts.
     */
    fun single(context: Context, path: String, listedOnly: Boolean): Game? {
        val p = File(path).absolutePath
        val entry = AddedExes.list(context)
            .filter { p == it.folder || p.startsWith(it.folder.trimEnd('/') + "/") }
            .maxByOrNull { it.folder.length }
        if (entry != null) return find(context, entry.folder)
        if (listedOnly) return null
        val dir = File(p).let { if (it.isDirectory) it else it.parentFile } ?: return null
        return build(context, dir, null)
    }

    fun setLaunchOptions(context: Context, folder: String, options: String) =
        SessionPrefs.setAddedGameLaunch(context, folder, options)

    /** Sets where [game] starts: [path] on the host, "" for the exe's own folder. False when the
     *  guest cannot reach [path]. */
    fun setStartIn(context: Context, folder: String, game: Game, path: String): Boolean {
        val trimmed = path.trim()
        if (trimmed.isEmpty() || trimmed == game.exe.parentFile?.path) {
            SessionPrefs.setAddedGameStartIn(context, folder, "")
            return true
        }
        val guest = if (trimmed.startsWith("/root/") || trimmed == "/root") trimmed else guestPath(context, trimmed)
        guest ?: return false
        SessionPrefs.setAddedGameStartIn(context, folder, guest)
        return true
    }

    /** Makes [exe] the program of [folder]'s game, as the user's own pick. */
    fun setExe(context: Context, folder: String, exe: File) {
        AddedExes.put(context, AddedExes.Entry(folder, exe.path, true))
        SessionPrefs.setAddedGameExe(context, folder, exe.path)
    }

    /** Binds [dir] as a games folder unless a bound one holds it already. */
    private fun bind(context: Context, dir: File): Boolean {
        if (guestPath(context, dir) != null) return false
        val binds = SessionPrefs.gameFolderBinds(context)
        val taken = binds.map { it.second.lowercase() }.toSet()
        val stem = dir.name.ifEmpty { "games" }
        var guest = "/root/Games/$stem"
        var n = 2
        while (guest.lowercase() in taken) guest = "/root/Games/$stem-${n++}"
        SessionPrefs.setGameFolderBinds(context, binds + (dir.absolutePath to guest))
        return true
    }

    /**
     * Adds the games in [dir]: [dir] itself when it holds programs at its top, else each
     * subfolder with programs (hidden ones only with [showHidden]). Binds [dir] into the guest
     * when no games folder holds it. [onPath] hears each folder as it is checked and [onGame]
     * each game added.
     */
    fun addFolder(
        context: Context,
        dir: File,
        onGame: (Game) -> Unit,
        onPath: (String) -> Unit,
        showHidden: Boolean,
    ): AddResult {
        val topPrograms = dir.listFiles()?.any { it.isFile && it.extension.equals("exe", ignoreCase = true) } == true
        val folders = if (topPrograms) listOf(dir) else dir.listFiles { f ->
            f.isDirectory && (showHidden || !f.name.startsWith(".")) && !isSteamLibraryFolder(f.name)
        }?.sortedWith(AddedGamesScanAllComparator()).orEmpty()
        bind(context, if (topPrograms) (dir.parentFile ?: dir) else dir)
        val listed = AddedExes.list(context).map { it.folder }.toSet()
        val removed = SessionPrefs.removedAddedGames(context).toSet()
        val added = ArrayList<Game>()
        var already = 0
        for (folder in folders) {
            onPath(folder.path)
            if (folder.path in listed && folder.path !in removed) { already++; continue }
            val exe = rank(folder).exes.firstOrNull() ?: continue
            AddedExes.put(context, AddedExes.Entry(folder.path, exe.path, false))
            if (folder.path in removed) SessionPrefs.setAddedGameRemoved(context, folder.path, false)
            val game = build(context, folder, AddedExes.find(context, folder.path)) ?: continue
            added += game
            onGame(game)
        }
        return AddResult(added, already)
    }

    /**
     * Adds the game the user picked by its program [exe]: its folder becomes the game's folder
     * (bound into the guest when no games folder holds it), [exe] its program. Null when the
     * guest cannot reach it. A store game gives its own [folder], which holds its record.
     */
    fun addExe(context: Context, exe: File, folder: File? = exe.parentFile): Game? {
        folder ?: return null
        bind(context, folder.parentFile ?: folder)
        AddedExes.put(context, AddedExes.Entry(folder.path, exe.path, true))
        SessionPrefs.setAddedGameRemoved(context, folder.path, false)
        return find(context, folder.path)
    }

    /** Takes [folder]'s game off the library; its folder and files stay. */
    fun remove(context: Context, folder: String) {
        SessionPrefs.setAddedGameRemoved(context, folder, true)
    }
}
