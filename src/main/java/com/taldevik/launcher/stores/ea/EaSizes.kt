package com.taldevik.launcher.stores.ea

import android.content.Context
import com.taldevik.launcher.stores.CatalogItem
import org.json.JSONObject

/** Install size of an EA-store item: the total bytes the native zip
 *  reader reports for the item's download url, 0 when unknown. */
object EaSizes {
    /**
     * Any failure (no access token, url lookup throwing, or no native result) yields 0 instead of
     * an error.
     */
    fun size(context: Context, item: CatalogItem): Long {
        val token = EaAuth.accessToken(context) ?: return 0L
        val url = runCatching { EaApi.downloadUrl(token, item.id) }.getOrNull()
            ?: return 0L
        return EaNative.call("zip.size", JSONObject().put("url", url))
            ?.optLong("totalBytes") ?: 0L
    }
}
