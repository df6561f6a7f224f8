package com.taldevik.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * The page transition.
 *
 * The calling scope is *captured* and every per-edge animation is launched as its own job, so the
 * edges animate together.
 */
internal suspend fun pageFloodTransition(
    scope: CoroutineScope,
    leaving: Boolean,
    edge: List<Animatable<Float, AnimationVector1D>>,
    tile: Animatable<Float, AnimationVector1D>,
    shown: Animatable<Float, AnimationVector1D>,
) {
    if (leaving) {
        scope.launch { pageFloodFadeShown(shown) }
        tile.animateTo(1f, Motion.tw(120))
        // Each edge's lead is how far it already sits from 1, so an edge at 1 gets lead 0, the
        // longest delay and softest spring. All edges are joined before the tile fades back.
        edge.map { scope.launch { pageFloodLeadEdge(1f - it.value, it) } }.forEach { it.join() }
        tile.animateTo(0f, Motion.tw(120))
    } else {
        val waves = edge.map {
            scope.launch { pageFloodRunEdge(it.value, it) }
        }
        // Suspends until every edge reaches 0.985, so the content shows and the tile fades while the
        // bouncy edges still settle. With an empty edge list this passes at once.
        snapshotFlow { edge.all { it.value >= 0.985f } }.first { pageFloodFlag(it) }
        scope.launch { shown.animateTo(1f, Motion.tw(320)) }
        scope.launch { pageFloodFadeTile(tile) }
        waves.forEach { it.join() }
    }
}
