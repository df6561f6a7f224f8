package com.taldevik.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * The page-piece flood of one section change. Entering, every edge runs first, and the corner
 * tile and the page only follow once all edges have (almost) arrived. Leaving, the tile covers
 * first, then the edges run and the tile fades out once they have all finished.
 */
internal suspend fun CoroutineScope.runPageFlood(
    leaving: Boolean,
    edges: List<Animatable<Float, AnimationVector1D>>,
    shown: Animatable<Float, AnimationVector1D>,
    tile: Animatable<Float, AnimationVector1D>,
    travel: List<Float>,
    far: Float,
) {
    if (!leaving) {
        val runs =
            edges.mapIndexed { i, e ->
                val f = travel[i] / far
                launch { runEdgeOn(f, e) }
            }
        // Waits until every edge is within 0.995, so tile and page start just before edges settle;
        // with no edges this passes at once.
        snapshotFlow { edges.all { it.value >= 0.995f } }.first { it }
        launch { settleTile(tile) }
        shown.animateTo(1f, Motion.tw(320))
        // Joined so the call returns only after every edge run ends.
        runs.forEach { it.join() }
    } else {
        launch { settleShown(shown) }
        tile.animateTo(1f, Motion.tw(140))
        val runs =
            edges.mapIndexed { i, e ->
                val f = travel[i] / far
                launch { runEdgeOff(f, e) }
            }
        runs.forEach { it.join() }
        // Fades only after all edge runs have been joined.
        tile.animateTo(0f, Motion.tw(120))
    }
}
