package com.taldevik.launcher.stores.gog

import android.content.Context
import com.taldevik.launcher.stores.CatalogItem

/** Updates, repairs and patches of installed GOG games. */
object GogMaintenance {
    /**
     * Relaunches a saved maintenance operation (an item carrying "gogOperation"). Throws when it
     * can't be relaunched; the queue then shows it as failed.
     */
    fun restore(context: Context, item: CatalogItem) {
        throw IllegalStateException("GOG maintenance of ${item.title} can't be resumed")
    }
}
