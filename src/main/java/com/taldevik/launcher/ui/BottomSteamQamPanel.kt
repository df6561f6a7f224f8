/*
 * Renders a captured page in a Compose panel, keeps those captures fresh over a CDP connection,
 * and sends touches back to the page. SteamQamPanel starts an IO loop that waits until the session
 * is READY and the panel has a measured aspect ratio. It then claims the panel through
 * SteamQam.hold and connects or refreshes the qam page, plus the main page when the fit is SPLIT.
 * After each pass it waits a period set by failures and liveness, waking early if QamFit changes.
 * Composition only reads qam.frame() and main.frame(), and MenuCanvas draws each frame and maps
 * pointer events back to CSS coordinates. When the composable leaves, a NonCancellable finally
 * block stops both pages and releases the claim.
 */
package com.taldevik.launcher.ui

import android.graphics.BitmapFactory
import android.os.SystemClock
import android.util.Base64

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize

import com.taldevik.launcher.R
import com.taldevik.launcher.session.CdpPage
import com.taldevik.launcher.session.SessionPhase
import com.taldevik.launcher.session.SessionState
import com.taldevik.launcher.session.SteamQam

import kotlin.math.roundToInt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

import org.json.JSONArray
import org.json.JSONObject

/**
 * FAST_TICK_MS is the wait while not READY or while a capture is not live, TICK_MS is the base
 * period and retry step, and MAX_RETRY_MS caps both backoffs.
 */
private const val FAST_TICK_MS = 150L
private const val MAX_RETRY_MS = 4_000L
private const val TICK_MS = 1_000L

@Composable
fun SteamQamPanel() {
    val context = LocalContext.current.applicationContext
    // The note appears only after slow turns true at 2.5 s, and then shows the unavailable text if
    // the last loop pass set failed.
    var failed by remember { mutableStateOf(false) }
    var slow by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        delay(2_500)
        slow = true
    }

    val fit = QamFit.current(context)
    val qam = QamCache.qam
    val main = QamCache.main
    val owner = remember { SteamQam.newOwner() }
    // These single-slot arrays are remembered so the IO coroutine can update them without causing
    // recomposition; shown[0] holds the current target port, and 0 means none.
    val shown = remember { intArrayOf(0) }
    val mainQamPath = remember { arrayOfNulls<String>(1) }
    val aspect = remember { FloatArray(1) }
    var modifier: Modifier = Modifier
    val panel = modifier.fillMaxSize().onSizeChanged { px ->
        if (px.height > 0) {
            // Until a layout with nonzero height is measured, aspect[0] stays 0, and both the loop
            // and the keep-alive skip hold.
            aspect[0] = px.width.toFloat() / px.height
        }
    }

    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) {
            // The keep-alive calls hold every second, independent of the main loop, whose wait can
            // grow to 4 s after failures.
            val keepAlive = launch {
                while (isActive) {
                    if (SessionState.phase == SessionPhase.READY && aspect[0] > 0f) {
                        SteamQam.hold(context, aspect[0], owner, QamFit.current(context) == QamFit.SPLIT)
                    }
                    delay(1_000)
                }
            }
            try {
                var backoff = 0L
                var fails = 0
                var shotFails = 0
                while (isActive) {
                    if (SessionState.phase != SessionPhase.READY || aspect[0] == 0f) {
                        delay(FAST_TICK_MS)
                    } else {
                        val panelFit = QamFit.current(context) == QamFit.SPLIT
                        val hold = SteamQam.hold(context, aspect[0], owner, panelFit)
                        ensureActive()

                        var ok = hold != null
                        // Pages are connected and refreshed only when hold returns a result with
                        // open equal to 2; any other value leaves ok meaning just that hold
                        // returned non-null.
                        if (hold != null && hold.open == 2) {
                            val page = qam.page
                            if (page == null || page.closed) {
                                SteamQam.target(context)?.let { target ->
                                    if (shown[0] != 0 && shown[0] != target.port) {
                                        SteamQam.stopRelay(context, shown[0])
                                    }
                                    shown[0] = target.port
                                    mainQamPath[0] = target.mainPath
                                    qam.connect(target.port, target.path)
                                    // Stopping main here forces it to reconnect on the next split
                                    // pass, using the newly stored mainPath.
                                    main.stop("JSON.stringify([innerWidth, innerHeight, devicePixelRatio, innerWidth])")
                                }
                                ensureActive()
                            }
                            // ok depends on whether the qam page is open after the connect
                            // attempt, not on whether hold succeeded.
                            ok = qam.page?.closed == false
                            val full = !hold.top && (QamFit.current(context) == QamFit.FULL || panelFit)
                            qam.refresh(QamLayout.contentScript(full, !hold.top))
                            val mainPath = mainQamPath[0]
                            if (panelFit && mainPath != null) {
                                val now = SystemClock.elapsedRealtime()
                                val mainPage = main.page
                                // Reconnect backoff grows with consecutive failures: fails 0 gives
                                // 1000 ms, 1 gives 2000 ms, 2 or more gives 4000 ms, and a success
                                // resets it to 0.
                                if ((mainPage == null || mainPage.closed) && now >= backoff) {
                                    if (main.connect(shown[0], mainPath)) {
                                        fails = 0
                                    } else {
                                        backoff = now + minOf(TICK_MS shl minOf(fails, 2), MAX_RETRY_MS)
                                        fails++
                                    }
                                }
                                main.refresh("JSON.stringify([innerWidth, innerHeight, devicePixelRatio, innerWidth])")
                            } else if (!panelFit) {
                                main.stop("JSON.stringify([innerWidth, innerHeight, devicePixelRatio, innerWidth])")
                            }
                        }

                        failed = !ok
                        // shotFails counts consecutive failed passes, so the retry period becomes
                        // 1000, 2000, then 4000 ms for the third and later failures.
                        shotFails = if (ok) 0 else shotFails + 1
                        // A short tick is used while the qam capture is not live, or in split when
                        // the main page is open but its capture is not live.
                        val quick = !qam.live.get() ||
                            (panelFit && !main.live.get() && main.page?.closed == false)
                        val period = when {
                            !ok -> minOf(TICK_MS shl minOf(shotFails - 1, 2), MAX_RETRY_MS)
                            quick -> FAST_TICK_MS
                            else -> TICK_MS
                        }
                        val fitAtCapture = QamFit.current(context)
                        // The wait ends after period, or earlier once QamFit.current returns a
                        // value other than the one taken just before waiting, so a layout switch
                        // gets an immediate pass.
                        withTimeoutOrNull(period) {
                            snapshotFlow { QamFit.current(context) }.first { it != fitAtCapture }
                        }
                    }
                }
            } finally {
                // The coroutine is already cancelled here, so NonCancellable lets the suspending
                // cleanup run. The keep-alive is joined first so it cannot call hold again after
                // release.
                withContext(NonCancellable) {
                    keepAlive.cancelAndJoin()
                    qam.stop(QamLayout.contentScript(false))
                    main.stop("JSON.stringify([innerWidth, innerHeight, devicePixelRatio, innerWidth])")
                    SteamQam.release(context, shown[0], owner)
                }
            }
        }
    }

    val frame = qam.frame()
    // With no qam frame yet, only the delayed status note is shown. The early return skips layout.
    if (frame == null) {
        Box(modifier = panel, contentAlignment = Alignment.TopStart) {
            if (slow) {
                PanelNote(stringResource(if (failed) R.string.bottom_qam_unavailable else R.string.achievements_reading))
            }
        }
        return
    }
    if (fit != QamFit.SPLIT) {
        MenuCanvas(frame, fit.align, panel) { qam.page }
    } else {
        val mainFrame = main.frame()
        // The two canvases split the width in proportion to their CSS widths. For example, 240 and
        // 360 give 40% and 60%; 240 is used while the main page has no frame.
        val mainWeight = mainFrame?.cssWidth ?: 240f
        Row(
            modifier = panel,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            val mainModifier = Modifier.weight(mainWeight).fillMaxHeight()
            if (mainFrame != null) {
                MenuCanvas(mainFrame, -1, mainModifier) { main.page }
            } else {
                // Before the main frame arrives, its slot is filled with the qam frame's
                // background colour, keeping the qam half in place.
                Box(modifier = mainModifier.background(frame.fill))
            }
            MenuCanvas(
                frame,
                -1,
                Modifier.weight(frame.cssWidth).fillMaxHeight(),
            ) { qam.page }
        }
    }
}

@Composable
private fun MenuCanvas(frame: QamFrame, align: Int, modifier: Modifier, page: () -> CdpPage?) {
    BoxWithConstraints(modifier = modifier.background(frame.fill)) {
        val density = LocalDensity.current
        val widthPx = with(density) { maxWidth.toPx() }
        val heightPx = with(density) { maxHeight.toPx() }
        val (scale, offsetX) = QamLayout.fit(widthPx, heightPx, frame.contentRight, frame.cssHeight, align)
        // These keys are the inputs to fit and the bounds check; when one changes, the handler
        // restarts, and its finally cancels any open touch.
        val touchModifier = Modifier.fillMaxSize().pointerInput(
            frame.cssWidth,
            frame.contentRight,
            frame.cssHeight,
            widthPx,
            heightPx,
            align,
        ) {
            var held = false
            // heldPage is fixed at press time, so moves and the end of a gesture go to the same
            // page even if page() changes mid-gesture.
            var heldPage: CdpPage? = null
            try {
                awaitPointerEventScope {
                    while (true) {
                        val event = awaitPointerEvent()
                        val change = event.changes.firstOrNull() ?: continue
                        val (cssX, cssY) = QamLayout.toCss(change.position.x, change.position.y, scale, offsetX)
                        val kind = when (event.type) {
                            PointerEventType.Press -> {
                                // A press outside the drawn content is dropped, and since held
                                // stays false, the moves and release that follow are dropped too.
                                if (cssX !in 0f..frame.contentRight || cssY !in 0f..frame.cssHeight) null else "touchStart"
                            }
                            PointerEventType.Move -> "touchMove"
                            PointerEventType.Release -> "touchEnd"
                            else -> null
                        } ?: continue
                        if (kind != "touchStart" && !held) continue
                        if (kind == "touchStart") heldPage = page()
                        held = kind != "touchEnd"
                        // touchEnd carries an empty touchPoints array, since no finger remains
                        // down.
                        val points = if (kind == "touchEnd") {
                            JSONArray()
                        } else {
                            JSONArray().put(JSONObject().put("x", cssX).put("y", cssY))
                        }
                        heldPage?.send(
                            "Input.dispatchTouchEvent",
                            JSONObject().put("type", kind).put("touchPoints", points),
                        )
                        // heldPage is cleared after the end is sent, so a later gesture always
                        // reads page() again.
                        if (!held) heldPage = null
                        change.consume()
                    }
                }
            } finally {
                // This runs when the pointer handler is cancelled or restarted during a gesture,
                // so the page receives touchCancel instead of keeping a touch down.
                if (held) {
                    heldPage?.send(
                        "Input.dispatchTouchEvent",
                        JSONObject().put("type", "touchCancel").put("touchPoints", JSONArray()),
                    )
                }
            }
        }
        Canvas(modifier = touchModifier) {
            // The source width converts CSS to image pixels and is clamped to the image. For
            // example, contentRight 300 at pxPerCss 2.0 gives 600 px.
            val srcRight = (frame.contentRight * frame.pxPerCss).roundToInt().coerceAtMost(frame.image.width)
            drawImage(
                image = frame.image,
                srcOffset = IntOffset.Zero,
                srcSize = IntSize(srcRight, frame.image.height),
                dstOffset = IntOffset(offsetX.roundToInt(), 0),
                dstSize = IntSize(
                    (frame.contentRight * scale).roundToInt(),
                    (frame.cssHeight * scale).roundToInt(),
                ),
                filterQuality = FilterQuality.Medium,
            )
        }
    }
}

/**
 * Returns null when the Base64 input is invalid or the decoded bytes are not a readable image.
 */
internal fun decodeFrame(data: String): ImageBitmap? = runCatching {
    val bytes = Base64.decode(data, Base64.DEFAULT)
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
}.getOrNull()
