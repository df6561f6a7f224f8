package com.taldevik.launcher.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp

// The widgets and focus helpers of the front-end screen that its pages share.

val Shape12 = RoundedCornerShape(12.dp)

// A stable hue in degrees derived from a name.
fun hueOf(name: String): Float = (name.hashCode().toUInt() % 360u).toFloat()

fun tint(h: Float, s: Float = 0.7f, v: Float = 0.58f): Color = Color.hsv(h, s, v)

/**
 * Later stops sit 32 and 64 degrees on, wrapped at 360, and get darker. For example, h = 340 gives
 * stops at 340, 12 and 44.
 */
fun artBrush(h: Float): Brush = Brush.linearGradient(
    listOf(
        tint(h),
        tint((32f + h) % 360f, 0.65f, 0.3f),
        tint((h + 64f) % 360f, 0.6f, 0.14f)
    )
)

// Fades and slides the content in once, delayed by its index.
@Composable
fun Rise(index: Int, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    val state = remember { MutableTransitionState(false) }
    // The state starts false, so the first composition animates. Later sets are no-ops.
    state.targetState = true
    // For example, index 3 starts 180 ms late.
    val delayMs = index * 60
    AnimatedVisibility(
        visibleState = state,
        modifier = modifier,
        enter = fadeIn(Motion.tw(450, delayMs)) + slideInVertically(Motion.tw(450, delayMs)) { it / 3 },
        exit = fadeOut(Motion.tw(120)),
        label = "rise"
    ) {
        content()
    }
}

// Stagger the entrance of one tile.
@Composable
private fun Modifier.staggerIn(index: Int): Modifier {
    val appear = remember { Animatable(0f) }
    LaunchedEffect(Unit) {
        // Runs once per entry into composition; index 4 starts 120 ms late.
        appear.animateTo(1f, Motion.tw(360, index * 30))
    }
    return graphicsLayer {
        alpha = appear.value
        // The tile starts 10 dp below its place and rises as it fades in.
        translationY = (1f - appear.value) * 10.dp.toPx()
    }
}

// One bright sweep across the content each time the trigger turns on.
@Composable
fun Modifier.shine(active: Boolean, strength: Float = .22f): Modifier {
    val sweep = remember { Animatable(-1f) }
    LaunchedEffect(active) {
        if (!active) {
            sweep.snapTo(-1f)
            return@LaunchedEffect
        }
        // Snapping back first makes a new trigger restart the sweep instead of resuming from where
        // it stopped.
        sweep.snapTo(-1f)
        sweep.animateTo(1f, Motion.tw(800))
    }
    return drawWithContent {
        drawContent()
        val p = sweep.value
        // Nothing is drawn at rest (-1) or after the sweep ends (1), so an idle tile costs only
        // drawContent.
        if (p > -1f && p < 1f) {
            val w = size.width
            // The band centre runs from -0.4 of the width at p = -1 to 1.4 at p = 1. With the band
            // 0.35 wide on each side, it starts and ends fully outside the content; on a 100 px
            // tile it travels from -75..-5 px to 105..175 px.
            val mid = .5f * w + p * w * .9f
            val band = w * .35f
            drawRect(
                Brush.linearGradient(
                    listOf(Color.Transparent, Color.White.copy(alpha = strength), Color.Transparent),
                    start = Offset(mid - band, 0f), end = Offset(mid + band, size.height)
                )
            )
        }
    }
}

@Composable
fun Modifier.firstTile(): Modifier {
    val focus = LocalFrontFocus.current ?: return this
    DisposableEffect(Unit) {
        // This is a count, not a flag, because several tiles can call firstTile at once. Down
        // leads to the tile only while at least one is attached.
        focus.firstTileAttached = focus.firstTileAttached + 1
        onDispose { focus.firstTileAttached = focus.firstTileAttached - 1 }
    }
    return focusRequester(focus.firstTile)
}

// Registers a focus target for the pane item and remembers it as the last focused one.
@Composable
fun Modifier.paneItem(id: String): Modifier {
    val focus = LocalFrontFocus.current ?: return this
    // getOrPut keeps one requester per id, so an item that leaves and comes back gets the same
    // requester as before.
    val requester = remember(id) { focus.items.getOrPut(id) { FocusRequester() } }
    DisposableEffect(id) {
        focus.attached[id] = (focus.attached[id] ?: 0) + 1
        onDispose {
            // A missing entry counts as 1 so it is removed rather than going negative. The entry
            // is dropped at zero, so a key is present only while some item with that id is
            // attached.
            val left = (focus.attached[id] ?: 1) - 1
            if (left > 0) focus.attached[id] = left else focus.attached.remove(id)
        }
    }
    return focusRequester(requester).onFocusChanged {
        if (it.isFocused) focus.last = id
    }
}

// Requests focus on the target once per frame, for up to 30 frames, until done reports true.
suspend fun focusWithinFrames(condition: () -> Boolean, target: () -> FocusRequester) {
    repeat(30) {
        // Each attempt waits a frame so newly composed targets can attach. Thirty frames is about
        // half a second at 60 Hz.
        withFrameNanos { }
        if (condition()) return
        // requestFocus can throw if the requester is not attached yet. condition() is checked
        // again because a request that returns normally may still not land.
        if (runCatching { target().requestFocus() }.isSuccess && condition()) return
    }
}

/**
 * Tries once per frame, for up to 30 frames, to get focus into the dual-screen pane: the pane
 * requester first, then moving focus down as a fallback; [anyFocused] ends the loop.
 */
suspend fun focusDualPane(focusManager: FocusManager, anyFocused: State<Boolean>, paneRequester: FocusRequester?) {
    repeat(30) {
        withFrameNanos { }
        if (anyFocused.value) return
        if (paneRequester != null) runCatching { paneRequester.requestFocus() }
        if (anyFocused.value) return
        focusManager.moveFocus(FocusDirection.Down)
        if (anyFocused.value) return
    }
}

// Requests focus on the target once per frame, for up to 30 frames, until a request goes through.
suspend fun focusSoon(target: () -> FocusRequester) {
    repeat(30) {
        withFrameNanos { }
        if (runCatching { target().requestFocus() }.isSuccess) return
    }
}

