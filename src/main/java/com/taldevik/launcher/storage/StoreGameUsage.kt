package com.taldevik.launcher.storage

import com.taldevik.launcher.stores.InstalledStoreGame

/** A game installed from another store, with its size and whether it sits on internal storage. */
class StoreGameUsage(
    val game: InstalledStoreGame,
    /** Installation size. **/
    val bytes: Long,
    val internal: Boolean,
)
