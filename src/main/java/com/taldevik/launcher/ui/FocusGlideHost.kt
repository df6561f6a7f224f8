package com.taldevik.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/** The focus glide of the nearest [FocusGlideHost]; null outside one. */
val LocalFocusGlide: ProvidableCompositionLocal<FocusGlide?> = staticCompositionLocalOf { null }

/**
 * Hosts a [FocusGlide]: the focus ring of whichever [GlideSource] is current glides from item to
 * item, drawn above [content] in this host's coordinates.
 */
@Composable
fun FocusGlideHost(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    val view = LocalView.current
    val glide = remember { FocusGlide(view) }
    // Left, top, right, bottom of the ring, and its visibility.
    val edges = remember { List(4) { Animatable(0f) } }
    val alpha = remember { Animatable(0f) }
    var shown by remember { mutableStateOf<GlideSource?>(null) }
    val current = glide.current
    val moves = glide.moves
    LaunchedEffect(current, moves) {
        val src = current
        val r = src?.let { glide.boundsOf(it) }
        if (src == null || r == null) {
            alpha.animateTo(0f, Motion.tw(200))
            return@LaunchedEffect
        }
        val target = listOf(r.left, r.top, r.right, r.bottom)
        if (shown == null || alpha.value == 0f || Motion.scale == 0f) {
            // Arrives in place: nothing to glide from.
            target.forEachIndexed { i, v -> edges[i].snapTo(v) }
            shown = src
            alpha.animateTo(1f, Motion.tw(140))
        } else {
            shown = src
            coroutineScope {
                launch { alpha.animateTo(1f, Motion.tw(75)) }
                target.forEachIndexed { i, v -> launch { edges[i].animateTo(v, Motion.sp(0.8f, 600f)) } }
            }
        }
    }
    Box(
        modifier
            .onGloballyPositioned { glide.host = it }
            .drawWithContent {
                drawContent()
                val src = shown ?: return@drawWithContent
                val a = alpha.value
                if (glide.hidden || a <= 0f) return@drawWithContent
                val left = edges[0].value
                val top = edges[1].value
                val size = Size((edges[2].value - left).coerceAtLeast(0f), (edges[3].value - top).coerceAtLeast(0f))
                val outline = src.shape.createOutline(size, layoutDirection, this)
                translate(left, top) {
                    drawOutline(outline, src.color, alpha = a, style = Stroke(src.width.toPx()))
                }
            },
        propagateMinConstraints = true,
    ) {
        CompositionLocalProvider(LocalFocusGlide provides glide) { content() }
    }
}

/**
 * The ring of a glide source: while [hot], the host's glide ring moves onto this element in
 * [color]; otherwise a 1 dp [idleColor] border is drawn in [shape]. Outside a glide host the
 * element draws its own 2 dp ring.
 */
@Composable
fun Modifier.glideBorder(
    hot: Boolean,
    shape: Shape,
    color: Color = MaterialTheme.colorScheme.primary,
    idleColor: Color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.3f),
): Modifier {
    val glide = LocalFocusGlide.current
    val src = remember { GlideSource() }
    src.shape = shape
    src.color = color
    if (glide == null) {
        return this.border(if (hot) 2.dp else 1.dp, if (hot) color else idleColor, shape)
    }
    DisposableEffect(glide, hot) {
        if (hot) glide.claim(src)
        GlideBorderDisposable(glide, src)
    }
    // The requester lets a step-out panel that this element opened hand focus back to it.
    return this
        .onGloballyPositioned {
            src.coords = it
            glide.moved(src)
        }
        .focusRequester(src.requester)
        .border(1.dp, if (hot) Color.Transparent else idleColor, shape)
}

/** Shows the glide ring in [shape] while the element after this modifier holds focus. */
@Composable
fun Modifier.focusGlide(shape: Shape = RoundedCornerShape(12.dp)): Modifier {
    var focused by remember { mutableStateOf(false) }
    return this
        .onFocusChanged { focused = it.isFocused }
        .glideBorder(focused, shape, idleColor = Color.Transparent)
}

/** True while [source] is focused or hovered. */
@Composable
fun rememberHot(source: InteractionSource): Boolean {
    val focused by source.collectIsFocusedAsState()
    val hovered by source.collectIsHoveredAsState()
    return focused || hovered
}

/** True while this source is focused or hovered. */
@Composable
@JvmName("rememberHotOf")
fun InteractionSource.rememberHot(): Boolean = rememberHot(this)

/** Publishes test tags as resource ids, so UI Automator can find the nodes. */
@OptIn(ExperimentalComposeUiApi::class)
fun Modifier.exposeTestTags(): Modifier = semantics { testTagsAsResourceId = true }

