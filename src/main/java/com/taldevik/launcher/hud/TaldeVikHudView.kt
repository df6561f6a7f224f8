/*
 * Drives the HUD from its options and from timed sampling. applyConfig turns the option string
 * into rows, scale, colours and dock, and a coroutine loop that lives only between attach and
 * detach fetches a snapshot on the IO dispatcher once a second, then hands it to relayout on the
 * main thread. relayout builds the text lines and the panel size that onMeasure reports, and
 * onDraw paints either the panel with its lines and graph or, when docked, a tab with the frame
 * rate. Touches go through the tap and pinch detectors and then the drag code; size cycling and
 * docking are only reported through listeners and take effect once the options come back through
 * applyConfig.
 */
package com.taldevik.launcher.hud

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.SystemClock
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The in-game HUD: a panel of readings (frame rate and its lows, loads, temperatures, memory,
 * battery and labels) chosen and laid out by the options [applyConfig] gets. It is dragged
 * around (unless locked), a double tap cycles its size, a long press folds it into a tab on the
 * nearest edge (or locks it, "hudHold" lock), a pinch scales it, and dragged past an edge it docks
 * there as a small tab ([dock]) that a tap opens again.
 */
class TaldeVikHudView(context: Context) : View(context) {
    /** One piece of text on a line, drawn at [x] (relative to the line's start). */
    class Glyph(val x: Float, val text: String, val color: Int)

    /**
     * Read by the refresh loop, the frame-rate rows, the tab and the graph; when it is null these
     * show dashes and the graph is skipped.
     */
    var frameStats: FrameStats? = null
    var mangoReadings: MangoReadings? = null
        set(value) {
            field = value
            // The view itself never reads this field back; it only forwards the readings to
            // metrics.
            metrics.setMangoReadings(value)
        }

    /** The readings' source. */
    val metrics = HudMetrics(context)

    /** Signalled after every refresh period. */
    val periodDone = Channel<Unit>(Channel.CONFLATED)

    /** Touches at these points go past the HUD to what is under it. */
    var passesTouchAt: (Float, Float) -> Boolean = { _, _ -> false }

    /**
     * Assigned only in applyConfig; gestures merely report a wanted dock through onDockChanged, so
     * a change shows only after it returns as the "hudDock" option.
     */
    var dock = TaldeVikHudDock.NONE
        private set
    /**
     * True from the moment a move passes the slop until the pointer lifts; while it is true a long
     * press does nothing.
     */
    var isDragging = false
        private set

    /** The full panel's size, also while docked as a tab. */
    var contentWidth = 0f
        private set
    var contentHeight = 0f
        private set

    /**
     * Every callback starts as a no-op, so the view works before any listener is set, and each
     * setter replaces the previous listener.
     */
    private var onRefresh: () -> Unit = {}
    private var onMoved: (Float, Float) -> Unit = { _, _ -> }
    private var onSizeCycled: (String) -> Unit = {}
    private var onDockChanged: (String?) -> Unit = {}
    private var onScaled: (Int) -> Unit = {}
    private var onLockChanged: (Boolean) -> Unit = {}

    /**
     * Empty until applyConfig runs, so every lookup misses; the fields below hold what applyConfig
     * derives from it.
     */
    private var options = KeyValueSet("")
    private var size = TaldeVikHudSize.FULL
    /**
     * Enabled reading keys in display order; relayout, onDraw and onFrames all read it.
     */
    private var rows: List<String> = emptyList()
    /**
     * Multiplier for every dp size, kept within 0.5–2.5; a pinch changes it live and applyConfig
     * resets it from hudScale.
     */
    private var scale = 1f
    private var locked = false
    private var labelColor = ACCENT
    private var outlineColor = ACCENT
    private var fpsDecimal = false
    private var gpuModel = ""
    private var engine = ""
    private var resolution = ""
    private var wine = ""
    private var presentedFps = 0f
    /**
     * Null until the first refresh finishes, so rows that depend on it show dashes or drop out.
     */
    private var snapshot: HudMetrics.Snapshot? = null
    private var lows = FrameStats.Lows.EMPTY
    private var tempDisplay = HudMetrics.TempDisplay.from(options)
    /**
     * Base of the TIME row, set at construction and never reset, so detaching and reattaching does
     * not restart it.
     */
    private var startedAt = SystemClock.elapsedRealtime()
    private var lines: List<List<Glyph>> = emptyList()
    /**
     * Buffer reused on every graph draw and filled by FrameStats.graph.
     */
    private val graph = FloatArray(GRAPH_POINTS)

    /**
     * Present only while attached; onDetachedFromWindow cancels and clears it.
     */
    private var scope: CoroutineScope? = null
    private var loop: Job? = null

    private val density = resources.displayMetrics.density
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private val back = Paint(Paint.ANTI_ALIAS_FLAG)
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val clock = SimpleDateFormat("HH:mm", Locale.getDefault())

    /**
     * Raw screen point at touch-down, plus the view's x and y at that moment; moves shift the view
     * by the raw delta from these.
     */
    private var downRawX = 0f
    private var downRawY = 0f
    private var startX = 0f
    private var startY = 0f
    /**
     * Decided at each ACTION_DOWN and kept for the whole gesture, so a touch that starts on a
     * pass-through point is ignored until the next down.
     */
    private var passing = false

    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean = true

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            // A tap on the docked tab opens the HUD again.
            if (dock != TaldeVikHudDock.NONE) onDockChanged(null)
            return true
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            // Only a floating panel cycles; size itself changes only when the new token comes back
            // through applyConfig.
            if (dock == TaldeVikHudDock.NONE) onSizeCycled(size.next().token)
            return true
        }

        override fun onLongPress(e: MotionEvent) {
            // A long press that arrives after a drag has begun is ignored, so a slow drag neither
            // docks nor locks.
            if (isDragging) return
            // Holding folds the HUD into a tab on the nearest edge, unless set to lock it.
            if (options["hudHold"] != "lock") {
                // nearestEdge gives null when the parent is not a View, and then nothing happens.
                if (dock == TaldeVikHudDock.NONE) nearestEdge()?.let { onDockChanged(it.token) }
                return
            }
            // In lock mode the toggle takes effect here at once, unlike size and dock, and is then
            // reported.
            locked = !locked
            performHapticFeedback(LONG_CLICK_FEEDBACK)
            onLockChanged(locked)
        }
    })

    private val pinch = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // A locked HUD ignores the pinch, but onScaleEnd still reports the unchanged scale.
            if (locked) return false
            // Example: scale 2.0 with a factor of 1.5 gives 3.0, which is kept at 2.5.
            scale = (scale * detector.scaleFactor).coerceIn(0.5f, 2.5f)
            relayout()
            return true
        }

        override fun onScaleEnd(detector: ScaleGestureDetector) {
            // Reported once per pinch in hudScale's percent units, e.g. 1.234 becomes 123.
            onScaled((scale * 100).roundToInt())
        }
    })

    fun setOnRefresh(listener: () -> Unit) { onRefresh = listener }
    fun setOnMovedListener(listener: (Float, Float) -> Unit) { onMoved = listener }
    fun setOnSizeCycledListener(listener: (String) -> Unit) { onSizeCycled = listener }
    fun setOnDockChangedListener(listener: (String?) -> Unit) { onDockChanged = listener }
    fun setOnScaledListener(listener: (Int) -> Unit) { onScaled = listener }
    fun setOnLockChangedListener(listener: (Boolean) -> Unit) { onLockChanged = listener }

    /**
     * These labels take effect at the next relayout, not at once; a blank label hides its row.
     */
    fun setGpuModel(name: String) { gpuModel = name }
    fun setEngineLabel(label: String) { engine = label }
    fun setResolution(text: String) { resolution = text }
    fun setWineVersion(version: String) { wine = version }
    fun setPresentedFps(fps: Float) { presentedFps = fps }

    /** Takes the options string ([TaldeVikHudConfig.encode]). */
    fun applyConfig(config: String) {
        options = KeyValueSet(config)
        size = TaldeVikHudSize.from(options["hudSize"])
        // Builds the map rowsFor takes: every reading key with its value (empty when absent) and,
        // only when one is stored, this size's order under "hudOrder.<token>".
        val values = TaldeVikHudConfig.ORDER.associateWith { options[it].orEmpty() } +
            listOfNotNull(options["hudOrder.${size.token}"]?.let { "hudOrder.${size.token}" to it })
        // Keeps rowsFor's order but only keys set to exactly "1"; a "0" or a missing key drops the
        // row.
        rows = TaldeVikHudSize.rowsFor(size, values).filter { options[it] == "1" }
        // Example: hudScale=300 gives 3.0, kept at 2.5; a missing or non-numeric value gives 1.0.
        scale = ((options.int("hudScale") ?: 100) / 100f).coerceIn(0.5f, 2.5f)
        locked = options["hudLocked"] == "1"
        val docked = TaldeVikHudDock.from(options["hudDock"])
        // Compared before assigning: onMeasure switches between tab and panel size on the dock,
        // and relayout requests a layout only when the content size changes.
        if (docked != dock) requestLayout()
        dock = docked
        tempDisplay = HudMetrics.TempDisplay.from(options)
        // hudOpacity is a percent: the default 80 gives alpha 80*255/100 = 204, and values out of
        // range are clamped to 0–255.
        back.color = Color.argb(((options.int("hudOpacity") ?: 80) * 255 / 100).coerceIn(0, 255), 12, 14, 20)
        labelColor = when (options["hudColor"]) { "soft" -> SOFT; "vivid" -> VIVID; else -> ACCENT }
        outlineColor = if (options["hudOutlineAccent"] == "0") Color.GRAY else ACCENT
        fpsDecimal = options["fpsDecimal"] == "1"
        // hudOutline counts fortieths of a dp: the default 40 gives 1 dp and 80 gives 2 dp.
        line.strokeWidth = ((options.int("hudOutline") ?: 40) / 40f) * density
        relayout()
    }

    /** New frames arrived: the frame-rate readings are drawn again. */
    fun onFrames() {
        // Only rows fed by frame data cause work here; otherwise, the docked tab included, the
        // display updates with the once-a-second loop.
        if (rows.any { it in LIVE_ROWS }) relayout()
    }

    /** The docked tab's size. */
    fun dockTabSize(): Pair<Float, Float> {
        // Example at density 2 and scale 1: 44 × 112 px on the left or right, and 112 × 44 for
        // top, bottom and also NONE.
        val thick = TAB_THICK * density * scale
        val long = TAB_LONG * density * scale
        return when (dock) {
            TaldeVikHudDock.LEFT, TaldeVikHudDock.RIGHT -> thick to long
            else -> long to thick
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // A new scope on each attach, on the main dispatcher, so the fields and relayout are
        // touched on the UI thread while collection moves to IO.
        val s = CoroutineScope(SupervisorJob() + Dispatchers.Main)
        scope = s
        loop = s.launch {
            while (isActive) {
                // The result of collectSnapshot is itself called here, on the IO dispatcher, and
                // yields the snapshot and the frame lows together.
                val (snap, frameLows) = withContext(Dispatchers.IO) {
                    collectSnapshot(frameStats, System.nanoTime())()
                }
                // Fields are set before onRefresh and relayout so that both see the new readings.
                snapshot = snap
                lows = frameLows
                onRefresh()
                relayout()
                // Sent after the redraw; the conflated channel keeps at most one pending signal,
                // so a slow reader never blocks the loop.
                periodDone.trySend(Unit)
                // The delay starts after the work, so each cycle lasts the collection time plus
                // one second.
                delay(PERIOD_MS)
            }
        }
    }

    override fun onDetachedFromWindow() {
        // Cancelling the scope stops the loop; periodDone stays open but gets no more signals.
        scope?.cancel()
        scope = null
        loop = null
        super.onDetachedFromWindow()
    }

    private fun relayout() {
        // Example: at scaledDensity 3 and scale 1.5 the text is 12 × 3 × 1.5 = 54 px.
        text.textSize = TEXT_SP * resources.displayMetrics.scaledDensity * scale
        val gap = size.style.labelGap * density * scale
        // The graph has no text line, and rows whose reading is null drop out too, so there can be
        // fewer lines than rows.
        val built = rows.filter { it != "showFPSGraph" }.mapNotNull { row ->
            val (label, value, color) = reading(row) ?: return@mapNotNull null
            val labelWidth = text.measureText(label)
            listOf(Glyph(0f, label, labelColor), Glyph(labelWidth + gap, value, color)).sortedWith(GlyphXComparator())
        }
        lines = built
        val pad = size.style.pad * density * scale
        val lineHeight = text.fontSpacing
        val widest = built.maxOfOrNull { glyphs -> glyphs.last().x + text.measureText(glyphs.last().text) } ?: 0f
        val graphHeight = if ("showFPSGraph" in rows) GRAPH_HEIGHT * density * scale else 0f
        // Example at density 2 and scale 1: the panel is never narrower than 192 px.
        val newWidth = (widest + pad * 2).coerceAtLeast(MIN_WIDTH * density * scale)
        val newHeight = built.size * lineHeight + graphHeight + pad * 2
        // A new measure only when the panel's size changes; the per-frame redraws skip it.
        if (newWidth.roundToInt() != contentWidth.roundToInt() || newHeight.roundToInt() != contentHeight.roundToInt()) {
            contentWidth = newWidth
            contentHeight = newHeight
            requestLayout()
        }
        // Always redraws, so changed text shows even when the size stays the same.
        invalidate()
    }

    /** Label, value and colour of one reading, or null when there is nothing to show. */
    private fun reading(row: String): Triple<String, String, Int>? {
        val s = snapshot
        val stats = frameStats
        fun temp(sensor: HudMetrics.TempSensor, c: Int?): Pair<String, Int> {
            // A missing temperature shows a dash in white.
            if (c == null) return "–" to Color.WHITE
            // Integer arithmetic: 37 °C gives 37*9/5+32 = 98 °F, with the fraction dropped.
            val shown = if (tempDisplay.fahrenheit) "${(c * 9 / 5 + 32)}°F" else "$c°C"
            val color = HudMetrics.tempColor(c.toFloat(), metrics.resolveThresholds(sensor, tempDisplay), tempDisplay, Color.WHITE)
            return shown to color
        }
        return when (row) {
            "showFPS" -> Triple("FPS", fps(stats?.fps) + if (presentedFps > 0f) " → ${presentedFps.roundToInt()}" else "", Color.WHITE)
            "showAvg" -> Triple("AVG", fps(stats?.averageFps()), Color.WHITE)
            "showLow1" -> Triple("1%", fps(lows.low1Fps), Color.WHITE)
            "showLow01" -> Triple("0.1%", fps(lows.low01Fps), Color.WHITE)
            "showLow001" -> Triple("0.01%", fps(lows.low001Fps), Color.WHITE)
            "showLatency" -> Triple("MS", stats?.let { String.format(Locale.US, "%.1f", it.frametimeMs()) } ?: "–", Color.WHITE)
            "showGpuModel" -> gpuModel.takeIf { it.isNotBlank() }?.let { Triple("GPU", it, Color.WHITE) }
            "showGPULoad" -> Triple("GPU", percent(s?.gpuPercent) + (s?.gpuClockMhz?.let { " $it MHz" } ?: ""), Color.WHITE)
            "showGpuTemp" -> temp(HudMetrics.TempSensor.GPU, s?.gpuTempC).let { Triple("GPU°", it.first, it.second) }
            "showCPUUsage" -> Triple("CPU", percent(s?.cpuPercent), Color.WHITE)
            "showPerCore" -> s?.perCorePercent?.takeIf { it.isNotEmpty() }?.let { Triple("CORES", it.joinToString(" "), Color.WHITE) }
            "showTemp" -> temp(HudMetrics.TempSensor.CPU, s?.cpuTempC).let { Triple("CPU°", it.first, it.second) }
            "showVram" -> Triple("VRAM", s?.vramText() ?: "–", Color.WHITE)
            "showRAM" -> Triple("RAM", s?.let { "${it.ramUsedText()}/${it.ramTotalText()}" } ?: "–", Color.WHITE)
            "showSwap" -> s?.takeIf { it.swapTotalBytes > 0 }?.let {
                // Bytes over 2^30: 1,610,612,736 bytes shows as "1.5G".
                Triple("SWAP", String.format(Locale.US, "%.1fG", it.swapUsedBytes / 1_073_741_824.0), Color.WHITE)
            }
            "showBattery" -> Triple("BAT", percent(s?.battery?.percent) + if (s?.battery?.charging == true) " +" else "", Color.WHITE)
            "showBatteryTemp" -> temp(HudMetrics.TempSensor.BATTERY, s?.battery?.tempC).let { Triple("BAT°", it.first, it.second) }
            "showBatteryTime" -> s?.battery?.runtimeText?.let { Triple("LEFT", it, Color.WHITE) }
            "showPower" -> Triple("W", s?.let { String.format(Locale.US, "%.1f", it.watts) } ?: "–", Color.WHITE)
            "showEngine" -> engine.takeIf { it.isNotBlank() }?.let { Triple("API", it, Color.WHITE) }
            "showDisplay", "showResolution" -> resolution.takeIf { it.isNotBlank() }?.let { Triple("RES", it, Color.WHITE) }
            "showProton" -> wine.takeIf { it.isNotBlank() }?.let { Triple("WINE", it, Color.WHITE) }
            "showNet" -> s?.let { Triple("NET", "↓${kb(it.netDownBps)} ↑${kb(it.netUpBps)}", Color.WHITE) }
            "showSession" -> Triple("TIME", duration((SystemClock.elapsedRealtime() - startedAt) / 1000), Color.WHITE)
            "showClock" -> Triple("", clock.format(Date()), Color.WHITE)
            else -> null
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The measure specs are ignored: a docked view takes the tab size, a floating one the
        // content size, at least 1 px each way.
        if (dock != TaldeVikHudDock.NONE) {
            val (w, h) = dockTabSize()
            setMeasuredDimension(w.roundToInt(), h.roundToInt())
        } else {
            setMeasuredDimension(contentWidth.roundToInt().coerceAtLeast(1), contentHeight.roundToInt().coerceAtLeast(1))
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val corner = CORNER * density * scale
        // Built from the measured size, so it is the tab when docked and the panel otherwise.
        val box = RectF(0f, 0f, width.toFloat(), height.toFloat())
        canvas.drawRoundRect(box, corner, corner, back)
        line.color = outlineColor
        canvas.drawRoundRect(box, corner, corner, line)
        if (dock != TaldeVikHudDock.NONE) {
            // The docked tab shows the frame rate only.
            val fps = fps(frameStats?.fps)
            text.textAlign = Paint.Align.CENTER
            // Shifting by half of descent plus ascent centres the text vertically in the box.
            canvas.drawText(fps, box.centerX(), box.centerY() - (text.descent() + text.ascent()) / 2, text)
            // The paint is shared with the panel text, so its alignment is put back before
            // returning.
            text.textAlign = Paint.Align.LEFT
            return
        }
        val pad = size.style.pad * density * scale
        // The first baseline sits one ascent below the top padding, since ascent is negative.
        var y = pad - text.ascent()
        for (glyphs in lines) {
            for (g in glyphs) {
                text.color = g.color
                canvas.drawText(g.text, pad + g.x, y, text)
            }
            y += text.fontSpacing
        }
        text.color = Color.WHITE
        // After the loop y is the next baseline, so y plus ascent is the top of the slot below the
        // last line.
        if ("showFPSGraph" in rows) drawGraph(canvas, pad, y + text.ascent(), width - pad * 2, GRAPH_HEIGHT * density * scale)
    }

    private fun drawGraph(canvas: Canvas, left: Float, top: Float, w: Float, h: Float) {
        val stats = frameStats ?: return
        // graph fills the buffer and returns a Long count, which is clamped to the buffer size.
        val count = stats.graph(graph).coerceAtMost(graph.size.toLong()).toInt()
        // A line needs at least two points.
        if (count < 2) return
        // The maximum is at least 1, so an all-zero graph does not divide by zero.
        val max = graph.take(count).maxOrNull()?.coerceAtLeast(1f) ?: return
        val step = w / (count - 1)
        // This changes the shared stroke paint, and onDraw sets the outline colour again before
        // each outline.
        line.color = ACCENT
        for (i in 1 until count) {
            // The maximum value lands at the top and 0 at the bottom.
            val y0 = top + h - graph[i - 1] / max * h
            val y1 = top + h - graph[i] / max * h
            canvas.drawLine(left + (i - 1) * step, y0, left + i * step, y1, line)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            passing = passesTouchAt(event.rawX, event.rawY)
        }
        if (passing) return false
        // Both detectors see every event that is not passed through, before the drag code runs.
        gestures.onTouchEvent(event)
        pinch.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downRawX = event.rawX; downRawY = event.rawY
                startX = x; startY = y
                isDragging = false
            }
            MotionEvent.ACTION_MOVE -> {
                // Moves while locked, pinching or with several fingers don't drag, but the gesture
                // stays consumed.
                if (locked || pinch.isInProgress || event.pointerCount > 1) return true
                val dx = event.rawX - downRawX
                val dy = event.rawY - downRawY
                // The slop is compared squared in px: 8 dp at density 2 is 16 px, so a move
                // farther than 16 px starts a drag.
                if (!isDragging && (dx * dx + dy * dy) > DRAG_SLOP * DRAG_SLOP * density * density) isDragging = true
                if (isDragging) {
                    // Raw coordinates keep the delta independent of the view's own movement.
                    x = startX + dx
                    y = startY + dy
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (isDragging) {
                    isDragging = false
                    // The position is reported once, when a drag ends; a tap leaves it alone.
                    onMoved(x, y)
                }
            }
        }
        return true
    }

    /**
     * Null, zero or negative values show a dash; 59.6 shows as "60", or "59.6" with fpsDecimal.
     */
    private fun fps(value: Float?): String = value?.takeIf { it > 0f }
        ?.let { if (fpsDecimal) String.format(Locale.US, "%.1f", it) else it.roundToInt().toString() } ?: "–"

    /** The parent's edge closest to the HUD. */
    private fun nearestEdge(): TaldeVikHudDock? {
        val p = parent as? View ?: return null
        // Gaps to each edge; on a tie minByOrNull keeps the first of LEFT, TOP, RIGHT and BOTTOM
        // in that order.
        return mapOf(
            TaldeVikHudDock.LEFT to x, TaldeVikHudDock.TOP to y,
            TaldeVikHudDock.RIGHT to p.width - x - width, TaldeVikHudDock.BOTTOM to p.height - y - height,
        ).minByOrNull { it.value }?.key
    }
    private fun percent(value: Int?): String = value?.let { "$it%" } ?: "–"
    /**
     * Integer division: 1536 bytes per second shows as "1K".
     */
    private fun kb(bps: Long): String = "${bps / 1024}K"
    private fun duration(seconds: Long): String = String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)

    private companion object {
        /** Accent of labels, outline and graph. */
        val ACCENT = Color.rgb(26, 159, 255)
        /** Labels in the "soft" and "vivid" HUD colours; "mid" is the accent. */
        val SOFT = Color.rgb(128, 184, 230)
        val VIVID = Color.rgb(0, 136, 255)
        // Rows whose values change with each frame; onFrames redraws only when one of them is
        // shown.
        val LIVE_ROWS = setOf("showFPS", "showFPSGraph", "showLatency")
        const val LONG_CLICK_FEEDBACK = 0
        const val PERIOD_MS = 1_000L
        const val TEXT_SP = 12f
        const val GRAPH_POINTS = FrameStats.GRAPH_FRAMES
        // GRAPH_HEIGHT through TAB_LONG are dp, multiplied by density and scale; DRAG_SLOP is
        // multiplied by density only.
        const val GRAPH_HEIGHT = 28f
        const val MIN_WIDTH = 96f
        const val CORNER = 10f
        const val TAB_THICK = 22f
        const val TAB_LONG = 56f
        const val DRAG_SLOP = 8f
    }
}
