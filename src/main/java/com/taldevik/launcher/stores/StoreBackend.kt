package com.taldevik.launcher.stores

import android.content.Context
import java.io.File

/**
 * One store's account, library, store front and installs. Each store registers its backend
 * through [StoresState.register]; the store pages reach it through [StoresState.backend].
 */
interface StoreBackend {
    val store: Store

    /** Starts the store's sign-in (usually [StoreLoginActivity]). */
    fun signIn(context: Context)

    /** Forgets the store's sign-in and anything kept for it. */
    fun signOut(context: Context)

    /** Pulls the owned games into [StoresState.library]; [force] skips any cache. */
    fun syncLibrary(context: Context, force: Boolean)

    /** Fills [StoresState.shelves] for the store front; [force] skips any cache. */
    fun loadShelves(context: Context, force: Boolean)

    /** Titles matching [query]; by default the owned games already synced. */
    fun search(context: Context, query: String): List<CatalogItem> =
        StoresState.library[store].orEmpty().filter { it.title.contains(query, ignoreCase = true) }

    /** Queues the install of [item] under the library [root]. */
    fun install(context: Context, item: CatalogItem, root: File)

    /** The store's own part of removing [game]; the files are deleted by [StoresState.uninstall]. */
    fun uninstall(context: Context, game: InstalledStoreGame)

    /** True when [item] is free to claim into the account. */
    fun canClaim(item: CatalogItem): Boolean = false

    /** Claims a free [item]; true when it is now owned. */
    fun claim(context: Context, item: CatalogItem): Boolean = false
}
