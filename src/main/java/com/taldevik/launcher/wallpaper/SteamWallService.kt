/*
 * Runs a live wallpaper that draws a rotated grid of rounded tiles whose columns scroll in
 * alternating directions, filled with decoded library cover bitmaps once any have loaded. Every
 * engine callback hands its work to one background HandlerThread, and the Choreographer is only
 * obtained there, so frame callbacks, cover loading and drawing all run on that thread in post
 * order. A surfaceLive flag, guarded by a lock that draw also holds, stops drawing and frame
 * re-posting once the surface goes away. WallPrefs is read on every frame, so FPS and speed
 * changes apply at once.
 */
package com.taldevik.launcher.wallpaper

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.service.wallpaper.WallpaperService
import android.view.Choreographer
import android.view.SurfaceHolder

import androidx.compose.ui.graphics.toArgb

import com.taldevik.launcher.frontend.Library
import com.taldevik.launcher.ui.Palette
import com.taldevik.launcher.ui.Themes

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Live wallpaper: a tilted, drifting sheet of cover tiles, redrawn at the user-set FPS
 * ([framesPerSecond]).
 */
class SteamWallService : WallpaperService() {

    override fun onCreateEngine(): Engine = WallEngine()

    private inner class WallEngine : Engine() {

        // Single worker thread; everything posted below runs here in FIFO order, which redrawNow
        // relies on.
        private val thread = HandlerThread("steam-wall").apply { start() }
        private val handler = Handler(thread.looper)
        // Set lazily in startTicking, which only runs on the worker, so Choreographer.getInstance
        // binds to the worker's looper.
        private var choreographer: Choreographer? = null
        private var visible = false
        private var surfaceLive = false
        // Frame-clock time of the last drawn frame, used only by the FPS cap; lastFrame drives the
        // drift separately, in uptime milliseconds.
        private var lastDrawNanos = 0L
        /**
         * The user-chosen cadence, read live so Settings changes apply without recreating the engine.
         * 0 = match the display, otherwise a fixed FPS the display's frame clock is downsampled to.
         */
        private fun framesPerSecond(): Int = WallPrefs.fps(applicationContext)

        // Paints, rect and path are reused on every frame rather than allocated per tile.
        private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
        private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
        private val rect = RectF()
        private val clip = Path()
        private val art = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

        // Volatile because onDestroy clears it from the engine's calling thread while the worker
        // reads it.
        @Volatile private var covers: List<Bitmap> = emptyList()
        // Guards surfaceLive and is held for the whole of draw, so onSurfaceDestroyed and
        // onDestroy wait for an in-progress frame to be posted.
        private val lock = Any()

        // Drift position as a fraction of one vertical period, kept in [0, 1).
        private var phase = 0f
        // 0 means no previous frame, so the first render does not advance phase.
        private var lastFrame = 0L

        private val redraw = Runnable { draw() }

        private val tick = object : Choreographer.FrameCallback {
            override fun doFrame(frameTimeNanos: Long) {
                if (!visible) return
                // FPS cap: downsample the real frame clock to the target rate (0 = every frame). We
                // still sync to the vsync, but only redraw when [interval] has elapsed, so a 120Hz
                // panel does the drawing at 30fps instead of 120.
                val interval = if (WallPrefs.fps(applicationContext) == 0) 0L
                               else 1_000_000_000L / framesPerSecond()
                // At 30 fps the interval is 33,333,333 ns, less slack 31,333,333; on a 120 Hz
                // panel frames arrive about 8.33 ms apart, so every fourth one draws.
                if (frameTimeNanos - lastDrawNanos >= interval - SLACK_NANOS) {
                    lastDrawNanos = frameTimeNanos
                    // A failed draw is swallowed so the callback is still re-posted below.
                    runCatching { draw() }
                }
                // Honour a freshly destroyed surface so we unwind rather than chase a dead Choreographer.
                if (synchronized(lock) { surfaceLive }) choreographer?.postFrameCallback(this)
            }
        }

        private fun startTicking() {
            val choreographer = choreographer ?: Choreographer.getInstance().also { choreographer = it }
            // Removing first keeps at most one pending callback when ticking restarts.
            choreographer.removeFrameCallback(tick)
            choreographer.postFrameCallback(tick)
        }

        private fun stopTicking() {
            choreographer?.removeFrameCallback(tick)
        }

        override fun onCreate(surfaceHolder: SurfaceHolder) {
            // Until this finishes, covers stays empty and tiles draw as plain outlined cards.
            handler.post { covers = loadCovers() }
        }

        private fun loadCovers(): List<Bitmap> {
            // Tile width in pixels, the smallest width the decoded bitmap is allowed to shrink to.
            val maxDim = (TILE_W_DP * resources.displayMetrics.density).toInt()
            val files = runCatching {
                Library.steamLibraryArt(applicationContext)
                    .distinctBy { it.first }
                    .shuffled()
                    .take(MAX_COVERS)
            }.getOrDefault(emptyList())
            // A file whose decode throws or returns null is dropped.
            return files.mapNotNull { (_, file) ->
                runCatching {
                    val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    BitmapFactory.decodeFile(file.path, opts)
                    var sample = 1
                    // With maxDim 336 and a 1200 px image: 600 ≥ 336 gives sample 2, then 300 <
                    // 336 stops, so it decodes at 600 px wide.
                    while (opts.outWidth / (sample * 2) >= maxDim) sample *= 2
                    BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply {
                        inSampleSize = sample
                        // RGB_565 takes two bytes per pixel and has no alpha.
                        inPreferredConfig = Bitmap.Config.RGB_565
                    })
                }.getOrNull()
            }
        }

        override fun onVisibilityChanged(visible: Boolean) {
            handler.post {
                this.visible = visible
                stopTicking()
                if (visible) {
                    // Resetting lastFrame keeps the hidden time out of phase, so the sheet resumes
                    // where it stopped.
                    lastFrame = SystemClock.uptimeMillis()
                    startTicking()
                }
            }
        }

        override fun onSurfaceCreated(holder: SurfaceHolder) {
            // Set on the calling thread so the flag is already true when the ticks posted below
            // check it.
            synchronized(lock) { surfaceLive = true }
            handler.post {
                stopTicking()
                if (visible) startTicking()
            }
        }

        override fun onSurfaceRedrawNeeded(holder: SurfaceHolder) = redrawNow()

        override fun onSurfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            // Drops any queued redraw so a burst of size changes leaves one pending.
            handler.removeCallbacks(redraw)
            handler.post(redraw)
        }

        override fun onSurfaceDestroyed(holder: SurfaceHolder) {
            stopTicking()
            handler.removeCallbacks(redraw)
            // Taking the lock waits out a draw in progress; stopTicking is repeated on the worker,
            // where the Choreographer lives.
            synchronized(lock) { surfaceLive = false }
            handler.post { stopTicking() }
        }

        override fun onDestroy() {
            synchronized(lock) { surfaceLive = false }
            handler.post {
                visible = false
                stopTicking()
                handler.removeCallbacks(redraw)
            }
            // quitSafely still runs the cleanup posted just above, since it was queued before the
            // quit.
            thread.quitSafely()
            covers = emptyList()
        }

        private fun redrawNow() {
            // The countdown is queued after redraw, so FIFO order releases the caller only once
            // the frame is done, or after REDRAW_WAIT_MS.
            val done = CountDownLatch(1)
            handler.removeCallbacks(redraw)
            handler.post(redraw)
            handler.post { done.countDown() }
            done.await(REDRAW_WAIT_MS, TimeUnit.MILLISECONDS)
        }

        private fun draw() {
            synchronized(lock) {
                if (!surfaceLive || !surfaceHolder.surface.isValid) return
                val canvas = surfaceHolder.surface.lockHardwareCanvas() ?: return
                try {
                    render(canvas)
                } finally {
                    // In finally so the canvas is released even if render throws.
                    surfaceHolder.surface.unlockCanvasAndPost(canvas)
                }
            }
        }

        private fun render(canvas: Canvas) {
            val w = canvas.width.toFloat()
            val h = canvas.height.toFloat()

            val palette: Palette = Themes.current(applicationContext)
            val bg = palette.background.toArgb()
            val dp = resources.displayMetrics.density

            val tileW = TILE_W_DP * dp
            val tileH = TILE_H_DP * dp
            val gap = GAP_DP * dp
            val corner = 10f * dp

            val theta = Math.toRadians(TILT.toDouble())
            val cos = Math.cos(theta).toFloat()
            val sin = Math.sin(theta).toFloat()
            // Bounding box of the rotated screen, enlarged by EXTENT; for 1080×2400 at 13°: (1052
            // + 540) × 1.1 ≈ 1751 wide, and max(5760, 2839) = 5760 tall.
            val domainW = (w * cos + h * sin) * EXTENT
            val domainH = maxOf(2.4f * h, (w * sin + h * cos) * EXTENT)

            val xStep = tileW + gap
            // At density 3: xStep 378 gives 5 columns, yStep 546 gives 11 rows and a period of
            // 6006 px.
            val cols = ((domainW + gap) / xStep).toInt() + 1
            val yStep = tileH + gap
            val rows = ((domainH + gap) / yStep).toInt() + 1
            val period = yStep * rows

            val nowMs = SystemClock.uptimeMillis()
            if (lastFrame != 0L) {
                // At speed 1, phase covers one full period every DRIFT_MS, i.e. 50 s.
                phase = (phase + (nowMs - lastFrame) * WallPrefs.speed(applicationContext) / DRIFT_MS) % 1f
            }
            lastFrame = nowMs
            val drift = phase * period

            val cx = w / 2f
            val cy = h / 2f
            val originX = cx - domainW / 2f
            val originY = cy - domainH / 2f

            // Read once so the whole frame uses a single list.
            val sheet = covers

            canvas.drawColor(bg)
            fill.color = palette.surface.toArgb()
            stroke.color = palette.line.toArgb()
            stroke.strokeWidth = 1f * dp

            canvas.save()
            canvas.rotate(-TILT, cx, cy)
            for (c in 0 until cols) {
                val x = originX + c * xStep
                // Even columns move up and odd ones down; at phase 1 each is shifted by exactly
                // one period, i.e. rows tiles.
                val stagger = if (c % 2 == 0) -drift else drift - period
                // Twice rows so a column still fills the domain across its whole drift range.
                for (s in 0 until rows * 2) {
                    val y = originY + s * yStep + stagger
                    val tx = x + tileW / 2f - cx
                    val ty = y + tileH / 2f - cy
                    // Tile centre mapped back to screen coordinates through the canvas rotation.
                    val axisX = cx + tx * cos + ty * sin
                    val axisY = cy - tx * sin + ty * cos
                    // Skips tiles centred more than one tile height off screen; that margin
                    // exceeds the tile's half-diagonal (about 101 dp), so no visible tile is
                    // dropped.
                    if (axisX < -tileH || axisX > w + tileH || axisY < -tileH || axisY > h + tileH) continue

                    rect.set(x, y, x + tileW, y + tileH)
                    canvas.drawRoundRect(rect, corner, corner, fill)
                    if (sheet.isNotEmpty()) {
                        // Index depends on s % rows, so when phase wraps the tile that takes a
                        // slot shows the same cover and the loop is seamless.
                        val cover = sheet[(c * 5 + (s % rows) * 3) % sheet.size]
                        clip.rewind()
                        clip.addRoundRect(rect, corner, corner, Path.Direction.CW)
                        canvas.save()
                        canvas.clipPath(clip)
                        // A null source stretches the whole bitmap into the tile, ignoring aspect
                        // ratio.
                        canvas.drawBitmap(cover, null, rect, art)
                        canvas.restore()
                    }
                    canvas.drawRoundRect(rect, corner, corner, stroke)
                }
            }
            canvas.restore()
        }

    }

    private companion object {
        const val MAX_COVERS = 48
        const val TILE_W_DP = 112f
        const val TILE_H_DP = 168f
        const val GAP_DP = 14f
        const val TILT = 13f
        const val EXTENT = 1.1f
        const val DRIFT_MS = 50_000L
        const val REDRAW_WAIT_MS = 200L
        /** Lets a frame that lands a beat early still count, so vsync wobble can't drop us to half rate. */
        const val SLACK_NANOS = 2_000_000L
    }
}
