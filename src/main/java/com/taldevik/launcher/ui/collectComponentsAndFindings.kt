/*
 * Gathers the component list and dependency findings that a components dialog shows for one game,
 * and returns both together as a pair. The only caller state it writes is findingsKnown, which it
 * can set to true but never clears.
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.taldevik.launcher.frontend.AutoComponents
import com.taldevik.launcher.frontend.DependencyDetector
import com.taldevik.launcher.frontend.Library
import com.taldevik.launcher.frontend.SteamRedists
import com.taldevik.launcher.frontend.WinCompSources
import com.taldevik.launcher.session.WinComponents
import java.io.File

/**
 * Collects the installable components for the dialog and the detected-dependency
 * findings for one game. For a Steam game it queues the game with
 * [AutoComponents.queueGame] and uses the cached findings for [appKey], marking them
 * as known when there are any. Otherwise it scans [gameDir] with [DependencyDetector]
 * and, when a Steam appid is known, [SteamRedists], and maps the recommendations into
 * the `Finding` shape the detected-dependencies banner reads. A missing folder just
 * means nothing is detected.
 */
fun collectComponentsAndFindings(
    context: Context, game: Library.SteamGame?, appKey: String, gameDir: File?,
    steamAppId: Int?,
    findingsKnown: MutableState<Boolean>,
): Pair<List<WinComponents.Component>, List<WinCompSources.Finding>> {
    // Both branches use the same component list.
    val comps = WinComponents.fetch(context)
    val findings = if (game != null) {
        AutoComponents.queueGame(context, game, true)
        val cached = AutoComponents.cachedFindings(context, appKey)
        // A cached empty list still counts as known, and only a cache miss leaves the flag as it
        // was.
        if (cached != null) findingsKnown.value = true
        // A miss reaches the caller as an empty list.
        cached ?: emptyList()
    } else {
        ((gameDir?.let(DependencyDetector::detect) ?: emptyList()) +
            (steamAppId?.let { SteamRedists.detect(gameDir, it) } ?: emptyList()))
            .map { rec ->
                WinCompSources.Finding(rec.componentName, rec.reason, WinCompSources.Origin.FOLDER,
                    false, listOf(rec.reason, rec.kind.name))
            }
    }
    // Components come first in the pair and findings second.
    return comps to findings
}
