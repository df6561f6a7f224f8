package com.taldevik.launcher.stores.steam

import android.content.Context
import com.taldevik.launcher.stores.CatalogItem
import com.taldevik.launcher.stores.InstalledStoreGame
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreAccounts
import com.taldevik.launcher.stores.StoreBackend
import com.taldevik.launcher.stores.StoresState
import java.io.File

/**
 * Steam store backend. Library sync, sign-out and installs are delegated
 * to [SteamStore] and [SteamEngine].
 */
object SteamBackend : StoreBackend {
    override val store = Store.STEAM

    override fun signIn(context: Context) {
        // Sign-in happens in the Steam client; its saved sign-in is taken from the client's files,
        // else this only logs a hint.
        val app = context.applicationContext
        Thread({
            SteamStore.syncAccount(app)
            if (StoreAccounts.signedInAs(app, store) == null) StoresState.logLine("Steam: sign in from the Steam client")
            else syncLibrary(app, true)
        }, "steam-sign-in").start()
    }

    /**
     * Clears the engine state first, then the stored library.
     */
    override fun signOut(context: Context) {
        SteamEngine.forget()
        SteamStore.forgetLibrary(context)
    }

    override fun syncLibrary(context: Context, force: Boolean) = SteamStore.syncLibrary(context, force)

    override fun loadShelves(context: Context, force: Boolean) = Unit
    /**
     * Searches only the library already synced into StoresState, with no network call. A blank
     * query matches every title, since contains("") is true.
     */
    override fun search(context: Context, query: String): List<CatalogItem> =
        StoresState.library[store].orEmpty()
            .filter { it.title.contains(query, ignoreCase = true) }

    /**
     * root is ignored; placement is left to SteamStore.restore.
     */
    override fun install(context: Context, item: CatalogItem, root: File) =
        SteamStore.restore(context, item)

    override fun uninstall(context: Context, game: InstalledStoreGame) = Unit
}
