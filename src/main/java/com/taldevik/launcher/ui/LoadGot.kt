/*
 * Fetches one page of addon search results from the linked Curse app if present, else from the
 * catalog.
 */
package com.taldevik.launcher.ui

import android.content.Context
import com.taldevik.launcher.runtime.CurseForgeApp
import com.taldevik.launcher.runtime.WowAddonCatalog
import com.taldevik.launcher.runtime.WowAddons

/**
 * Exceptions from either search return as a failed Result.
 */
private fun loadGot(
    via: CurseLink?, context: Context, target: WowAddons.Target, words: String,
    cat: String, chosen: WowAddonCatalog.Sort, at: Int,
): Result<WowAddonCatalog.Page> = runCatching {
    // The Curse path never receives cat or a client filter.
    if (via != null) via.call(context, target) {
        CurseForgeApp.search(context, it.inspector, it.guid, words, chosen, at)
    } else WowAddonCatalog.search(
        context, WowAddonCatalog.Query(words, cat, WowAddonCatalog.client(target), chosen), at,
    )
}
