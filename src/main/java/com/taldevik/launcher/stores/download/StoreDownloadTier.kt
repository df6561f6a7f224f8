package com.taldevik.launcher.stores.download

import android.content.Context

/**
 * How hard store downloads push: parallel network requests ([networkWindow]) and files written at
 * once ([processWorkers]). Picked in the settings ("gameStoresSpeedTier", "fast" by default).
 */
enum class StoreDownloadTier(val id: String, val networkWindow: Int, val processWorkers: Int) {
    GENTLE("gentle", 4, 1),
    BALANCED("balanced", 16, 2),
    FAST("fast", 32, 4);

    companion object {
        fun byId(id: String?): StoreDownloadTier = entries.firstOrNull { it.id == id } ?: FAST

        /** The tier chosen in the settings. */
        fun current(context: Context): StoreDownloadTier =
            byId(context.getSharedPreferences("session", Context.MODE_PRIVATE).getString("gameStoresSpeedTier", "fast"))
    }
}
