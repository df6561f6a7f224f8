package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.taldevik.launcher.R
import com.taldevik.launcher.frontend.Library
import com.taldevik.launcher.frontend.LibraryCache
import kotlin.math.hypot
import kotlin.math.max

/** Where the loading throbber's ball sits (centre and radius, root coordinates), shared with the
 *  session overlay so the leave flood can start from it; null until the throbber is laid out. */
object ThrobberSpot {
    var ball by mutableStateOf<Pair<Offset, Float>?>(null)
}

/** The ball of a throbber laid out at [rect]: its centre, and a radius of a tenth of its width. */
internal fun throbberBall(rect: Rect): Pair<Offset, Float> =
    Offset(rect.center.x, rect.center.y - (rect.width / 2f - rect.width / 10f)) to rect.width / 10f

/** The Steam games behind the loading screen's capsule wall: the cached library, read as is. */
internal fun readSteamGames(context: Context): List<Library.SteamGame> = LibraryCache.load(context)

/**
 * The app logo with a ball circling it; [animate] false holds it still (ended, or while a flood
 * plays).
 */
@Composable
internal fun LogoThrobber(modifier: Modifier, animate: Boolean) {
    val pal = LocalPalette.current
    val reduceMotion = Motion.scale == 0f
    val turn = rememberInfiniteTransition(label = "throbber")
    val angle by turn.animateFloat(
        0f,
        360f,
        infiniteRepeatable(tween(1400, easing = LinearEasing), RepeatMode.Restart),
        label = "angle",
    )
    val shown = if (animate && !reduceMotion) angle else 0f
    Box(modifier.aspectRatio(1f)) {
        Image(
            painterResource(R.drawable.logo),
            contentDescription = null,
            modifier = Modifier.fillMaxSize().graphicsLayer { alpha = 0.92f },
        )
        Canvas(Modifier.fillMaxSize()) {
            val r = size.minDimension / 2f
            val ball = r / 5f
            val a = Math.toRadians(shown.toDouble() - 90.0)
            val c = Offset(size.width / 2f + (r - ball) * Math.cos(a).toFloat(), size.height / 2f + (r - ball) * Math.sin(a).toFloat())
            drawCircle(pal.signal, ball, c)
        }
    }
}

/** A flood of [color] that grows from [spot] (or the centre) to fill the screen, then calls
 *  [onEnd]. */
@Composable
internal fun FloodGather(color: Color, spot: Pair<Offset, Float>?, onEnd: () -> Unit) {
    FloodCircle(color, spot, 520, onEnd)
}

/** The leave flood: [color] spreads from [origin] (the throbber ball) or the centre, then
 *  [onEnd]. */
@Composable
fun FloodSpread(color: Color, origin: Pair<Offset, Float>?, onEnd: () -> Unit) {
    FloodCircle(color, origin, 620, onEnd)
}

@Composable
private fun FloodCircle(color: Color, spot: Pair<Offset, Float>?, durationMs: Int, onEnd: () -> Unit) {
    val progress = remember { Animatable(0f) }
    LaunchedEffect(Unit) {
        progress.animateTo(1f, tween((durationMs * Motion.scale).toInt().coerceAtLeast(1), easing = FastOutSlowInEasing))
        onEnd()
    }
    Canvas(Modifier.fillMaxSize()) {
        val center = spot?.first ?: Offset(size.width / 2f, size.height / 2f)
        val start = spot?.second ?: 0f
        // Far enough to cover the farthest corner from the centre.
        val far = max(
            max(hypot(center.x, center.y), hypot(size.width - center.x, center.y)),
            max(hypot(center.x, size.height - center.y), hypot(size.width - center.x, size.height - center.y)),
        )
        drawCircle(color, start + (far - start) * progress.value, center)
    }
}

/**
 * The quit flood: a rounded tile grows from [from] (root coordinates) to the whole screen, its
 * colour running from the first of [colors] to the second; [onStart] runs as it begins and
 * [onEnd] once the screen is covered.
 */
@Composable
fun LaunchFlood(
    from: Rect,
    onStart: () -> Unit,
    colors: Pair<Color, Color>,
    corner: Dp = 20.dp,
    onEnd: () -> Unit,
) {
    val progress = remember { Animatable(0f) }
    var size by remember { mutableStateOf(IntSize.Zero) }
    LaunchedEffect(from) {
        onStart()
        progress.animateTo(1f, tween((560 * Motion.scale).toInt().coerceAtLeast(1), easing = FastOutSlowInEasing))
        onEnd()
    }
    Canvas(Modifier.fillMaxSize().onSizeChanged { size = it }) {
        val t = progress.value
        val left = from.left * (1f - t)
        val top = from.top * (1f - t)
        val right = from.right + (this.size.width - from.right) * t
        val bottom = from.bottom + (this.size.height - from.bottom) * t
        val radius = corner.toPx() * (1f - t)
        drawRoundRect(
            lerp(colors.first, colors.second, t),
            Offset(left, top),
            Size(right - left, bottom - top),
            CornerRadius(radius, radius),
        )
    }
}
