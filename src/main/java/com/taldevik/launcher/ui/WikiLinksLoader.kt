package com.taldevik.launcher.ui

import android.content.Context
import com.taldevik.launcher.session.GameLinks
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/**
 * The game's wiki links and Proton tier.
 */
suspend fun loadWikiLinks(
    scope: CoroutineScope,
    context: Context,
    appId: Long,
    name: String,
): Pair<List<GameLinks.Link>, String> {
    // The tier is read concurrently with the links.
    val tier = scope.async { loadProtonTier(appId) }
    // Links load on the calling coroutine while the tier runs in scope; the result waits for both.
    val links = GameLinks.links(context, appId, name)
    return links to tier.await()
}
