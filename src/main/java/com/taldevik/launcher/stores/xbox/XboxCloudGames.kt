package com.taldevik.launcher.stores.xbox

import android.content.Context
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoresState

/** Which Xbox library titles can be played through Xbox Cloud Gaming. */
object XboxCloudGames {
    /** Whether the library title [id] (its product id or its cloud id) streams from the cloud. */
    fun streams(context: Context, id: String): Boolean =
        StoresState.library[Store.XBOX].orEmpty().any { (it.id == id || it.xboxCloudId == id) && it.xboxCloud }
}
