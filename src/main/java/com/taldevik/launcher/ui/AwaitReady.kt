package com.taldevik.launcher.ui

import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.graphics.painter.Painter
import kotlinx.coroutines.flow.first

// Suspends until the art (and the optional target art) has loaded.
internal suspend fun awaitReady(art: Painter, ontoArt: Painter?): Boolean {
    // Only ever returns true; a null ontoArt counts as ready, so only art is awaited.
    return snapshotFlow { art.ready() && (ontoArt == null || ontoArt.ready()) }.first { it }
}
