package com.taldevik.launcher.stores.steam

import android.content.Context
import android.os.Environment
import com.taldevik.launcher.R
import com.taldevik.launcher.frontend.AddedGames
import com.taldevik.launcher.frontend.Library
import com.taldevik.launcher.runtime.LinuxRuntime
import com.taldevik.launcher.session.GameStorage
import com.taldevik.launcher.session.SecondaryLibrary
import com.taldevik.launcher.session.SessionPhase
import com.taldevik.launcher.session.SessionPrefs
import com.taldevik.launcher.session.SessionState
import com.taldevik.launcher.session.SteamLibraries
import com.taldevik.launcher.stores.StoreInstallRoot
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * The Steam client's paths, libraries and install targets, per runner
 * architecture. The x86_64 client lives under /root/.taldevik-x64, every other
 * one under /root.
 */
object SteamClient {

    const val X86_64 = "x86_64"

    /** The tree Steam runs from: the active runner's architecture. */
    fun activeArch(context: Context): String = SessionPrefs.activeSteamClientArch(context)

    /** The HOME a runner's Steam client lives under. */
    private fun guestHome(arch: String): String =
        if (arch == X86_64) "/root/.taldevik-x64" else "/root"

    /** The Steam root of a given arch's native client. */
    fun guestRoot(arch: String): String = "${guestHome(arch)}/.local/share/Steam"

    /** Every name a runner's client library is known by. */
    private fun aliases(arch: String): List<String> = listOf(
            guestRoot(arch),
            "${guestHome(arch)}/.steam/steam",
            "${guestHome(arch)}/.steam/root",
    )

    /**
     * Whether a manifest library entry is [guest] itself or, for the main
     * library, another name for [guest] among the client root's aliases.
     */
    fun sameLibrary(context: Context, library: SteamLibraryFolders.Library, guest: String): Boolean {
        // An exact guest match suffices for any library; only the main library is also checked
        // against the client root's other names.
        if (library.guest == guest) return true
        if (!library.main) return false
        val arch = activeArch(context)
        // A guest path that cannot be normalized matches nothing but itself.
        val root = SteamLibraryFolders.normalize(guest) ?: return false
        return (aliases(arch) + guestRoot(arch)).mapNotNull(SteamLibraryFolders::normalize)
                .contains(root)
    }
    fun root(context: Context, arch: String = activeArch(context)): File =
        SessionPrefs.steamRoot(context, arch)

    /** The client's registry.vdf. */
    fun registry(context: Context, arch: String = activeArch(context)): File =
        File(LinuxRuntime.rootDir(context), guestHome(arch).removePrefix("/") + "/.steam/registry.vdf")

    /** Steam's accounts. */
    fun loginUsers(context: Context, arch: String = activeArch(context)): File =
        File(root(context, arch), "config/loginusers.vdf")

    /**
     * The language Steam is set to (registry Language); an unreadable registry
     * means english.
     */
    fun language(context: Context): String =
        runCatching { SteamLibraryFolders.language(registry(context).readText()) }.getOrNull()
                ?: "english"

    /**
     * Every path this device makes visible to Wine, for resolving a library's
     * guest path to a host path.
     */
    fun mounts(context: Context): List<SteamLibraryFolders.Mount> {
        val mounted = mutableListOf<SteamLibraryFolders.Mount>()
        // The gaming slot mounts at EVERY configured roster name, so a game on
        // it resolves whichever its library records.
        GameStorage.effective(context)?.let { card ->
            SecondaryLibrary.CARD_GUESTS.forEach { mounted += SteamLibraryFolders.Mount(it, File(card.path)) }
        }
        SteamLibraries.list(context).forEach { mounted += SteamLibraryFolders.Mount(it.guest, it.host) }
        AddedGames.roots(context).forEach { mounted += SteamLibraryFolders.Mount(it.guest, it.host) }
        StoreInstallRoot.externalRoots(context).forEach { (host, guest) ->
            mounted += SteamLibraryFolders.Mount(guest, host)
        }
        // Shared storage is always mounted at /root/Storage, after every library mount.
        mounted += SteamLibraryFolders.Mount("/root/Storage", Environment.getExternalStorageDirectory())
        return mounted
    }

    /**
     * Every library in this runner's libraryfolders.vdf, each resolved to the
     * host directory Wine writes to.
     */
    fun libraries(context: Context, arch: String = activeArch(context)): List<SteamLibraryFolders.Library> {
        val root = root(context, arch)
        // A missing or unreadable manifest is parsed as empty text instead of throwing.
        val manifest = File(root, "steamapps/libraryfolders.vdf").let {
            runCatching { it.readText() }.getOrNull()
        }.orEmpty()
        return SteamLibraryFolders.resolve(
            SteamLibraryFolders.parse(manifest),
            guestRoot(arch),
            aliases(arch),
            root,
            mounts(context),
            LinuxRuntime.rootDir(context),
        )
    }

    /**
     * Falls back to the absolute path when resolving symlinks throws, so comparisons still get a
     * string.
     */
    private fun canonical(file: File): String =
        runCatching { file.canonicalPath }.getOrNull() ?: file.absolutePath

    /**
     * The host path the ENGINE should work with for [host]: a path inside the
     * gaming slot or an imported library is rewritten onto that library's
     * content path, when that differs from the library itself.
     */
    private fun engineView(context: Context): (File) -> File {
        // The gaming slot comes first, then every imported library.
        val slot = GameStorage.effective(context)?.let { File(it.path) }
        val mine = listOfNotNull(slot) + SteamLibraries.list(context).map { it.host }
        // Caches contentPath per library root for the life of the returned function, so each
        // library is looked up once, however many paths are rewritten.
        val replaced = HashMap<String, File>()
        return { host ->
            val text = host.absolutePath
            // The innermost library that contains the path.
            val owner = mine.filter { text == it.absolutePath || text.startsWith("${it.absolutePath}/") }
                    .maxByOrNull { it.absolutePath.length }
            if (owner == null) host else {
                val canonical = replaced.getOrPut(owner.absolutePath) {
                    SecondaryLibrary.contentPath(owner)
                }
                // A library whose content path is itself leaves paths unchanged. Otherwise the
                // remainder is re-rooted: with /mnt/card rewritten to /mnt/card/x, /mnt/card/games
                // becomes /mnt/card/x/games.
                if (canonical.absolutePath == owner.absolutePath) host
                else text.removePrefix(owner.absolutePath).trimStart('/').let { rest ->
                    if (rest.isEmpty()) canonical else File(canonical, rest)
                }
            }
        }
    }

    /** Every library the engine searches, with the host dir each lives in. */
    fun engineLibraries(context: Context, arch: String = activeArch(context)): EngineLibraries {
        val rewrite = engineView(context)
        // Libraries whose host directory does not exist are left out before rewriting.
        return EngineLibraries(libraries(context, arch).filter { it.host.isDirectory }.map { it to rewrite(it.host) })
    }

    /** The libraries a program install may be pointed at: writable ones only. */
    fun targets(context: Context): List<Target> {
        val arch = activeArch(context)
        // The slot and each library are both canonicalised, so symlinked routes to the same
        // directory compare equal.
        val slot = GameStorage.effective(context)?.let { canonical(File(it.path)) }
        val names = Library.steamLibraries(context, arch).associate { (host, name) ->
            canonical(host) to (if (name == "internal") context.getString(R.string.games_internal) else name)
        }
        return engineLibraries(context).libraries.mapNotNull { (library, engineHost) ->
            if (!library.host.isDirectory || !library.host.canWrite()) return@mapNotNull null
            val host = canonical(library.host)
            // The "/" suffix keeps a sibling directory sharing the slot's name prefix from
            // counting as removable.
            val removable = slot != null && (host == slot || host.startsWith("$slot/"))
            // Label order: the manifest label, then "internal" for the main library, then the
            // frontend's name for that host, then the last segment of the guest path.
            val label = library.label.ifBlank {
                if (library.main) context.getString(R.string.stores_target_internal)
                else names[host] ?: File(library.guest).name
            }
            Target(
                library,
                engineHost,
                label,
                StoreInstallRoot.availableBytes(engineHost),
                removable,
                !library.main && !removable,
            )
        }
    }

    /** Whether a session is up or starting, outside of a plain game run. */
    fun clientMayRun(): Boolean =
        (SessionState.running || SessionState.phase != SessionPhase.IDLE && SessionState.phase != SessionPhase.FAILED) &&
            SessionState.mode != "run"

    /** Libraries paired with the host path the engine sees each at. */
    class EngineLibraries(val libraries: List<Pair<SteamLibraryFolders.Library, File>>) {
        /**
         * Rebuilt on every read; each entry carries the engine-side host path, not the manifest's.
         */
        val json: String
            get() {
                val array = JSONArray()
                libraries.forEach { (library, host) ->
                    array.put(JSONObject().put("host", host.absolutePath).put("guest", library.guest))
                }
                return array.toString()
            }

        /**
         * Matches by guest path. A library not in this set falls back to its own host.
         */
        fun hostOf(library: SteamLibraryFolders.Library): File =
            libraries.firstOrNull { it.first.guest == library.guest }?.second ?: library.host
    }

    class Target(
        val library: SteamLibraryFolders.Library,
        /** The library's host path as the engine sees it. */
        val engineHost: File,
        val label: String,
        val freeBytes: Long,
        val removable: Boolean,
        /** Neither the main library nor one on the gaming slot. */
        val folder: Boolean,
    )
}
