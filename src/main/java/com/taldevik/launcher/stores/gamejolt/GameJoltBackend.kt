/*
 * Implements StoreBackend for Game Jolt. Sign-in opens StoreLoginActivity with this store's id,
 * and GameJoltLogin is registered with LoginFlows when the object is first initialised. Library
 * sync runs GameJoltLibrary on a background thread. Sign-out wipes the prefs, the stored account,
 * the library cache and this store's entry in each StoresState map. Search reads up to two API
 * pages. Install hands DownloadQueue a factory that builds GameJoltInstaller on demand. Shelves
 * are always empty, and uninstall adds no step of its own.
 */
package com.taldevik.launcher.stores.gamejolt

import android.content.Context
import android.content.Intent

import com.taldevik.launcher.stores.CatalogItem
import com.taldevik.launcher.stores.InstalledStoreGame
import com.taldevik.launcher.stores.LoginFlows
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreBackend
import com.taldevik.launcher.stores.StoreInstallRoot
import com.taldevik.launcher.stores.StoreLoginActivity
import com.taldevik.launcher.stores.StoreShelves
import com.taldevik.launcher.stores.StoreSizes
import com.taldevik.launcher.stores.StoresState
import com.taldevik.launcher.stores.download.DownloadEntry
import com.taldevik.launcher.stores.download.DownloadQueue

import java.io.File

// The Game Jolt implementation of the per-store contract.
object GameJoltBackend : StoreBackend {
  override val store = Store.GAMEJOLT

  /**
   * The init block runs on first access to the object, so the login flow is registered only after
   * something touches GameJoltBackend.
   */
  init {
    // Register the Game Jolt login flow with LoginFlows.
    LoginFlows.setGameJoltFlow { agent -> GameJoltLogin(agent) }
  }

  override fun signIn(c: Context) {
    c.startActivity(Intent(c, StoreLoginActivity::class.java)
      .putExtra("store", store.id)
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
  }

  override fun signOut(c: Context) {
    val app = c.applicationContext
    GameJoltPrefs.get(app).edit().clear().apply()
    GameJoltAuth.clear(app)
    GameJoltLibrary.reset()
    // The five removals are grouped in one StoresState.post block, so this store's key is dropped
    // from library, shelves, found, problems and status together.
    StoresState.post {
      StoresState.library.remove(store); StoresState.shelves.remove(store)
      StoresState.found.remove(store); StoresState.problems.remove(store)
      StoresState.status.remove(store)
    }
  }

  override fun syncLibrary(c: Context, force: Boolean) {
    val app = c.applicationContext
    // The reset runs on the caller's thread before the worker starts, so a forced sync always
    // begins from an empty library.
    if (force) GameJoltLibrary.reset()
    Thread({ GameJoltLibrary.sync(app, force) }, "gamejolt-sync").start()
  }

  override fun loadShelves(c: Context, force: Boolean) {
    // Game Jolt gets empty shelves.
    StoresState.post { StoresState.shelves[store] = StoreShelves() }
  }

  // Keyword search over all games, the first two pages. Dedupes by id.
  override fun search(c: Context, query: String): List<CatalogItem> {
    val cookies = GameJoltAuth.cookies(c)
    val out = ArrayList<CatalogItem>()
    for (page in 1..2) {
      val games = GameJoltApi.search(query, page, cookies).let { a ->
        if (a.ok) GameJoltCatalog.items(a.payload?.optJSONArray("games")) else emptyList()
      }
      // An empty page or a failed call ends the loop early, and at most two pages are ever
      // fetched.
      if (games.isEmpty()) break
      out.addAll(games)
    }
    // The logged count is taken before deduplication, so it can be larger than the size of the
    // returned list.
    StoresState.logLine("Game Jolt search: \"$query\" returned ${out.size} games")
    return out.distinctBy { it.id }
  }

  // Queue the install job. Paid games that aren't owned are only logged.
  override fun install(c: Context, item: CatalogItem, root: File) {
    val app = c.applicationContext
    // Free or owned items go on to be queued. A paid item that is not owned returns here without
    // enqueuing anything.
    if (!item.isFree && !item.owned) {
      StoresState.logLine("Game Jolt: \"${item.title}\" is a paid game, opening its page instead")
      return
    }
    val dir = StoreInstallRoot.folderFor(app, Store.GAMEJOLT, item.id, item.title, root)
    // bytesTotal comes from StoreSizes for this item, and location is the display label of the
    // resolved install folder.
    val entry = DownloadEntry(Store.GAMEJOLT, item.id, item.title, item.imageUrl,
      bytesTotal = StoreSizes.size(item), location = StoreInstallRoot.labelFor(app, dir))
    // The installer is built lazily by the download queue.
    DownloadQueue.enqueue(app, entry) { GameJoltInstaller(app, item, dir) }
  }

  override fun uninstall(c: Context, game: InstalledStoreGame) {
    // No store-specific uninstall step.
  }
}
