package com.taldevik.launcher.frontend

import com.taldevik.launcher.stores.InstalledStoreGame
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreGameSidecar
import com.taldevik.launcher.stores.StoreInstalls
import com.taldevik.launcher.stores.StoresState
import java.io.File

/** How a displayed game can be removed, and the files behind it. */
object GameRemoval {

    enum class Kind { STORE, SHORTCUT, LAUNCHER }

    class SteamFiles(val dir: File, val manifest: File, val partial: File?)

    /** Epic and Battle.net launcher entries are launchers; only an entry the user added themselves (library and source "added") is a removable shortcut; everything else belongs to a store. */
    fun kind(game: Library.SteamGame): Kind = when {
        game.library == "epic-launcher" || game.library == "battlenet-launcher" -> Kind.LAUNCHER
        /**
         * Both fields must be "added". An entry with only one of them counts as a store entry.
         */
        game.library == "added" && game.source == "added" -> Kind.SHORTCUT
        else -> Kind.STORE
    }

    /** The files behind a Steam game: the directory Steam installed for that appid, the manifest that registered it and its partial download directory. Null when the layout does not match a Steam library. */
    fun steamFiles(game: Library.SteamGame): SteamFiles? {
        val dir = game.gameFiles ?: return null
        val common = dir.parentFile ?: return null
        // Soundtracks sit under steamapps/music rather than steamapps/common, so the parent's name
        // must match the kind of entry.
        val expected = if (game.soundtrack) "music" else "common"
        if (common.name != expected) return null
        val steamapps = common.parentFile ?: return null
        if (steamapps.name != "steamapps") return null
        val manifest = File(steamapps, "appmanifest_${game.appId}.acf")
        // The manifest must be there and must name the appid, or the directory may not belong to this game.
        if (!manifest.isFile || !declares(manifest, game.appId)) return null
        return SteamFiles(dir, manifest, File(steamapps, "downloading/${game.appId}"))
    }

    /** Removes the directory, then any partial download, then the manifest. False when the directory or the manifest is still there. */
    fun delete(target: SteamFiles): Boolean {
        StoreInstalls.deleteTree(target.dir)
        // Returning here keeps the manifest, so steamFiles can still match this directory on a
        // later attempt.
        if (target.dir.exists()) return false
        target.partial?.let { StoreInstalls.deleteTree(it) }
        target.manifest.delete()
        return !target.manifest.exists()
    }

    /** The installed store game behind the entry: the store's own record first, then the sidecar in the game directory. */
    fun storeGame(game: Library.SteamGame): InstalledStoreGame? {
        val dir = game.gameFiles ?: return null
        val store = Store.byId(game.source)
        val storeId = game.storeId
        if (store != null && storeId != null) {
            // The store's own record wins over the sidecar. A null lookup falls through to the
            // sidecar rather than ending the search.
            StoresState.installedGame(store, storeId)?.let { return it }
        }
        // Fall back to the sidecar, as long as it still marks the game installed.
        val sidecar = StoreGameSidecar.read(dir)?.takeIf { it.isInstalled } ?: return null
        return InstalledStoreGame(sidecar, dir)
    }

    private fun declares(manifest: File, appId: Int): Boolean {
        val text = runCatching { manifest.readText() }.getOrNull() ?: return false
        // The appid is an Int, so only digits enter the pattern. For 440, "appid"  "440" matches
        // and "4400" does not, because the closing quote must follow the digits.
        return Regex(""""appid"\s+"$appId"""").containsMatchIn(text)
    }
}
