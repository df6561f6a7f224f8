/*
 * Builds a StorageReport by walking the launcher's Steam libraries for the arm64 client, and for
 * the x86_64 client when it is present, then sorting what it finds into rows. Rows cover tools,
 * installed games, leftover and kept prefixes, shader caches, logs, Flatpak apps, components and
 * store games; the budget buckets come from whole-folder totals. One Walker is shared by every
 * step of scan. It caches the total of each path it measured and remembers hard-linked inodes, so
 * order matters: the row passes run first and claim hard links, and the later totals reuse their
 * cached figures. Each phase's duration is logged once at the end.
 */
package com.taldevik.launcher.storage

import android.content.Context
import android.os.StatFs
import android.os.SystemClock
import android.system.Os
import android.system.OsConstants
import android.util.Log
import com.taldevik.launcher.frontend.AddedGames
import com.taldevik.launcher.frontend.Library
import com.taldevik.launcher.frontend.SteamAppInfo
import com.taldevik.launcher.runtime.FlatpakManager
import com.taldevik.launcher.runtime.LinuxRuntime
import com.taldevik.launcher.session.ComponentsManager
import com.taldevik.launcher.session.SecondaryLibrary
import com.taldevik.launcher.session.SessionPaths
import com.taldevik.launcher.session.SessionPrefs
import com.taldevik.launcher.stores.InstalledStoreGame
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreGameSidecar
import com.taldevik.launcher.stores.StoreInstallRoot
import com.taldevik.launcher.stores.battlenet.BattleNetBackend
import com.taldevik.launcher.stores.epic.EpicClient
import java.io.File

/**
 * Measures what the launcher keeps on disk and sorts it into a [StorageReport].
 * Sizes are allocated blocks; hard-linked files are counted once by tracking
 * `st_ino, st_dev` while walking.
 */
object StorageScan {
    /**
     * Always the arm64 client's root; scan looks up the x86_64 client's root separately.
     */
    fun steamRoot(context: Context): File = SessionPrefs.steamRoot(context, "arm64")

    /**
     * Measures a file or folder the way every [StorageReport] figure does: allocated
     * blocks on disk, with hard-linked files counted once.
     */
    fun measure(file: File): Long = Walker().measure(file)

    /**
     * Any read wrapped in runCatching falls back to empty or null, so one unreadable file never
     * aborts the scan. Instead it narrows what can be judged, such as tool use or leftovers.
     */
    fun scan(context: Context): StorageReport {
        val phases = ArrayList<String>()
        var mark = SystemClock.elapsedRealtime()
        // Records the milliseconds since the previous mark under the given label and moves the
        // mark, e.g. marks at 1000 and 1250 log "setup 250".
        fun phase(now: String) {
            val t = SystemClock.elapsedRealtime()
            phases.add("$now ${t - mark}")
            mark = t
        }
        val walker = Walker()
        // A missing path costs 0 and leaves no entry in the walker's cache.
        fun measureIfExists(file: File) = if (file.exists()) walker.measure(file) else 0L
        // Sums one named child across several steamapps folders, e.g. "common" under each client's
        // root.
        fun inSteamApps(dirs: List<File>, name: String) = dirs.sumOf { measureIfExists(File(it, name)) }

        val filesDir = context.filesDir
        val runtime = LinuxRuntime.rootDir(context)
        val steamRoot = steamRoot(context)
        // The x86_64 client's root, only when that client is installed.
        val client = SessionPrefs.steamRoot(context, "x86_64")
            .takeIf { SteamStorage.x64ClientPresent(it) }
        // arm64 is always scanned. x86_64 is added only when its client root passed the presence
        // check, so every per-client loop below sees one or two entries.
        val arches = listOfNotNull("arm64", client?.let { "x86_64" })
        phase("setup")

        // Library entries per client, keyed by app id, for names and art.
        val installedNames = arches.associate {
            val x64 = it == "x86_64"
            x64 to
                runCatching { Library.steamGames(context, arch = it) }.getOrDefault(emptyList())
                    .associateBy { game -> game.appId }
        }
        phase("steam games")

        // A Steam library as seen by one client. [data] is where the library's game
        // data lives: the library itself when internal, a private folder otherwise.
        class Lib(val root: File, val label: String, val internal: Boolean, val data: File, val listing: SteamStorage.Listing?, val x64: Boolean) {
            // Null when the library's manifests could not be listed; callers treat that as no
            // manifests.
            val manifests get() = listing?.manifests
        }

        val libs = arches.flatMap { arch ->
            val x64 = arch == "x86_64"
            // Canonical paths are compared so that a library reached through a symlink or another
            // spelling still matches the client's own root.
            val internalRoot = SessionPrefs.steamRoot(context, arch).scanCanonical()
            Library.steamLibraries(context, arch).map { (root, label) ->
                val internal = root.scanCanonical() == internalRoot
                val data = if (internal) root else SecondaryLibrary.privateRoot(filesDir, root)
                // An unreadable x86_64 library still counts as completely listed when it
                // plainly holds nothing: an internal one without steamapps, or a missing
                // external one whose parent folder is there.
                val manifests = SteamStorage.manifests(root)
                    ?: SteamStorage.Listing(emptyList(), emptySet(), complete = true).takeIf {
                        // For arm64, a null listing stays null, which makes the whole scan
                        // incomplete below.
                        x64 && if (internal) !File(root, "steamapps").exists()
                        else !root.exists() && root.parentFile?.isDirectory == true
                    }
                Lib(root, label, internal, data, manifests, x64)
            }
        }
        // A single unreadable or partial listing makes this false. That skips all Steam leftover
        // detection and is reported as toolsComplete.
        val complete = libs.all { it.listing?.complete == true }

        // App ids known per client across all of its libraries, so a prefix in one library is not
        // a leftover when another library of the same client lists the app.
        val idsByArch = libs.groupBy { it.x64 }.mapValues { (_, group) ->
            group.flatMap { it.listing?.ids ?: emptySet() }.toSet()
        }
        phase("libraries")

        // Installed non-tool app ids of one client, as strings, handed to ToolUse with that
        // client's mappings.
        fun installedGames(x64: Boolean): Set<String> = libs.filter { it.x64 == x64 }
            .flatMap { it.manifests.orEmpty() }
            .filter { !SteamStorage.isTool(it) && it.installed }
            .map { it.appId.toString() }
            .toSet()

        // Which compatibility tool each installed game is mapped to, per client.
        val armUse = runCatching { SteamStorage.compatMappings(File(steamRoot, "config/config.vdf").readText()) }
            .getOrNull()?.let { SteamStorage.ToolUse(it, installedGames(false)) }
        // A missing or unreadable arm64 config leaves armUse null. For x86_64, an absent client or
        // config counts as known with no mappings, while a config that exists but fails to read
        // gives null.
        val x64Config = client?.let { File(it, "config/config.vdf") }
        val x64Use = if (x64Config != null && x64Config.exists()) {
            runCatching {
                SteamStorage.ToolUse(
                    SteamStorage.compatMappings(x64Config.readText()),
                    installedGames(true),
                    true,
                )
            }.getOrNull()
        } else {
            SteamStorage.ToolUse(emptyMap(), emptySet(), true)
        }
        // Custom tools can only be judged unused when both mappings were read.
        val mappingsKnown = armUse != null && x64Use != null
        val toolUses = listOfNotNull(armUse, x64Use)
        // Adds the counts from each readable mapping, e.g. 2 arm64 games plus 1 x86_64 game on the
        // same tool name gives 3.
        fun gamesOn(name: String) = toolUses.sumOf { it.games(name) }

        // Every subfolder of steam-libraries, used only as extra places to find shader caches
        // here.
        val extraLibraries = File(filesDir, "steam-libraries").listFiles().orEmpty()
            .filter { it.isDirectory }
        val toolUsages = LinkedHashMap<String, ToolUsage>()
        val gameUsages = ArrayList<GameUsage>()
        // Shader caches already counted for another game.
        val countedShaders = HashSet<String>()
        for (lib in libs) {
            for (manifest in lib.manifests.orEmpty()) {
                val installDir = manifest.installDir
                if (SteamStorage.isTool(manifest)) {
                    // A tool in an external library may have files both in the library and in its
                    // private data folder. Both are measured and kept as the tool's dirs, which
                    // the totals later price from the cache.
                    val dirs = listOfNotNull(
                        installDir?.let { File(lib.root, "steamapps/common/$it") },
                        installDir?.let { File(lib.data, "steamapps/common/$it") }?.takeIf { !lib.internal },
                    ).filter { it.exists() }
                    val bytes = dirs.sumOf { walker.measure(it) }
                    val kind = SteamStorage.kind(manifest)
                    // Every tool seen by the x86_64 client is required. arm64 tools are judged by
                    // kind, and for some kinds the app id picks a more specific reason.
                    val (state, reason) = if (lib.x64) {
                        ToolState.REQUIRED to ToolReason.X64_CLIENT
                    } else when (kind) {
                        SteamStorage.Kind.OLD_RUNTIME -> ToolState.UNUSED to ToolReason.OLD_RUNTIME
                        SteamStorage.Kind.X86_PROTON -> ToolState.UNUSED to ToolReason.X86_PROTON
                        SteamStorage.Kind.ARM_PROTON -> ToolState.IN_USE to
                            (if (manifest.appId == 4427310) ToolReason.DEFAULT_PROTON else ToolReason.PROTON)
                        // Listed app ids get their own reason; any other required tool falls back
                        // to STEAM_TOOL.
                        SteamStorage.Kind.REQUIRED -> ToolState.REQUIRED to when (manifest.appId) {
                            228980 -> ToolReason.REDISTRIBUTABLES
                            1161040, 1826330 -> ToolReason.ANTICHEAT_RUNTIME
                            1628350 -> ToolReason.FEX_RUNTIME
                            3127680 -> ToolReason.FEX
                            4185400 -> ToolReason.ARM_RUNTIME
                            else -> ToolReason.STEAM_TOOL
                        }
                    }
                    // Games on the launcher's own Proton builds are mapped by tool name.
                    val games = if (lib.x64) 0 else when (manifest.appId) {
                        // Other tool ids, and all x86_64 tools, report no games.
                        4427310 -> gamesOn("taldevik-proton-arm64")
                        4628740 -> gamesOn("taldevik-proton-11-arm64")
                        else -> 0
                    }
                    // The "x64:" prefix keeps the same app's tool in each client as separate
                    // entries.
                    val key = if (lib.x64) "x64:app:${manifest.appId}" else "app:${manifest.appId}"
                    // The same tool in several libraries adds up into one entry.
                    val previous = toolUsages[key]
                    // Bytes, manifest files and dirs accumulate across libraries. Name, state,
                    // reason and games are taken from the last manifest seen.
                    toolUsages[key] = ToolUsage(
                        key,
                        manifest.name.ifEmpty { installDir ?: manifest.appId.toString() },
                        bytes + (previous?.bytes ?: 0L),
                        state, reason, games, false,
                        previous?.manifests.orEmpty() + manifest.file,
                        previous?.dirs.orEmpty() + dirs,
                    )
                } else if (manifest.installed) {
                    // Game files are measured only in the library itself, never in the private
                    // data folder.
                    val installBytes = installDir?.let { File(lib.root, "steamapps/common/$it") }
                        ?.takeIf { it.isDirectory }?.let { walker.measure(it) } ?: 0L
                    // Prefixes are looked for in the private data folder first. When that has no
                    // compatdata folder, the library's own is used.
                    val compatData = File(lib.data, "steamapps/compatdata").takeIf { it.isDirectory }
                        ?: File(lib.root, "steamapps/compatdata")
                    // A game without a prefix folder gets a null prefix and zero prefix bytes.
                    val prefix = File(compatData, manifest.appId.toString()).takeIf { it.isDirectory }
                    val prefixBytes = prefix?.let { walker.measure(it) } ?: 0L
                    // A game's shader cache may sit in any library of the same client.
                    val shaders = (listOf(lib) + libs.filter { it !== lib && it.x64 == lib.x64 })
                        .map { it.data }
                        .plus(extraLibraries)
                        .map { File(it, "steamapps/shadercache/${manifest.appId}") }
                        .filter { it.isDirectory }
                        .distinctBy { it.scanCanonical() }
                    // countedShaders makes each cache add bytes once. A second manifest with the
                    // same app id still lists the folder but adds nothing for it.
                    val shaderBytes = shaders.filter { countedShaders.add(it.scanCanonical()) }
                        .sumOf { walker.measure(it) }
                    val workshopBytes = File(lib.root, "steamapps/workshop/content/${manifest.appId}")
                        .takeIf { it.isDirectory }?.let { walker.measure(it) } ?: 0L
                    // Falls back to the manifest's name, with no art, when the client's library
                    // has no entry for the app.
                    val game = installedNames[lib.x64]?.get(manifest.appId)
                    gameUsages.add(GameUsage(manifest.appId, game?.name ?: manifest.name, game?.art, lib.label,
                        lib.internal, manifest.lastPlayed, installBytes, prefixBytes, shaderBytes, workshopBytes,
                        shaders, lib.x64, prefix))
                }
            }
        }
        phase("manifests and games")

        // Folders are visited in name order, so custom tools appear alphabetically. A missing
        // compatibilitytools.d skips the whole block.
        File(steamRoot, "compatibilitytools.d").listFiles()?.sortedBy { it.name }?.forEach { dir ->
            if (!dir.isDirectory) return@forEach
            // Measured before the filter, so excluded folders also enter the walker's cache and
            // claim their hard-linked files before the totals.
            val bytes = walker.measure(dir)
            val name = dir.name
            // Hidden folders, the launcher's bundled tools and folders without a
            // toolmanifest are not listed as custom tools.
            if (name.startsWith(".") || name.startsWith("taldevik-") || name.startsWith("bannerlator-") ||
                !File(dir, "toolmanifest.vdf").isFile) {
                return@forEach
            }
            // The name from compatibilitytool.vdf is matched against the mappings; an unreadable
            // file falls back to the folder name.
            val toolName = runCatching { SteamStorage.compatToolName(File(dir, "compatibilitytool.vdf").readText()) }
                .getOrNull() ?: dir.name
            val games = gamesOn(toolName)
            val isDefault = toolUses.any { it.isDefault(toolName) }
            // Without both mappings, a custom tool is REQUIRED with CUSTOM_UNKNOWN. Otherwise it
            // is IN_USE when any game maps to it or a client has it as default, e.g. 0 games and
            // no default gives UNUSED.
            toolUsages["dir:${dir.name}"] = ToolUsage(
                "dir:${dir.name}", dir.name, bytes,
                if (!mappingsKnown) ToolState.REQUIRED else if (games > 0 || isDefault) ToolState.IN_USE else ToolState.UNUSED,
                if (!mappingsKnown) ToolReason.CUSTOM_UNKNOWN else ToolReason.CUSTOM,
                games, isDefault, emptyList(), listOf(dir),
            )
        }
        phase("compat tools")

        // Prefixes and shader caches of Steam games that are no longer installed,
        // only reported once every library's manifests were read.
        val trees = ArrayList<Leftover>()
        for (lib in libs) {
            // complete is the same for every lib, so this break ends the loop on its first pass.
            if (!complete) break
            val known = idsByArch[lib.x64].orEmpty()
            // Keeps only folders whose names leftoverId accepts and whose id no library of this
            // client lists, keyed by that id; the shader map below follows the same rule.
            val compat = File(lib.data, "steamapps/compatdata").listFiles().orEmpty()
                .mapNotNull { tree -> SteamStorage.leftoverId(tree.name)?.takeIf { it !in known && tree.isDirectory }?.let { it to tree } }
                .toMap()
            val shaderDirs = File(lib.data, "steamapps/shadercache").listFiles().orEmpty()
                .mapNotNull { tree -> SteamStorage.leftoverId(tree.name)?.takeIf { it !in known && tree.isDirectory }?.let { it to tree } }
                .toMap()
            // The ids of both maps, sorted, so an app with only a prefix or only a shader cache
            // still gets exactly one row.
            for (id in (compat.keys + shaderDirs.keys).sorted()) {
                val prefix = compat[id]
                val shader = shaderDirs[id]
                val prefixBytes = prefix?.let { walker.measure(it) } ?: 0L
                val bytes = prefixBytes + (shader?.let { walker.measure(it) } ?: 0L)
                // A row with no prefix, or with a stub prefix, is flagged as stub and is not
                // looked up by name.
                val stub = prefix == null || SteamStorage.isStubPrefix(prefix)
                // Only a real prefix is worth naming from the client's app info.
                val name = if (stub) null else runCatching {
                    // Libraries of the x86_64 client read that client's appinfo, and all others
                    // read the arm64 root's. A failed or empty lookup leaves the name null.
                    SteamAppInfo.info(context, id,
                        File(if (lib.x64 && client != null) client else steamRoot, "appcache/appinfo.vdf"))?.name
                }.getOrNull()?.ifEmpty { null }
                // false marks a Steam app rather than a shortcut. bytes covers prefix plus shader,
                // while the last field is the prefix alone.
                trees.add(Leftover(id.toLong(), prefix, shader, bytes, stub, false, name, prefixBytes))
            }
        }
        phase("leftovers")

        // Logs: every session but the current one, plus the tool logs.
        val logs = SessionPaths.sessionFolders(context).filter { it != SessionPaths.current() } +
            listOf(File(LinuxRuntime.logDir(context), "tools")).filter { it.exists() }
        // Tool logs are included only when their folder exists; session folders are measured as
        // listed.
        val logBytes = logs.sumOf { walker.measure(it) }
        phase("logs")

        // Desktop apps: one row per installed Flatpak; shared runtimes are one amount.
        val flatpak = File(runtime, "root/.local/share/flatpak")
        // A failed Flatpak query leaves only folder names. An app without a known name is shown by
        // the last dotted part of its folder, e.g. org.example.App shows as App.
        val installedApps = runCatching { FlatpakManager.installedApps(context) }
            .getOrDefault(emptyList()).associate { it.id to it.name }
        val appRows = File(flatpak, "app").listFiles().orEmpty().filter { it.isDirectory }
            .map { row ->
                FlatpakUsage(row.name,
                    installedApps[row.name] ?: row.name.substringAfterLast('.'),
                    walker.measure(row))
            }.sortedByDescending { it.bytes }
        // Shared runtimes are measured as one amount rather than split among apps.
        val flatpakRuntimeBytes = File(flatpak, "runtime").takeIf { it.isDirectory }?.let { walker.measure(it) } ?: 0L
        phase("flatpak")

        val componentsDir = File(filesDir, "components")
        // A failure is logged and yields an empty list. Stored packages carry their in-use flag,
        // and kept originals carry their Proton id and name.
        val componentUsages = runCatching { ComponentsManager.stored(context) }
            .onFailure { Log.w("StorageScan", "components", it) }.getOrNull()
            ?.let { s ->
                s.packages.map { p -> ComponentUsage(p.pkg.comp, p.pkg.version, p.pkg.size, p.inUse, p.pkg.file) } +
                s.originals.map { o -> ComponentUsage(o.comp, o.protonVersion, o.size, o.kept,
                    protonId = o.protonId, protonName = o.protonName) }
            }.orEmpty()
        phase("components")

        // Names of added games and shortcuts by app id.
        val added = AddedGames.listed(context)
        // One entry per client root; a null entry makes shortcutsKnown false.
        val shortcuts = listOfNotNull(steamRoot, client).map { SteamStorage.shortcuts(it) }
        // Unclaimed shortcut prefixes and caches are reported as leftovers only when the added
        // games and every client's shortcuts were all read.
        val shortcutsKnown = added != null && shortcuts.all { it != null }
        // Added games are written after shortcuts, so their names win when both use the same id.
        val gameName = HashMap<Long, String>().apply {
            shortcuts.filterNotNull().forEach { entries ->
                entries.forEach { (id, e) -> this[id] = e.name }
            }
            added?.forEach {
                this[it.appId] = it.name
            }
        }
        // A recorded folder that still exists names a game whose record is gone.
        val addedGameFolders = SessionPrefs.addedGameFolders(context)
        val removedAdded = SessionPrefs.removedAddedGames(context).toSet()
        // Only ids with no name yet are filled, and a folder recorded for a removed added game
        // never names one.
        addedGameFolders.forEach { (id, folder) ->
            if (id !in gameName && folder !in removedAdded && File(folder).exists()) {
                gameName[id] = File(folder).name
            }
        }
        // Store launchers added as shortcuts.
        val launcherOwner = mapOf(
            2596113170L to Store.BATTLENET.label,
            2929927072L to Store.UBISOFT.label,
            EpicClient.shortcutAppId to "Epic Games Launcher",
        )
        // Prefixes that other games run in through their launch options, with those games' names.
        val sharedWith = HashMap<Long, MutableSet<String>>()
        // Records that the named game runs in another id's prefix, as read from its launch
        // options. A game pointing at its own id is ignored, and LinkedHashSet keeps first-seen
        // order without duplicates.
        fun credit(owner: Long, name: String, options: String) {
            val shared = SteamStorage.sharedPrefixId(options) ?: return
            if (shared != owner) sharedWith.getOrPut(shared) { LinkedHashSet() }.add(name)
        }
        added?.forEach { credit(it.appId, it.name, it.launchOptions) }
        shortcuts.filterNotNull().forEach { entries ->
            entries.forEach { (id, e) -> e.launchOptions.forEach { credit(id, e.name, it) } }
        }
        phase("added games and shortcuts")

        // Prefixes that are not Steam games: the shared one, launchers, added games,
        // and shortcuts that no longer exist.
        val kept = ArrayList<KeptPrefix>()
        // Unlike the Steam leftover pass, this runs even when the listing is incomplete.
        for (base in libs) {
            // Only folders that leftoverId rejects are handled here, so Steam app prefixes from
            // the earlier pass are not seen again.
            val compatTrees = File(base.data, "steamapps/compatdata").listFiles().orEmpty()
                .filter { it.isDirectory && SteamStorage.leftoverId(it.name) == null }
            val shaderTrees = File(base.data, "steamapps/shadercache").listFiles().orEmpty()
                .mapNotNull { tree -> SteamStorage.shortcutId(tree.name)?.takeIf { tree.isDirectory }?.let { it to tree } }
                .toMap()
            for (compat in compatTrees) {
                val prefix = walker.measure(compat)
                val id = SteamStorage.shortcutId(compat.name)
                val shader = id?.let { shaderTrees[it] }
                val shaderBytes = shader?.let { walker.measure(it) } ?: 0L
                // Cases are tried in order: folder "0" is the shared prefix, then launchers and
                // prefixes that other games share, then named added games or shortcuts. Next come
                // unclaimed shortcut ids, which become leftovers only when shortcutsKnown;
                // anything else, including names shortcutId rejects, is kept as UNKNOWN.
                when {
                    compat.name == "0" ->
                        kept.add(KeptPrefix(compat, PrefixOwner.SHARED, null, prefix, base.label, base.x64))
                    id != null && (id in launcherOwner || id in sharedWith) ->
                        kept.add(KeptPrefix(compat, PrefixOwner.LAUNCHER, launcherOwner[id] ?: gameName[id]?.ifEmpty { null },
                            prefix, base.label, base.x64, sharedWith[id].orEmpty().toList(), shader, shaderBytes))
                    id != null && id in gameName ->
                        kept.add(KeptPrefix(compat, PrefixOwner.GAME, gameName[id]?.ifEmpty { null }, prefix, base.label,
                            base.x64, shaders = shader, shaderBytes = shaderBytes))
                    // With every shortcut known, a prefix nothing claims is left over.
                    id != null && shortcutsKnown ->
                        trees.add(Leftover(id, compat, shader, prefix + shaderBytes, SteamStorage.isStubPrefix(compat),
                            true, addedGameFolders[id]?.let { File(it).name } ?: SteamStorage.gameFolderHint(compat), prefix))
                    else ->
                        kept.add(KeptPrefix(compat, PrefixOwner.UNKNOWN, id?.toString() ?: compat.name, prefix,
                            base.label, base.x64))
                }
            }
            // Shortcut shader caches whose prefix and owner are both gone.
            if (shortcutsKnown) {
                val prefixIds = compatTrees.mapNotNullTo(HashSet()) { SteamStorage.shortcutId(it.name) }
                for ((id, shader) in shaderTrees) {
                    // A cache is leftover only when no prefix in this library has its id and no
                    // name, launcher or sharing game claims it.
                    if (id in prefixIds || id in gameName || id in launcherOwner || id in sharedWith) continue
                    val size = walker.measure(shader)
                    val hint = addedGameFolders[id]?.let { File(it).name }
                    // Flagged as stub since there is no prefix, and true marks a shortcut id.
                    trees.add(Leftover(id, null, shader, size, true, true, hint))
                }
            }
        }
        phase("kept prefixes")

        // Store games from the install root count when installed or mid-update. Battle.net games
        // are appended, or nothing is when that query fails.
        val storeGames = StoreInstallRoot.gameFolders(context).mapNotNull { folder ->
            StoreGameSidecar.read(folder)?.takeIf { it.isInstalled || it.state == "updating" }
                ?.let { InstalledStoreGame(it, folder) }
        } + runCatching { BattleNetBackend.installedGames(context) }.getOrDefault(emptyList())
        val storeGames2 = storeGames.map { game ->
            // Only games inside the app's private storage are walked.
            val internal = game.folder.path.startsWith("${filesDir.path}/")
            // -1 marks a game outside private storage whose size is not walked, so such rows sort
            // last.
            StoreGameUsage(game, if (internal) walker.measure(game.folder) else -1L, internal)
        }.sortedByDescending { it.bytes }
        phase("store games")

        val roots = listOfNotNull(steamRoot, client)
        val steamApps = roots.map { File(it, "steamapps") }
        // The same folders as extraLibraries, read again for the totals.
        val installed = File(filesDir, "steam-libraries").listFiles().orEmpty().filter { it.isDirectory }
        // Tool folders inside steamapps or the extra libraries are budgeted as tools,
        // priced from the walk that already measured them.
        val reported = toolUsages.values.flatMap { it.dirs }.distinctBy { it.path }
        // Appending "/" keeps a sibling that only shares the prefix, e.g. steamapps2, from
        // matching.
        val toolsInStore = reported.filter { tool -> steamApps.any { tool.path.startsWith("${it.path}/") } }
        // Priced from walker.known, which holds these dirs because the tool pass measured each
        // one. A dir without an entry there counts 0.
        val toolsInStoreBytes = toolsInStore.sumOf { walker.known[it.path] ?: 0L }
        val toolsInLibs = reported.filter { tool -> installed.any { tool.path.startsWith("${it.path}/") } }
        val toolsInLibsBytes = toolsInLibs.sumOf { walker.known[it.path] ?: 0L }
        val tools = roots.sumOf { measureIfExists(File(it, "compatibilitytools.d")) }
        // common, downloading and temp make up the games figure, tool folders inside common
        // included until the budget subtracts them.
        val games = inSteamApps(steamApps, "common") +
            inSteamApps(steamApps, "downloading") + inSteamApps(steamApps, "temp")
        val prefixesInLibs = installed.sumOf { measureIfExists(File(it, "steamapps/compatdata")) }
        val shadersInLibs = installed.sumOf { measureIfExists(File(it, "steamapps/shadercache")) }
        val prefixes = inSteamApps(steamApps, "compatdata") + prefixesInLibs
        val shaders = inSteamApps(steamApps, "shadercache") + shadersInLibs
        val workshop = inSteamApps(steamApps, "workshop")
        val stores = measureIfExists(File(runtime, "root/Games"))
        val desktop = measureIfExists(File(runtime, "root/.local/share/flatpak"))
        val runtimeBytes = measureIfExists(runtime)
        // Finds caches relative to the current time and drops empty groups; paths measured earlier
        // come from the cache.
        val caches = SystemCaches.find(runtime, roots, System.currentTimeMillis())
            .map { (claim, paths) ->
                SystemCacheUsage(claim, paths, paths.sumOf { p -> walker.measure(p) })
            }
            .filter { it.bytes > 0L }
        val checkouts = SystemCaches.checkouts(runtime)
            .map { CheckoutUsage(it, walker.measure(it)) }
            .sortedByDescending { it.bytes }
        // Extra library folders are subtracted whole from the app's data, then added back minus
        // their tool, prefix and shader parts, so only the remainder counts as the app's own.
        val libraryTrees = installed.sumOf { measureIfExists(it) }
        // The Linux runtime minus everything that has its own bucket.
        val system = runtimeBytes - games - inSteamApps(steamApps, "compatdata") -
            inSteamApps(steamApps, "shadercache") - workshop - tools - stores - desktop
        // Worked system example: runtime 50, minus games 20, steamapps prefixes 8, shaders 2,
        // workshop 1, tools 3, stores 5 and desktop 4, gives 7. Only prefixes and shaders under
        // the client roots are subtracted, not those in the extra libraries.
        val components = measureIfExists(componentsDir)
        // The app's own data: private and cache dirs minus the runtime, the extra
        // libraries and the components, with the libraries' untracked remainder.
        val taldevik = measureIfExists(filesDir) + measureIfExists(context.cacheDir) -
            runtimeBytes - libraryTrees - components + (libraryTrees - toolsInLibsBytes - prefixesInLibs - shadersInLibs)
        // Worked app-data example: files 100 plus cache 5, minus runtime 60, library trees 20 and
        // components 10, plus (20 − 4 tools − 6 prefixes − 3 shaders) gives 15 + 7 = 22.
        phase("totals")
        Log.i("StorageScan", "scan ms: ${phases.joinToString(", ")}")

        // Total and available space come from the filesystem holding filesDir.
        val stats = StatFs(filesDir.path)
        // GAMES drops tool bytes found in steamapps, which TOOLS counts instead. GAMES, SYSTEM and
        // TALDEVIK are differences of separately measured figures and are clamped at zero.
        return StorageReport(
            scannedAt = System.currentTimeMillis(),
            totalBytes = stats.totalBytes,
            freeBytes = stats.availableBytes,
            budget = mapOf(
                Bucket.GAMES to (games - toolsInStoreBytes).coerceAtLeast(0L),
                Bucket.GAME_DATA to prefixes + shaders + workshop,
                Bucket.TOOLS to toolsInStoreBytes + toolsInLibsBytes + tools,
                Bucket.COMPONENTS to components,
                Bucket.STORES to stores,
                Bucket.DESKTOP to desktop,
                Bucket.SYSTEM to system.coerceAtLeast(0L),
                Bucket.TALDEVIK to taldevik.coerceAtLeast(0L),
            ),
            prefixBytes = prefixes, shaderBytes = shaders, workshopBytes = workshop, desktopBytes = desktop,
            games = gameUsages.sortedByDescending { it.total }, tools = toolUsages.values.toList(),
            trees = trees, logs = logs, logBytes = logBytes,
            components = componentUsages, apps = appRows, runtimeBytes = flatpakRuntimeBytes,
            kept = kept,
            toolsComplete = complete,
            storeGames = storeGames2,
            caches = caches,
            checkouts = checkouts,
        )
    }

    /** The canonical path, or the plain path when it cannot be resolved. */
    private fun File.scanCanonical(): String = runCatching { canonicalPath }.getOrDefault(path)

    /**
     * State for one walk sequence: seen lasts across every measure call, and known maps each path
     * given to measure to its total.
     */
    private class Walker {
        private val seen = HashSet<Long>()
        val known = HashMap<String, Long>()

        // A directory's size is its own blocks plus each child's, recursively. lstat reports a
        // symlink itself rather than its target, and a path already in known returns its stored
        // total at once, subtree included.
        fun size(file: File): Long {
            known[file.path]?.let { return it }
            val stat = try {
                Os.lstat(file.path)
            } catch (e: Exception) {
                // An entry that cannot be stat'ed, e.g. one removed mid-walk, counts 0.
                return 0
            }
            // A file with several hard links is counted at its first path only.
            if (stat.st_nlink > 1 && !OsConstants.S_ISDIR(stat.st_mode)) {
                // The device is shifted into the upper bits and xored with the inode, so the same
                // inode number on two devices normally gives different keys.
                val key = (stat.st_dev shl 40) xor stat.st_ino
                if (!seen.add(key)) return 0
            }
            // st_blocks is in 512-byte units whatever the filesystem block size, e.g. 8 blocks
            // give 4096 bytes, so sparse files count only their allocated space.
            var total = stat.st_blocks * 512
            if (OsConstants.S_ISDIR(stat.st_mode)) {
                // A directory that cannot be listed counts only its own blocks.
                file.list()?.forEach { total += size(File(file, it)) }
            }
            return total
        }

        // Only paths passed here are cached, not the nested paths that size visits.
        fun measure(file: File) = size(file).also { known[file.path] = it }
    }
}
