package com.taldevik.launcher.frontend

import android.content.Context
import android.util.Log
import com.taldevik.launcher.session.SessionPrefs
import com.taldevik.launcher.stores.StoreGameSidecar
import com.taldevik.launcher.stores.StoreInstallRoot
import java.io.File
import java.util.zip.CRC32

/**
 * One-shot migration of the legacy added games folders: each folder's root stays bound, and the
 * games inside it become per-game added exes.
 */
object GamesFolderMigration {
    private const val TAG = "GamesFolderMigration"

    /**
     * Concurrent calls run one at a time. Once a run clears the added dirs, later runs return at
     * the empty check.
     */
    @Synchronized
    fun run(context: Context) {
        val added = SessionPrefs.addedGamesDirs(context)
        if (added.isEmpty()) return
        val oldGuests = SessionPrefs.gameFolderBinds(context).map { it.first }
        // Suffixes are computed over old binds and added dirs together. Only the added dirs are
        // kept afterwards.
        val roots = legacyRoots(oldGuests + added).filter { it.host.path in added }
        SessionPrefs.setGameFolderBinds(
            context,
            SessionPrefs.gameFolderBinds(context) + roots.map { it.host.path to it.guest },
        )
        val suppressed = SessionPrefs.removedAddedGames(context).toSet()
        val enabledExes = AddedExes.list(context).map { it.folder }.toMutableSet()
        val storeRoots = StoreInstallRoot.roots(context).map { it.absolutePath }
        for (root in roots) {
            val installDirs = AddedGames.steamInstallDirs(root.host)
            // An unreadable or missing root yields no children. Sorting keeps migration order
            // stable.
            val children = root.host.listFiles { f -> f.isDirectory }
                ?.sortedBy { it.name.lowercase() }
                .orEmpty()
            var migrated = 0
            for (child in children) {
                if (AddedGames.isSteamLibraryFolder(child.name)) continue
                if (child.name.lowercase() in installDirs) continue
                if (child.absolutePath in storeRoots) continue
                if (StoreGameSidecar.read(child) != null) continue
                if (child.path in enabledExes) continue // already has an added exe

                // A stored manual exe counts only when non-empty and still an existing file.
                val manual = SessionPrefs.addedGameExe(context, child.path)?.takeIf { it.isNotEmpty() }?.let(::File)
                    ?.takeIf { it.isFile }
                val overlay = AddedGames.groupGames(child)
                // Without a manual exe, an exe is detected only for a group folder.
                val detected = manual
                    ?: overlay?.let { AddedGames.rank(child).exes.firstOrNull() }
                // Direct subfolder of the child that holds its exe.
                val groupDir = detected?.let { exe ->
                    child.listFiles { f -> f.isDirectory }?.firstOrNull { exe.path.startsWith(it.path + File.separator) }
                }
                val groupGames = overlay ?: listOf(child)
                // Without a group, or with the manual exe inside a group member, the group set is
                // used unchanged.
                val games = if (overlay == null || manual == null || groupDir in overlay) groupGames else {
                    // A manual exe outside the group set adds its subfolder to the group, unless
                    // that subfolder is hidden or a Steam library.
                    when {
                        groupDir == null -> listOf(child)
                        groupDir.name.startsWith(".") -> listOf(child)
                        AddedGames.isSteamLibraryFolder(groupDir.name) -> listOf(child)
                        else -> (groupGames + groupDir).sortedBy { it.name.lowercase() }
                    }
                }
                for (dir in games) {
                    if (dir.absolutePath in storeRoots) continue
                    if (StoreGameSidecar.read(dir) != null) continue
                    if (dir.path in enabledExes) continue
                    // The dir's own manual exe, else the child's manual exe when it lies inside dir.
                    val effectiveManual = SessionPrefs.addedGameExe(context, dir.path)
                        ?.takeIf { it.isNotEmpty() }
                        ?.let(::File)
                        ?.takeIf { it.isFile }
                        ?: manual?.takeIf { it.path.startsWith("${dir.path}${File.separator}") }
                    val ranked = AddedGames.rank(dir).exes.firstOrNull()
                    // Priority is the dir's own manual exe, then the child's detected exe for its
                    // groupDir, then the top-ranked exe. Dirs with none are skipped.
                    val exe = effectiveManual
                        ?: detected?.takeIf { dir == groupDir }
                        ?: ranked
                        ?: continue
                    // The flag is set when the exe was not the automatic top pick.
                    AddedExes.put(context, AddedExes.Entry(dir.path, exe.path, effectiveManual != null || exe != ranked))
                    // Recording the dir stops a later child or group from adding it twice.
                    enabledExes += dir.path
                    if (dir != child && dir == groupDir) {
                        SessionPrefs.inheritAddedGame(context, child.path, dir.path)
                    }
                    if (dir != child && child.path in suppressed) {
                        // A removed parent keeps the games migrated out of it removed.
                        SessionPrefs.setAddedGameRemoved(context, dir.path, true)
                    } else if (dir.path !in suppressed) {
                        migrated += 1
                    }
                }
            }
            Log.i(TAG, "games: migrated ${root.host} → $migrated games")
        }
        // Binds and exes are all written before the legacy list is cleared and the migration is
        // marked done.
        SessionPrefs.setAddedGamesDirs(context, emptyList())
        SessionPrefs.setGamesFoldersMigrated(context)
    }

    /**
     * Re-create the legacy per-root folder model for migration: each directory is bound at
     * `/root/Games/<name>`; roots sharing a name (case-insensitively) get a suffix of the first
     * four hex digits of their path's CRC32 ("Games-1a2b").
     */
    internal fun legacyRoots(paths: List<String>): List<AddedGames.Root> {
        // A path present in both lists counts once toward name collisions.
        val dirs = paths.distinct().map(::File)
        // A nameless path such as "/" is named "games". Names are compared lowercased.
        val counts = dirs.groupingBy { it.name.ifEmpty { "games" }.lowercase() }.eachCount()
        return dirs.map { dir ->
            val stem = dir.name.ifEmpty { "games" }
            // Every root in a colliding name gets a suffix, not just the later ones.
            val unique = if ((counts[stem.lowercase()] ?: 0) > 1) {
                // %08x zero-pads, so crc 0x001a2b3c gives "001a2b3c" and the suffix "001a".
                val crc = CRC32().apply { update(dir.path.toByteArray()) }.value
                "$stem-${"%08x".format(crc).take(4)}"
            } else {
                stem
            }
            AddedGames.Root(dir, "/root/Games/$unique")
        }
    }

}
