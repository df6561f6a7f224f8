package com.taldevik.launcher.stores.ea

import android.content.Context
import android.content.Intent
import com.taldevik.launcher.stores.CatalogItem
import com.taldevik.launcher.stores.CloudSaves
import com.taldevik.launcher.stores.InstalledStoreGame
import com.taldevik.launcher.stores.LoginFlows
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreBackend
import com.taldevik.launcher.stores.StoreFront
import com.taldevik.launcher.stores.StoreInstallRoot
import com.taldevik.launcher.stores.StoreLoginActivity
import com.taldevik.launcher.stores.StoreSaveFolders
import com.taldevik.launcher.stores.StoreShelves
import com.taldevik.launcher.stores.StoreSizes
import com.taldevik.launcher.stores.StoresState
import com.taldevik.launcher.stores.download.DownloadEntry
import com.taldevik.launcher.stores.download.DownloadQueue
import java.io.File
import java.util.concurrent.atomic.AtomicInteger

/**
 * The EA store backend.
 */
object EaBackend : StoreBackend {

    override val store = Store.EA

    /** Application context, kept for the sign-in flow. */
    @Volatile internal var app: Context? = null

    /**
     * The login flow needs a [Context]; without one no flow is offered.
     */
    init {
        LoginFlows.eaFlow = { ua -> app?.let { EaLogin(EaAuth.begin(it), ua) } }
        StoreSizes.lookups[Store.EA] = EaSizes::size
        CloudSaves.places[Store.EA] = ::cloudPlace
    }

    /** The profile folders of the variables EA's save rules start with ([EaSaveRules.template]). */
    private val PROFILE_FOLDERS = mapOf(
        "%DOCUMENTS%" to "Documents", "%SAVED_GAMES%" to "Saved Games", "%APPDATA%" to "AppData/Roaming",
        "%LOCALAPPDATA%" to "AppData/Local", "%APPLICATION_DATA_LOCAL_LOW%" to "AppData/LocalLow", "%USERPROFILE%" to "",
    )

    /**
     * Where [game]'s saves go: its cloud through [EaCloud], in the root folder its save rules share
     * (in the game's folder or its Wine prefix's profile); null for a game without save rules.
     */
    private fun cloudPlace(context: Context, game: InstalledStoreGame): CloudSaves.Place? {
        val rules = EaLibrary.game(context, game.sidecar.id)?.cloudSaves?.let(EaSaveRules::parse) ?: return null
        val template = rules.base()?.let(EaSaveRules::template) ?: return null
        val variable = template.substringBefore('/')
        val root = if (variable == "%INSTALL%") game.folder
            else StoreSaveFolders.profile(context, game, PROFILE_FOLDERS[variable] ?: return null) ?: return null
        val token = EaAuth.accessToken(context) ?: error("Sign in to EA again.")
        return CloudSaves.Place(EaCloud(token, game.sidecar.extra["contentId"].orEmpty(), rules), File(root, template.substringAfter('/')))
    }

    /**
     * Bumped on sign-out. Background work captures it when it starts and
     * checks it before writing, so a call still in flight from the old
     * account cannot repaint the shelves.
     */
    private val signOuts = AtomicInteger()

    override fun signIn(context: Context) {
        // The login flow reads this; until signIn or syncLibrary sets it, no EA flow is offered.
        app = context.applicationContext
        context.startActivity(
            Intent(context, StoreLoginActivity::class.java)
                .putExtra("store", Store.EA.id)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    override fun signOut(context: Context) {
        val ctx = context.applicationContext
        EaAuth.signOut(ctx)
        EaLibrary.reset(ctx)
        // Bumped after the account and library are reset. Any fetch posting later sees a different
        // count and paints nothing.
        signOuts.incrementAndGet()
        StoresState.post { StoresState.shelves.remove(Store.EA) }
        EaUpdates.available.clear()
        EaLogin.forget { }
    }

    override fun syncLibrary(context: Context, force: Boolean) {
        val ctx = context.applicationContext
        app = ctx
        Thread({ EaLibrary.sync(ctx, force) }, "ea-sync").start()
    }

    override fun loadShelves(context: Context, force: Boolean) {
        val ctx = context.applicationContext
        // Captured before any fetch starts. A sign-out in between bumps the counter, so the check
        // inside the post drops the stale result.
        val gen = signOuts.get()

        // Ownership is re-marked against the library as it stands when the post runs, not when the
        // fetch began.
        fun given(shelves: StoreShelves) = StoresState.shelves.put(
            Store.EA, StoreFront.markOwned(shelves,
                StoresState.library[Store.EA], EaStore::sameGame))

        // The disk copy goes up first.
        EaStore.cached(ctx)?.let { StoresState.post { given(it) } }

        Thread({
            // A null result leaves whatever is already shown.
            val fresh = EaStore.featured(ctx, force) ?: return@Thread
            StoresState.post {
                // The account this fetched for may have signed out since;
                // its shelves must not be painted then.
                if (signOuts.get() == gen) given(fresh)
            }
        }, "ea-shelves").start()
    }

    override fun canClaim(item: CatalogItem) =
        item.isFree && item.extra["slug"]?.isNotEmpty() == true

    /**
     * Claims a free item by posting an entitlement grant for its free offer.
     */
    override fun claim(context: Context, item: CatalogItem): Boolean {
        val ctx = context.applicationContext
        val token = EaAuth.accessToken(ctx) ?: return false
        val slug = item.extra["slug"] ?: return false
        // Offers are looked up by slug, which is why canClaim requires a non-empty one.
        val offerId = EaApi.freeOffer(token, slug) ?: run {
            StoresState.logLine("ea: no free offer for $slug"); return false
        }
        val resp = EaApi.grantEntitlement(token, offerId)
        StoresState.logLine("ea: grant $offerId for $slug: $resp")
        if (resp.optBoolean("success")) return true
        // An offer that is already entitled counts as claimed.
        val already = resp.optJSONArray("entitledOfferIds") ?: return false
        // Only an exact match on this offer id counts; other entitled offers do not.
        for (i in 0 until already.length()) if (already.optString(i) == offerId) return true
        return false
    }

    override fun search(context: Context, query: String): List<CatalogItem> =
        StoreFront.markOwned(
            EaStore.search(context.applicationContext, query),
            StoresState.library[Store.EA], EaStore::sameGame)

    override fun install(context: Context, item: CatalogItem, root: File) {
        val ctx = context.applicationContext
        // Checked before a folder is chosen, so nothing is queued or created when the engine is
        // missing.
        if (!EaNative.ready()) {
            val msg = "EA: the store engine is not available"
            StoresState.logLine(msg)
            StoresState.post { StoresState.problems[Store.EA] = msg }
            return
        }
        val dest = StoreInstallRoot.folderFor(ctx, Store.EA, item.id, item.title, root)
        val label = StoreInstallRoot.labelFor(ctx, dest)
        val row = DownloadEntry(
            Store.EA, item.id, item.title, item.tallImageUrl ?: item.imageUrl,
            bytesTotal = item.sizeBytes,
            location = label,
        )
        DownloadQueue.enqueue(ctx, row) { EaInstaller(ctx, item, dest) }
    }

    /**
     * Uninstalling is not supported here; this does nothing.
     */
    override fun uninstall(context: Context, game: InstalledStoreGame) = Unit
}
