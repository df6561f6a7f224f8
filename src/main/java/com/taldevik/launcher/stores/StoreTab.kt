package com.taldevik.launcher.stores

/** A store's place in the row: the store and whether its tab is shown. */
data class StoreTab(val store: Store, val shown: Boolean)
