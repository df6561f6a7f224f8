package com.taldevik.launcher.stores.xbox

import android.content.Context
import com.taldevik.launcher.stores.CatalogItem
import com.taldevik.launcher.stores.InstalledStoreGame
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreGameSidecar
import com.taldevik.launcher.stores.StoreInstallRoot
import com.taldevik.launcher.stores.StoresState
import java.io.File
import org.json.JSONObject

/**
 * Add-on content of an installed Xbox game. Content installs into
 * `<base game folder>/.xbox-content/<content id>` and is marked there by a small record.
 */
object XboxContent {
    private const val MARKER = ".taldevik-content.json"

    /** The installed base game of content [item] (its "baseId" extra); throws when it is not installed. */
    fun base(context: Context, item: CatalogItem): InstalledStoreGame {
        val baseId = item.extra["baseId"].orEmpty()
        StoresState.installedGame(Store.XBOX, baseId)?.let { return it }
        val folder = StoreInstallRoot.gameFolders(context).firstOrNull { dir ->
            StoreGameSidecar.read(dir)?.let { it.store == Store.XBOX && it.id == baseId && it.isInstalled } == true
        } ?: error("Install the base game first.")
        return InstalledStoreGame(StoreGameSidecar.read(folder)!!, folder)
    }

    /** Marks [folder] as holding the installed content [item]. */
    fun complete(context: Context, item: CatalogItem, folder: File) {
        File(folder, MARKER).writeText(
            JSONObject()
                .put("id", item.id)
                .put("title", item.title)
                .put("baseId", item.extra["baseId"].orEmpty())
                .put("installedAt", System.currentTimeMillis())
                .toString(),
        )
        StoresState.notifyLibraryChanged(context)
    }
}
