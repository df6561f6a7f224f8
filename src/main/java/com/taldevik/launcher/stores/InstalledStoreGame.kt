package com.taldevik.launcher.stores

import java.io.File

/** A store game installed in [folder], as its [sidecar] describes it. */
data class InstalledStoreGame(val sidecar: StoreGameSidecar, val folder: File) {
    /** "store:id", the same key as [CatalogItem.key]. */
    val key: String get() = "${sidecar.store.id}:${sidecar.id}"
}
