/*
 * Adapts the Battle.net client running in the guest to the store pages. There is no store sign-in:
 * signIn records the client's profile as the account, and signOut and install only write a log
 * line. The library is built from the games the client has installed, and the store front lists
 * the known titles that are not installed. Both are read on their own threads and posted to
 * StoresState. search filters the two lists already in StoresState.
 */
package com.taldevik.launcher.stores.battlenet

import android.content.Context
import android.net.Uri
import com.taldevik.launcher.runtime.BattleNet
import com.taldevik.launcher.stores.CatalogItem
import com.taldevik.launcher.stores.InstalledStoreGame
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreAccounts
import com.taldevik.launcher.stores.StoreBackend
import com.taldevik.launcher.stores.StoreGameSidecar
import com.taldevik.launcher.stores.StoreShelves
import com.taldevik.launcher.stores.StoresState
import java.io.File
import org.json.JSONObject

/**
 * The Battle.net [StoreBackend]. Battle.net runs as its own client in the guest ([BattleNet]):
 * the account is the client's, games are installed from it, and the library lists what the client
 * has installed. The store front shows the known Blizzard titles.
 */
object BattleNetBackend : StoreBackend {
    override val store = Store.BATTLENET

    /** Signing in happens in the Battle.net client; the store counts as signed in once it is set up. */
    override fun signIn(context: Context) {
        val app = context.applicationContext
        val profile = BattleNet.profile(app)
        // With no client profile, no account record is written, so the store stays signed out and
        // the problem line tells the user what to do.
        if (profile == null) {
            StoresState.logLine("Battle.net: set up the Battle.net client, then sign in there")
            StoresState.post { StoresState.problems[store] = "Battle.net: set up the Battle.net client first" }
            return
        }
        // The pair's first value is stored as the account and its second as the display name.
        StoreAccounts.write(app, store, JSONObject().put("display_name", profile.second).put("account", profile.first))
        syncLibrary(app, true)
    }

    override fun signOut(context: Context) {
        // Nothing is cleared here. StoresState.signOut removes the saved record after this call
        // returns.
        StoresState.logLine("Battle.net: sign out in the Battle.net client to leave the account")
    }

    override fun syncLibrary(context: Context, force: Boolean) {
        val app = context.applicationContext
        Thread({
            // If reading the client's games throws, the library becomes empty, and the status and
            // problem lines are still cleared.
            val items = runCatching { installedGames(app) }.getOrDefault(emptyList()).map { game ->
                val title = BattleNet.title(game.sidecar.id)
                // A game whose id maps to no known title gets no art and an empty code.
                val art = title?.let { BattleNet.art(app, it) }
                CatalogItem(
                    store = store, id = game.sidecar.id, title = game.sidecar.title,
                    imageUrl = art?.header?.let { Uri.fromFile(it).toString() },
                    tallImageUrl = art?.cover?.let { Uri.fromFile(it).toString() },
                    owned = true,
                    extra = mapOf("code" to (title?.code ?: "")),
                )
            }
            StoresState.logLine("Battle.net: ${items.size} installed games")
            StoresState.post {
                StoresState.library[store] = items
                StoresState.status.remove(store)
                StoresState.problems.remove(store)
            }
        }, "battlenet-sync").start()
    }

    /** The known titles not installed yet, with their art. */
    override fun loadShelves(context: Context, force: Boolean) {
        val app = context.applicationContext
        Thread({
            // If the installed list can't be read, it is treated as empty, so every known title is
            // offered.
            val installed = runCatching { installedGames(app).map { it.sidecar.id } }.getOrDefault(emptyList())
            val titles = BattleNet.STORE.filter { BattleNet.notInstalled(it, installed) }.map { t ->
                val art = BattleNet.art(app, t)
                CatalogItem(
                    store = store, id = t.uid, title = t.name,
                    imageUrl = art.header?.let { Uri.fromFile(it).toString() },
                    tallImageUrl = art.cover?.let { Uri.fromFile(it).toString() },
                    storeUrl = t.shop?.let { "https://us.shop.battle.net/product/$it" }.orEmpty(),
                )
            }
            StoresState.post { StoresState.shelves[store] = StoreShelves(trending = titles) }
        }, "battlenet-shelves").start()
    }

    /**
     * Matches are found without any request: the library and shelf items already held are filtered
     * by a case-insensitive title match, and duplicates are dropped by key.
     */
    override fun search(context: Context, query: String): List<CatalogItem> =
        (StoresState.library[store].orEmpty() + StoresState.shelves[store]?.all.orEmpty())
            .filter { it.title.contains(query, ignoreCase = true) }.distinctBy { it.key }

    /** Games are installed from the Battle.net client. */
    override fun install(context: Context, item: CatalogItem, root: File) {
        StoresState.logLine("Battle.net: install \"${item.title}\" from the Battle.net client")
    }

    /**
     * StoresState.uninstall still stops the download, deletes the game's folder and drops it from
     * the list after this no-op.
     */
    override fun uninstall(context: Context, game: InstalledStoreGame) = Unit

    /** The games the Battle.net client has installed, as store games. */
    fun installedGames(context: Context): List<InstalledStoreGame> =
        BattleNet.games(context).map { game ->
            InstalledStoreGame(
                StoreGameSidecar(
                    store = store, id = game.uid, title = game.name,
                    extra = mapOf("code" to game.code, "installUid" to game.installUid),
                ),
                game.folder,
            )
        }
}
