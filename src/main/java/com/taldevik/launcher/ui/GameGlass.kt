package com.taldevik.launcher.ui

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import androidx.compose.animation.core.EaseInOutSine
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.Coil
import coil.compose.AsyncImage
import coil.compose.rememberAsyncImagePainter
import coil.request.ImageRequest
import coil.size.Precision
import kotlin.math.max

/** Horizontal anchor of the cover crop: 0 = left edge, 1 = right edge. */
private const val AmbientBiasX = 0.6f

/** Vertical anchor of the cover crop: 0 = top edge, 1 = bottom edge. */
private const val AmbientBiasY = 0.05f

/** Decode size of the ambient wash image. */
private const val AmbientPixels = 6

/** Decode size of the brightness sample. */
private const val SamplePixels = 8

/** How strongly chroma pulls the brightness score down. */
private const val SaturationWeight = 0.6

/** Whether buttons use full pill shapes. */
val LocalPillButtons = compositionLocalOf { false }

/** Whether button borders draw as a gradient ring. */
val LocalGradientOutline = compositionLocalOf { false }

/** The backdrop that [Modifier.glass] samples; published by [GameBackdrop]. */
val LocalGlass = compositionLocalOf<GlassBackdrop?> { null }

/** Ambient filter for dark themes: more saturated, dimmed to 55%. */
private val DarkAmbient: ColorFilter = ColorFilter.colorMatrix(
    ColorMatrix().apply {
        // The 0.55 scale is the same on R, G and B with no offsets, so it commutes with the
        // saturation matrix and the product order does not matter.
        setToSaturation(1.3f)
        timesAssign(
            ColorMatrix(
                floatArrayOf(
                    0.55f, 0f, 0f, 0f, 0f,
                    0f, 0.55f, 0f, 0f, 0f,
                    0f, 0f, 0.55f, 0f, 0f,
                    0f, 0f, 0f, 1f, 0f,
                ),
            ),
        )
    },
)

/** Ambient filter for light themes: slightly more saturated. */
private val LightAmbient: ColorFilter = ColorFilter.colorMatrix(
    ColorMatrix().apply { setToSaturation(1.1f) },
)

/**
 * These bounds are also used as the height of the placeholder band when there is no art.
 */
private val ArtMin = 220.dp
private val ArtMax = 340.dp

/** Draws [painter] scaled to cover [into], anchored by the ambient bias and clipped to [into]. */
private fun DrawScope.drawCover(painter: Painter, into: Size, filter: ColorFilter?) {
    val src = painter.intrinsicSize
    // A painter without a loaded image reports no intrinsic size; nothing is drawn until it does.
    if (src == Size.Unspecified) return
    // Empty source or target sizes would divide by zero or draw nothing.
    if (src.width <= 0f || src.height <= 0f || into.width <= 0f || into.height <= 0f) return
    // Cover scale. A 6x6 wash into a 1080x600 area scales by 180 to 1080x1080.
    val scale = max(into.width / src.width, into.height / src.height)
    val w = src.width * scale
    val h = src.height * scale
    clipRect(0f, 0f, into.width, into.height) {
        // The overflow is negative, so the bias picks how much is cut from each side. In the
        // example x moves by 0 and y by (600 - 1080) x 0.05 = -24.
        translate((into.width - w) * AmbientBiasX, (into.height - h) * AmbientBiasY) {
            with(painter) { draw(Size(w, h), colorFilter = filter) }
        }
    }
}

/** A tiny exact-size request for the ambient wash, cached under its own key; null without a model. */
private fun ambientRequest(ctx: Context, model: Any?): ImageRequest? =
    if (model == null) null
    else ImageRequest.Builder(ctx).data(model).size(AmbientPixels, AmbientPixels).precision(Precision.EXACT)
        .memoryCacheKey("wash:$model").build()

/**
 * Brightness score of [art]: the mean luminance of a tiny sample, less
 * [SaturationWeight] times its mean chroma, clamped at zero. Saturated colors
 * read darker than their luminance suggests. 0.3 until the sample has loaded.
 */
@Composable
fun rememberArtBrightness(art: Any?): Float {
    val ctx = LocalContext.current
    // The request is unwrapped so the sample and its cache key follow the underlying data, not the
    // request object.
    val model = (art as? ImageRequest)?.data ?: art
    val lum by produceState(0.3f, model) {
        if (model == null) return@produceState
        // getPixel below cannot read a hardware bitmap, so the sample must decode to a software
        // bitmap.
        val bmp =
            Coil.imageLoader(ctx)
                .execute(
                    ImageRequest.Builder(ctx).data(model).size(SamplePixels, SamplePixels)
                        .precision(Precision.EXACT).allowHardware(false)
                        .memoryCacheKey("lum:$model").build(),
                )
                .drawable
                ?.let { it as? BitmapDrawable }
                ?.bitmap ?: return@produceState
        var s = 0.0
        var c = 0.0
        for (y in 0 until bmp.height) for (x in 0 until bmp.width) {
            val px = Color(bmp.getPixel(x, y))
            val mx = maxOf(px.red, px.green, px.blue)
            s += px.luminance()
            // Chroma is the spread over the maximum channel. Black pixels are skipped to avoid
            // dividing by zero.
            if (mx > 0f) c += ((mx - minOf(px.red, px.green, px.blue)) / mx).toDouble()
        }
        // Score = (luminance sum - 0.6 x chroma sum) / pixel count. An all-pure-red sample gives
        // 0.2126 - 0.6 and clamps to 0. Mid grey has no chroma and keeps its luminance. White
        // gives 1.
        value = ((s - c * SaturationWeight) / (bmp.width * bmp.height)).toFloat().coerceAtLeast(0f)
    }
    return lum
}

/**
 * The backdrop stage behind [content]. It paints the ambient wash of
 * [ambient] (or [art] when [ambient] is null) — or the generated placeholder
 * gradient for [placeholderSeed] when there is no art — under a theme-tinted
 * layer, fades the top by [fadeTop] and the bottom through the backdrop, and
 * lays the hero art over it when [art] is set. The backdrop is published
 * through [LocalGlass] for [Modifier.glass].
 *
 * [onArtPlaced] gets the art's bounds in root coordinates; without art it gets
 * a band of the minimum art height at the top of the stage, and null when that
 * branch leaves.
 */
@Composable
fun GameBackdrop(
    art: Any?,
    ambient: Any?,
    placeholderSeed: Float,
    fadeTop: Boolean,
    modifier: Modifier = Modifier,
    onArtPlaced: (Rect?) -> Unit = {},
    blur: Dp = 0.dp,
    content: @Composable () -> Unit,
) {
    val ctx = LocalContext.current
    val bg = MaterialTheme.colorScheme.background
    val glass = remember { GlassBackdrop() }
    glass.light = bg.luminance() > 0.5f
    // Keyed on the model in use so the painter keeps its request across recompositions.
    val ambientRequest = remember(ambient ?: art) { ambientRequest(ctx, ambient ?: art) }
    val painter = rememberAsyncImagePainter(ambientRequest)

    // With no model the painter is unpublished, so the stage draws the placeholder and glass
    // surfaces sample that instead.
    glass.painter = if (ambient != null || art != null) painter else null
    val fade = 24.dp
    val minBlur = with(LocalDensity.current) { ArtMin.toPx() }
    Box(
        modifier
            .fillMaxWidth()
            .onGloballyPositioned {
                glass.coords = it
                // Glass surfaces skip sampling until the stage has been placed once.
                if (!glass.ready) glass.ready = true
                if (art == null) {
                    val bounds = it.boundsInRoot()
                    // Without art the band is ArtMin tall, measured from the stage's top edge.
                    onArtPlaced(Rect(bounds.left, bounds.top, bounds.right, bounds.top + minBlur))
                }
            },
        contentAlignment = Alignment.TopStart,
    ) {
        // Leaving the no-art branch clears the placeholder band, so the receiver never keeps a
        // stale band once art appears.
        DisposableEffect(art == null) { onDispose { if (art == null) onArtPlaced(null) } }
        // Without art the hero does not drift.
        if (art == null) SideEffect {
            StoresMotion.heroFadeTop = fadeTop
            StoresMotion.heroDrift = { 0f }
        }
        // Offscreen so the DstIn top fade masks only the stage's own layers.
        Box(
            Modifier.matchParentSize().graphicsLayer {
                compositingStrategy = CompositingStrategy.Offscreen
            }
            .drawWithContent {
                if (glass.painter == null) {
                    drawRect(artBrush(placeholderSeed), alpha = 0.55f)
                } else {
                    glass.paint(this, size)
                }
                // A theme-tinted layer over the art or placeholder: 70% in light themes, 58% in
                // dark.
                drawRect(bg.copy(alpha = if (glass.light) .7f else .58f))
                if (fadeTop) {
                    drawRect(
                        Brush.verticalGradient(0f to Color.Transparent, (fade.toPx() / size.height).coerceAtMost(.5f) to Color.Black),
                        blendMode = BlendMode.DstIn,
                    )
                }
                glass.fadeBottom(this, size)
            },
        )
        if (art != null) ArtLayer(art, ambient ?: art, fadeTop, blur, onArtPlaced)
        // Only content sees the backdrop; the art layer is drawn outside this provider.
        CompositionLocalProvider(LocalGlass provides glass) { content() }
    }
}

/** The hero art: cropped, masked at its edges, optionally blurred and shaded by [HeroLook]. */
@Composable
private fun ArtLayer(art: Any, brightness: Any?, fadeTop: Boolean, blur: Dp, onPlaced: (Rect?) -> Unit) {
    val bg = MaterialTheme.colorScheme.background
    val light = bg.luminance() > 0.5f
    val look = HeroLook(rememberArtBrightness(brightness), light, bg)
    val dim = look.dim
    val pale = look.pale
    val filter = remember(dim) {
        // Scales R, G and B by the look's dim, leaving alpha untouched.
        ColorFilter.colorMatrix(
            ColorMatrix(
                floatArrayOf(
                    dim,
                    0f,
                    0f,
                    0f,
                    0f,
                    0f,
                    dim,
                    0f,
                    0f,
                    0f,
                    0f,
                    0f,
                    dim,
                    0f,
                    0f,
                    0f,
                    0f,
                    0f,
                    1f,
                    0f,
                ),
            )
        )
    }
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Art height is 40% of the width, kept within 220 to 340 dp. A 400 dp width gives 220 dp,
        // and a 1000 dp width gives 340 dp.
        val h = (maxWidth * 0.4f).coerceIn(ArtMin, ArtMax)
        // The published placement leaves with the art.
        DisposableEffect(Unit) { onDispose { onPlaced(null) } }
        // Offscreen so the DstIn masks cut only the art and its shade, not the stage below.
        Box(
            Modifier.fillMaxWidth().height(h).onGloballyPositioned { onPlaced(it.boundsInRoot()) }
                .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
                .drawWithContent {
                    drawContent()
                    val ink = Color.Black
                    // Fades in from the left edge.
                    drawRect(Brush.horizontalGradient(0.08f to Color.Transparent, 0.55f to ink), blendMode = BlendMode.DstIn)
                    // Fades out toward the bottom.
                    drawRect(Brush.verticalGradient(0.55f to ink, 1f to Color.Transparent), blendMode = BlendMode.DstIn)
                    if (fadeTop) {
                        drawRect(
                            Brush.verticalGradient(0f to Color.Transparent, (24.dp.toPx() / size.height) to ink),
                            blendMode = BlendMode.DstIn,
                        )
                    }
                },
        ) {
            // With motion scaled to zero no transition runs and the drift stays at 0.
            val t = if (Motion.scale == 0f) null
                    else rememberInfiniteTransition(label = "heroDrift").animateFloat(0f, 1f, infiniteRepeatable(tween(18_000, easing = EaseInOutSine), RepeatMode.Reverse), label = "heroDriftT")
            SideEffect {
                StoresMotion.heroFadeTop = fadeTop
                // The lambda reads t at call time, so readers get the live drift value.
                StoresMotion.heroDrift = { t?.value ?: 0f }
            }
            AsyncImage(
                model = art,
                contentDescription = null,
                modifier =
                    Modifier.matchParentSize()
                        .graphicsLayer {
                            // Slow zoom and pan driven by the drift progress.
                            val tr = t?.value ?: 0f
                            val zoom = HeroDrift.zoom(tr)
                            scaleX = zoom
                            scaleY = zoom
                            // At full drift the image shifts 4% of its width left and 3% of its
                            // height down.
                            translationX = size.width * -0.04f * tr
                            translationY = size.height * 0.03f * tr
                            transformOrigin = TransformOrigin(0.72f, 0.33f)
                        }
                        .then(if (blur > 0.dp) Modifier.blur(blur) else Modifier),
                alignment = BiasAlignment(0.45f, -0.35f),
                contentScale = ContentScale.Crop,
                colorFilter = filter,
            )
            // The shade sits inside the masked layer, so it fades with the art.
            Box(
                Modifier.matchParentSize().drawBehind { with(look) { shade(size, 1f) } },
            )
        }
    }
}

/**
 * A frosted-glass surface: the [LocalGlass] backdrop sampled under this node,
 * a wash of the theme background and a hairline ring. Without a backdrop on
 * the tree it is a plain surface with a line border instead.
 *
 * [tint] raises the wash and ring opacity in dark mode.
 */
@Composable
fun Modifier.glass(shape: Shape, tint: Float = 0f): Modifier {
    val backdrop = LocalGlass.current
    val colors = MaterialTheme.colorScheme
    val lines = LocalPalette.current
    if (backdrop == null) {
        // Without a backdrop the surface is flat, with a palette line border in place of the ring.
        return this.clip(shape).background(colors.surface).border(1.dp, lines.line2, shape)
    }
    val light = backdrop.light
    // tint adds to the wash opacity only in dark mode.
    val wash = colors.background.copy(alpha = (if (light) 0.62f else .46f + tint))
    val ring = if (light) Color.Black.copy(alpha = .1f) else Color.White.copy(alpha = .12f + tint)
    // A plain holder, so the draw always sees the latest coordinates without them being state.
    val self = remember { arrayOfNulls<LayoutCoordinates>(1) }
    // Bumped whenever the surface moves over the backdrop, so the draw below re-runs.
    var moves by remember { mutableIntStateOf(0) }
    // Last offset, packed as x in the high and y in the low 32 bits.
    val packed = remember { longArrayOf(Long.MIN_VALUE) }
    return this.clip(shape)
        .onGloballyPositioned {
            self[0] = it
            val off = backdrop.offsetOf(it)
            if (off != null) {
                // Fractional pixels are dropped, so sub-pixel moves never bump. Masking y keeps a
                // negative y from filling the high half with sign bits: x = 10, y = -5 packs to
                // 0x0000000AFFFFFFFB.
                val v = (off.x.toLong() shl 32) or (off.y.toLong() and 0xFFFFFFFFL)
                if (v != packed[0]) {
                    packed[0] = v
                    moves++
                }
            }
        }
        .drawBehind {
            val bs = backdrop.coords?.size
            // Reading moves here ties this draw to that state, so a bump from onGloballyPositioned
            // redraws the sampled backdrop without recomposing.
            if (moves >= 0 && backdrop.ready && bs != null) {
                val sc = self[0]
                val off = backdrop.offsetOf(sc)
                if (off != null) {
                    val area = Size(bs.width.toFloat(), bs.height.toFloat())
                    val canvas = drawContext.canvas
                    val saveRect = Rect(0f, 0f, size.width, size.height)
                    // The backdrop is painted into its own layer bounded by this surface.
                    canvas.saveLayer(saveRect, Paint())
                    // Paint the backdrop shifted so its part under this surface lines up.
                    val ox = -off.x
                    val oy = -off.y
                    drawContext.transform.translate(ox, oy)
                    backdrop.paint(this, area)
                    backdrop.fadeBottom(this, area)
                    // Undoes the shift before the layer is restored, so later drawing is not
                    // offset.
                    drawContext.transform.translate(-ox, -oy)
                    canvas.restore()
                }
            }
            // The wash is drawn even when no backdrop could be sampled.
            drawRect(color = wash)
        }
        .border(1.dp, ring, shape)
}

/**
 * The stage a [GameBackdrop] publishes for [Modifier.glass]: its ambient [painter], where it sits
 * ([coords]), whether it has been placed once ([ready]) and whether the theme is [light].
 */
class GlassBackdrop {
    var light = false
    var painter: Painter? = null
    var coords: LayoutCoordinates? = null
    var ready by androidx.compose.runtime.mutableStateOf(false)

    /** Draws the ambient wash covering [into]. */
    fun paint(scope: DrawScope, into: Size) {
        val p = painter ?: return
        scope.drawCover(p, into, if (light) LightAmbient else DarkAmbient)
    }

    /** Fades the lower third of what was drawn into [into] out to nothing. */
    fun fadeBottom(scope: DrawScope, into: Size) {
        scope.drawRect(
            Brush.verticalGradient(0.66f to Color.Black, 1f to Color.Transparent, startY = 0f, endY = into.height),
            size = into,
            blendMode = BlendMode.DstIn,
        )
    }

    /** Where [other] sits relative to this stage, or null while either is not placed. */
    fun offsetOf(other: LayoutCoordinates?): Offset? {
        val stage = coords?.takeIf { it.isAttached } ?: return null
        val self = other?.takeIf { it.isAttached } ?: return null
        return stage.localPositionOf(self, Offset.Zero)
    }
}
