package com.taldevik.launcher.stores.amazon

import android.content.Context
import com.taldevik.launcher.stores.StoreShelves

/**
 * The art behind the Amazon store page: the landscape art of the account's games (the Amazon
 * store front itself is not browsable here).
 */
object AmazonShelves {
    /** Art from the cached game list, or null when there is none. */
    fun cached(context: Context): StoreShelves? {
        val art = AmazonLibrary.cached(context.applicationContext)
            .mapNotNull { g -> g.heroUrl.ifEmpty { g.artUrl }.ifEmpty { null } }
        return if (art.isEmpty()) null else StoreShelves(art = art)
    }

    /** Art after a library sync ([force] skips its throttle); null when nothing new is known. */
    fun featured(context: Context, force: Boolean): StoreShelves? {
        val app = context.applicationContext
        AmazonLibrary.sync(app, force)
        return cached(app)
    }
}
