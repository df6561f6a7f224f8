/*
 * Renders one library entry as a tile or list row, with D-pad handling and a staggered fade-in.
 * The class holds the shared grid context, and invoke runs once per entry. Key handling is added
 * only when focus is non-null, and the Steam callback only in shortcut-picker mode; animateEntry
 * then fades the tile in.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.dp

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import com.taldevik.launcher.frontend.SoundtrackIndex
import kotlinx.coroutines.delay

internal class LibraryGridTile(
    private val visible: List<LibraryEntry>,
    private val focus: FrontFocus?,
    private val listMode: Boolean,
    private val split: Int,
    private val toggleAt: ToggleAt?,
    private val moveFocus: (key: String, index: Int, from: Int, dir: Int) -> Unit,
    private val toggleIndex: Int,
    private val itemIndex: (Int) -> Int,
    private val trackHits: List<SoundtrackIndex.Hit>,
    private val s: FrontEndState,
    private val a: FrontEndActions,
    private val source: String,
    private val columns: MutableIntState,
    private val switchedAt: Long,
    private val onOpen: (String) -> Unit,
    private val capsules: Boolean,
) {
    @Composable
    operator fun invoke(e: LibraryEntry) {
        // Matched by key against the head of visible, so at most the leading entry is marked
        // first.
        val isFirst = e.key == visible.firstOrNull()?.key
        val navigate = if (focus == null) Modifier else {
            // columns is not among the keys, so a different columns object alone keeps the cached
            // handler.
            remember(visible, e, listMode, split, toggleAt, moveFocus, toggleIndex, itemIndex, trackHits) {
                NavigationKeyHandler(visible, listMode, split, toggleAt ?: ToggleAt.NONE, moveFocus, toggleIndex, itemIndex, trackHits, e, columns)
            }.let { handler -> Modifier.onPreviewKeyEvent(handler) }
        }
        val onSteam = if (!s.shortcutPicker || e.game == null) null else {
            // Only built when e.game was non-null, and cached per a and e.
            remember(a, e) { { a.onSteamGame(e.game!!) } }
        }
        // Fade/slide the tiles in right after a category switch; starts fully shown when motion
        // is off or the switch happened more than 600ms ago.
        val alpha = remember(source) {
            // Keyed on source, so each category switch creates a fresh animatable that may start
            // at 0.
            androidx.compose.animation.core.Animatable(
                if (Motion.scale == 0f || android.os.SystemClock.uptimeMillis() - switchedAt > 600) 1f else 0f,
            )
        }
        // Shares alpha's key, so every new animatable gets animated.
        LaunchedEffect(source) { animateEntry(alpha, visible, e) }
        Box(Modifier.graphicsLayer {
            // At alpha 0 the tile is transparent and 18dp lower; alpha 0.5 gives 9dp, and alpha 1
            // rests in place.
            this.alpha = alpha.value; translationY = (1f - alpha.value) * 18.dp.toPx()
        }) {
        if (listMode) LibraryRow(e, isFirst, navigate, onSteam, onOpen)
        else LibraryTile(
            e, capsules, isFirst, navigate, onSteam, onOpen, source == "all" || source == "favorites" || source == "hidden",
        )
        }
    }
}

/** Fades [alpha] in, each tile a little after the one before it in [visible] (capped at 12 steps). */
private suspend fun animateEntry(alpha: Animatable<Float, AnimationVector1D>, visible: List<LibraryEntry>, e: LibraryEntry) {
    if (alpha.value >= 1f) return
    // A missing entry (-1) becomes 0; index 5 waits Motion.ms(120) before the 260ms tween.
    val index = visible.indexOfFirst { it.key == e.key }.coerceIn(0, 12)
    delay(Motion.ms(index * 24))
    alpha.animateTo(1f, Motion.tw(260))
}
