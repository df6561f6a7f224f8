package com.taldevik.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/** Return-animation length in milliseconds. */
internal const val PAGE_RETURN_MS = 900

/**
 * How a page leaves: it drains when the incoming page is its owner, hops on a link leave, and sinks otherwise.
 */
fun pageExit(owner: String?, incoming: String, leave: PageLeave): PageExit = when {
    // A null owner never drains.
    owner != null && incoming == owner -> PageExit.Drain
    leave == PageLeave.Link -> PageExit.Hop
    else -> PageExit.Sink
}

/**
 * Full-window page flood: a tile grows edge by edge from the triggering element [from], either out to the window
 * or onto a destination rect from [onto], where the trigger's art crossfades into the destination hero. The
 * [content] fades and rises in beneath the tile.
 */
@Composable
internal fun PageFlood(
    from: Origin,
    leaving: Boolean,
    art: Painter? = null,
    /** When true there is no flood: the tile is hidden and the content is shown at once. */
    sinks: Boolean = false,
    /** The destination rect in root coordinates, or null. While landing it is re-read every frame so the tile follows it. */
    onto: (() -> Rect?)? = null,
    /** The destination corner radius. */
    cornerRadius: Dp = 0.dp,
    /** The destination's hero treatment, drawn over the landing tile. */
    look: HeroLook? = null,
    ontoArt: Painter? = null,
    content: @Composable () -> Unit,
) {
    val palette = LocalPalette.current
    val glide = LocalFocusGlide.current
    val density = LocalDensity.current
    // Per-edge progress (left, top, right, bottom): 0 at the trigger's bounds, 1 at the destination.
    val edges = remember { List(4) { Animatable(0f) } }
    // Opacity of the flood tile; it is drawn while above 0.01.
    val tile = remember { Animatable(1f) }
    // Reveal of the content: its alpha, and its rise when there is no destination rect.
    val shown = remember { Animatable(0f) }
    var size by remember { mutableStateOf(Size.Zero) }
    var at by remember { mutableStateOf(Offset.Zero) }
    // The landing rect in this layer's space, resolved once per settle; null when the tile grows to the window.
    var target by remember { mutableStateOf<Rect?>(null) }
    // The content rises by 14dp only when there is no destination rect.
    val ontoLift = if (onto != null) 0f else 1f
    val cornerPx = with(density) { cornerRadius.toPx() }

    // Restarts once the layer's size arrives, since the flood does nothing until it is measured.
    LaunchedEffect(size != Size.Zero, leaving, sinks) {
        if (sinks) {
            // No flood: hide the tile and show the content at once.
            tile.snapTo(0f); shown.snapTo(1f)
            glide?.hidden = false; return@LaunchedEffect
        }
        // The effect is keyed on whether size is zero, not on the size itself, so later resizes do
        // not restart the flood. A run made before measurement returns here, and the key flipping
        // to true relaunches it.
        if (size == Size.Zero) return@LaunchedEffect
        glide?.hidden = true
        // Resolve the landing rect once, bounded so a destination that never appears cannot stall the flood.
        target = if (onto != null) {
            // Polls each frame for up to 300 ms. The rect is then moved from root coordinates into
            // this layer's space and dropped if it is 1px tall or less or lies outside the layer.
            // A null result falls back to growing to the window.
            withTimeoutOrNull(300) {
                var rect = onto()
                while (rect == null) {
                    withFrameNanos { }
                    rect = onto()
                }
                rect
            }
                ?.translate(-at)
                ?.takeIf { it.height > 1f && it.overlaps(Rect(Offset.Zero, size)) }
        } else null
        if (target != null && !leaving) {
            // Give the art a bounded chance to load before the tile lands.
            withTimeoutOrNull(250) {
                // ready() is true for a null painter, so absent art never holds up the wait.
                while (!art.ready() || !ontoArt.ready()) withFrameNanos { }
            }
        }
        // Entering, every edge arrives, then the tile fades and the content shows; leaving runs the other way.
        coroutineScope { pageFloodTransition(this, leaving, edges, tile, shown) }
        glide?.hidden = false
    }

    // Restores the focus glide when the flood leaves composition.
    DisposableEffect(Unit) {
        // The launched effect can be cancelled by a key change or by leaving composition before it
        // reaches `hidden = false`, so the glide is also restored here.
        onDispose {
            glide?.hidden = false
        }
    }

    // The tile grows from the trigger to the window, so keep it inside this layer.
    Box(modifier = Modifier.fillMaxSize().clipToBounds().onSizeChanged { size = Size(it.width.toFloat(), it.height.toFloat()) }.onGloballyPositioned { at = it.positionInRoot() }, contentAlignment = Alignment.TopStart) {
        Box(modifier = Modifier.fillMaxSize().graphicsLayer {
            alpha = shown.value
            translationY = (1f - shown.value) * 14.dp.toPx() * ontoLift
        }) {
            content()
        }
        // The flood draws on its own offscreen layer above the content.
        Canvas(modifier = Modifier.fillMaxSize().graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }) {
            // While landing, follow the destination's live rect whenever it is measurable.
            val flight = target?.let { anchor -> onto?.invoke()?.translate(-at)?.takeIf { it.height > 1f } ?: anchor }
            // While landing, the tile waits until the trigger's art has a size. A null painter
            // counts as ready.
            if (tile.value > 0.01f && (flight == null || art.ready())) drawTile(
                this, from, edges.map { it.value }, palette.surface, palette.line2, tile.value, art, flight, cornerPx, look, ontoArt,
            )
        }
    }
}

private fun drawTile(
    scope: DrawScope, from: Origin, v: List<Float>, fill: Color, line: Color, alpha: Float, art: Painter? = null, to: Rect? = null, toCorner: Float = 0f,
    look: HeroLook? = null, toArt: Painter? = null,
) {
    val (l, t, r, b) = v
    // p is the mean of the four edge progresses, each clamped to 0..1. For example, edges 1, 1,
    // 0.5, 0.5 give p = 0.75.
    val p = v.sumOf { it.coerceIn(0f, 1f).toDouble() }.toFloat() / 4f
    val f = from.bounds
    val left: Float
    val top: Float
    val right: Float
    val bottom: Float
    if (to != null) {
        // Landing: each edge moves from the trigger's edge to the destination's.
        left = androidx.compose.ui.util.lerp(f.left, to.left, l)
        top = androidx.compose.ui.util.lerp(f.top, to.top, t)
        right = androidx.compose.ui.util.lerp(f.right, to.right, r)
        bottom = androidx.compose.ui.util.lerp(f.bottom, to.bottom, b)
    } else {
        // Growing to the window: the trigger rect squashes slightly toward the centre as the edges open.
        val squash = 1f - 0.05f * p
        val cx = scope.size.width / 2f
        val cy = scope.size.height / 2f
        left = androidx.compose.ui.util.lerp((f.left - cx) * squash + cx, 0f, l)
        top = androidx.compose.ui.util.lerp((f.top - cy) * squash + cy, 0f, t)
        right = androidx.compose.ui.util.lerp(cx + (f.right - cx) * squash, scope.size.width, r)
        bottom = androidx.compose.ui.util.lerp(cy + (f.bottom - cy) * squash, scope.size.height, b)
    }
    val w = (right - left).coerceAtLeast(0f)
    val h = (bottom - top).coerceAtLeast(0f)
    // Corner: toward the destination's radius when landing, otherwise a hump that rounds the tile mid-growth.
    val corner = if (to != null) {
        // Capped at half the shorter side so the rounded rect stays valid.
        androidx.compose.ui.util.lerp(from.corner, toCorner, p).coerceAtMost(min(w, h) / 2f)
    } else {
        // sin(p·π) peaks at p = 0.5, giving a corner of 0.42 × the shorter side. At p = 0 the
        // corner is the trigger's, and at p = 1 it is close to 0. The 0.42 factor stays under the
        // half-side limit.
        androidx.compose.ui.util.lerp(from.corner * (1f - p), min(w, h) * 0.42f, sin(p * kotlin.math.PI).toFloat().coerceAtLeast(0f))
    }
    val artSize = art?.intrinsicSize?.takeIf { it != Size.Unspecified && it.width > 0f && it.height > 0f }
    if (to != null && art != null && artSize != null && w > 0f && h > 0f) {
        drawHeroTile(scope, art, toArt ?: art, left, top, w, h, corner, p, alpha, fill, look, StoresMotion.heroDrift() * p, StoresMotion.heroFadeTop)
        return
    }
    scope.drawRoundRect(color = fill, topLeft = Offset(left, top), size = Size(w, h), cornerRadius = CornerRadius(corner), alpha = alpha)
    // The trigger's art rides the growing tile, cover-fit and clipped to it.
    if (art != null && artSize != null && w > 0f && h > 0f) {
        // Cover-fit: 100×50 art in a 200×200 tile scales by max(2, 4) = 4 to 400×200, and centring
        // puts ox at left − 100.
        val s = max(w / artSize.width, h / artSize.height)
        val dw = artSize.width * s
        val dh = artSize.height * s
        val clip = Path().apply { addRoundRect(RoundRect(left, top, left + w, top + h, CornerRadius(corner))) }
        val canvas = scope.drawContext.canvas
        // Kept so the draw scope's size can be put back after the art is drawn at its own size.
        val size = scope.drawContext.size
        canvas.save()
        scope.drawContext.transform.clipPath(clip, ClipOp.Intersect)
        val ox = (w - dw) / 2f + left
        val oy = (h - dh) / 2f + top
        scope.drawContext.transform.translate(ox, oy)
        with(art) { scope.draw(size = Size(dw, dh), alpha = alpha) }
        scope.drawContext.transform.translate(-ox, -oy)
        canvas.restore()
        scope.drawContext.size = size
    }
    // The outline fades out by p = 1/3, for example reaching 0.4 at p = 0.2.
    val rim = (1f - p * 3f).coerceIn(0f, 1f)
    if (rim > 0f) {
        scope.drawRoundRect(color = line, topLeft = Offset(left, top), size = Size(w, h), cornerRadius = CornerRadius(corner), style = Stroke(width = with(scope) { 1.dp.toPx() }), alpha = alpha * rim)
    }
}

/**
 * Draws the landing tile as the destination hero: the trigger's [card] art crossfades into [hero], with [look]'s
 * treatment and edge fades applied inside a layer clipped to the rounded tile.
 */
private fun drawHeroTile(
    scope: DrawScope, card: Painter, hero: Painter, left: Float, top: Float, w: Float, h: Float, corner: Float, p: Float, alpha: Float,
    fill: Color, look: HeroLook?, drift: Float, fadeTop: Boolean,
) {
    val clip = Path().apply { addRoundRect(RoundRect(left, top, left + w, top + h, CornerRadius(corner))) }
    // The fades below use DstIn, which keeps existing pixels scaled by the brush alpha, so they
    // are drawn into a layer bounded to the tile. That way they mask only the tile's own drawing.
    // The matching restore is the last line.
    scope.drawContext.canvas.saveLayer(Rect(left, top, left + w, top + h), Paint())
    val canvas = scope.drawContext.canvas
    val size = scope.drawContext.size
    canvas.save()
    scope.drawContext.transform.clipPath(clip, ClipOp.Intersect)

    // The plain fill fades out as the tile lands.
    scope.drawRect(color = fill, topLeft = Offset(left, top), size = Size(w, h), alpha = alpha * (1f - p))
    // Crossfade from the trigger's art to the hero once the hero has a size to draw at.
    val crossfade = when {
        // The same painter shows fully as the hero. A hero without a size shows only the card.
        // Otherwise the blend ramps from p = 0.15 to p = 0.75, so p = 0.45 gives 0.5.
        hero === card -> 1f
        !hero.ready() -> 0f
        else -> ((p - 0.15f) / 0.6f).coerceIn(0f, 1f)
    }
    if (hero !== card) drawCropped(scope, card, left, top, w, h, 0f, 0f, alpha * (1f - crossfade))
    // The hero drifts and zooms with [drift], clipped to the tile.
    val heroSize = scope.drawContext.size
    canvas.save()
    val tm = scope.drawContext.transform
    tm.translate(-0.04f * w * drift, 0.03f * h * drift)
    // Zooms about a point 72% across and 33% down the tile.
    tm.scale(HeroDrift.zoom(drift), HeroDrift.zoom(drift), Offset(0.72f * w + left, 0.33f * h + top))
    tm.clipRect(left, top, left + w, top + h)
    // The hero's crop bias shifts as the tile lands.
    drawCropped(
        scope, hero, left, top, w, h,
        bx = androidx.compose.ui.util.lerp(0f, 0.45f, p), by = androidx.compose.ui.util.lerp(0f, -0.35f, p),
        alpha = alpha * crossfade,
    )
    canvas.restore()
    scope.drawContext.size = heroSize
    look?.let {
        // A dim of 1 or more adds no darkening. Below that, the darkening grows with p.
        if (it.dim < 1f) scope.drawRect(color = Color.Black, topLeft = Offset(left, top), size = Size(w, h), alpha = (1f - it.dim) * alpha * p)
        // The treatment's shade is drawn in tile-local coordinates.
        scope.drawContext.transform.translate(left, top)
        with(it) { scope.shade(Size(w, h), p * alpha) }
        scope.drawContext.transform.translate(-left, -top)
    }
    // Fade the tile's left and bottom edges; the fades recede as the landing completes.
    val faded = Color.Black.copy(alpha = 1f - p)
    // Alpha ramps from 1 − p at 8% of the width to full at 55%.
    scope.drawRect(
        brush = Brush.horizontalGradient(colorStops = arrayOf(0.08f to faded, 0.55f to Color.Black), startX = left, endX = left + w),
        topLeft = Offset(left, top),
        size = Size(w, h),
        blendMode = BlendMode.DstIn,
    )
    scope.drawRect(
        brush = Brush.verticalGradient(colorStops = arrayOf(0.55f to Color.Black, 1f to faded), startY = top, endY = top + h),
        topLeft = Offset(left, top),
        size = Size(w, h),
        blendMode = BlendMode.DstIn,
    )
    // Optionally fade the tile's top 24dp as well.
    if (fadeTop && h > 0f) scope.drawRect(
        brush = Brush.verticalGradient(colorStops = arrayOf(0f to faded, (with(scope) { 24.dp.toPx() } / h).coerceAtMost(1f) to Color.Black), startY = top, endY = top + h),
        topLeft = Offset(left, top), size = Size(w, h), blendMode = BlendMode.DstIn,
    )
    canvas.restore()
    scope.drawContext.size = size
    scope.drawContext.canvas.restore()
}

/**
 * Draws [art] cover-fit into the `w`×`h` box at (`left`, `top`), shifted along the spare space by the bias
 * (`bx`, `by`), where 0 centres it and -1 / 1 align it to either side.
 */
private fun drawCropped(scope: DrawScope, art: Painter, left: Float, top: Float, w: Float, h: Float, bx: Float, by: Float, alpha: Float) {
    if (alpha <= 0.001f) return
    val size = art.intrinsicSize.takeIf { it != Size.Unspecified && it.width > 0f && it.height > 0f } ?: return
    val s = max(w / size.width, h / size.height)
    val dw = size.width * s
    val dh = size.height * s
    // The bias scales the spare space, which is zero or negative under cover-fit. bx = -1 puts ox
    // at left, 0 centres the art, and 1 aligns its right edge with the box's.
    val ox = (w - dw) / 2f * (bx + 1f) + left
    val oy = top + (h - dh) / 2f * (by + 1f)
    scope.drawContext.transform.translate(ox, oy)
    with(art) { scope.draw(size = Size(dw, dh), alpha = alpha) }
    scope.drawContext.transform.translate(-ox, -oy)
}

/** True when the painter is null or has a concrete, positive intrinsic size. */
fun Painter?.ready(): Boolean =
    this == null || (intrinsicSize.let { it != Size.Unspecified && it.width > 0f && it.height > 0f })
