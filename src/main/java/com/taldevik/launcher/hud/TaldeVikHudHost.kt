package com.taldevik.launcher.hud

import android.content.Context
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import android.view.animation.PathInterpolator
import android.widget.FrameLayout
import com.taldevik.launcher.gpu.FrameGen
import com.taldevik.launcher.gpu.GpuInfo
import com.taldevik.launcher.runtime.LinuxRuntime
import com.taldevik.launcher.session.SessionPrefs
import com.taldevik.launcher.ui.Motion
import com.taldevik.launcher.wayland.WaylandCompositor
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt

/** Owns the TaldeVik in-game HUD overlay. */
class TaldeVikHudHost(context: Context) {

    private val context: Context = context.applicationContext
    private val handler = Handler(Looper.getMainLooper())
    private val feed = GameFrameFeed(File(LinuxRuntime.rootDir(this.context), "run/taldevik-hud/frames"))
    private val readings = MangoReadings(File(this.context.filesDir, "session"), LinuxRuntime.rootDir(this.context))

    private var view: TaldeVikHudView? = null
    private var parent: ViewGroup? = null
    var onConfigChanged: (() -> Unit)? = null
    var passesTouchAt: ((Float, Float) -> Boolean)? = null
    /** Fires when the game starts presenting a different window. */
    var onPresentingWindowChanged: (() -> Unit)? = null
    @Volatile private var lastWindow: String? = null
    private val listener = object : WaylandCompositor.GameListener {
        override fun onGameFrame() = feed.onCompositorFrame(System.nanoTime())
        override fun onGameSurface(window: String?, gpu: String?) {
            if (!gpu.isNullOrBlank()) handler.post { gpuName = cleanGpuName(gpu) }
            if (window != null && window != lastWindow) {
                lastWindow = window
                handler.post { onPresentingWindowChanged?.invoke() }
            }
        }
    }

    private var engine = ""
    private var gpuName = ""
    private var wantX = Float.NaN
    private var wantY = Float.NaN
    private var proton = ""
    private var protonPid = 0

    private var running = false
    private var polling = false
    /** External request to hide the HUD. */
    private var hidden = false
    /** The game was stopped in the background. */
    private var backgrounded = false
    /** Shown only while a game, not Steam, has the focus. */
    private var onlyDuringGame = false

    /** True when the HUD feature is on and the no-HUD opt-out file is absent. */
    private val enabled: Boolean get() = SessionPrefs.hudEnabled(context) &&
        !File(Environment.getExternalStorageDirectory(), "Download/taldevik-no-hud").exists()

    /** Creates the HUD overlay once (hidden, positioned at its saved or default spot). */
    fun attach(root: FrameLayout, index: Int) {
        if (view != null) return
        val v = TaldeVikHudView(root.context)
        v.frameStats = feed.stats
        v.mangoReadings = readings
        v.setGpuModel(cleanGpuName(GpuInfo.detect().displayName(context)))
        v.setOnRefresh { refreshLabels(v) }
        v.setOnMovedListener { x, y ->
            wantX = x; wantY = y
            // A drag dropped at the screen edge joins that edge.
            dockEdgeFor(v)?.let { setDock(v, it); return@setOnMovedListener }
            // With snapping on, the drop moves to the nearest corner.
            if (TaldeVikHudConfig.load(context)["hudSnap"] == "1") (v.parent as? View)?.let { p ->
                wantX = if (x + v.width / 2f < p.width / 2f) 0f else Float.MAX_VALUE
                wantY = if (y + v.height / 2f < p.height / 2f) 0f else Float.MAX_VALUE
            }
            keepOnScreen(v)
            wantX = v.x; wantY = v.y
            SessionPrefs.setTaldeVikHudPosition(context, v.x, v.y)
        }
        v.setOnSizeCycledListener { size -> TaldeVikHudConfig.set(context, "", size); onConfigChanged?.invoke() }
        v.setOnDockChangedListener { setDock(v, TaldeVikHudDock.from(it)) }
        v.setOnScaledListener { p -> TaldeVikHudConfig.set(context, "hudScale", p.toString()); onConfigChanged?.invoke() }
        v.setOnLockChangedListener { locked -> TaldeVikHudConfig.set(context, "hudLocked", if (locked) "1" else "0"); onConfigChanged?.invoke() }
        // HUD size can change with config reloads, so position updates must
        // re-clamp as the wrapped view grows or shrinks.
        v.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            if (!v.isDragging) keepOnScreen(v)
        }
        v.passesTouchAt = { x, y -> passesTouchAt?.invoke(x, y) == true }
        v.visibility = View.GONE

        val margin = (16 * root.resources.displayMetrics.density).roundToInt()
        val lp = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply { leftMargin = margin; topMargin = margin }
        root.addView(v, index, lp)
        SessionPrefs.taldeVikHudPosition(context)?.let {
            wantX = it.first; wantY = it.second
            v.post { keepOnScreen(v) }
        }
        view = v
        parent = root
        applyConfig()
    }

    fun applyConfig() {
        onlyDuringGame = SessionPrefs.hudOnlyDuringGame(context)
        view?.applyConfig(TaldeVikHudConfig.encode(TaldeVikHudConfig.load(context)))
    }

    /** Re-reads prefs: live-applies a panel settings change, or starts/stops on the feature toggle. */
    fun refresh() {
        applyConfig()
        when {
            !enabled -> stop()
            !running -> start()
        }
    }

    fun start() {
        if (running || !enabled || view == null) return
        running = true
        WaylandCompositor.setGameListener(listener)
        applyShown()
    }

    fun stop() {
        running = false
        showing = false
        polling = false
        Choreographer.getInstance().removeFrameCallback(frameCallback)
        WaylandCompositor.clearGameListener(listener)
        feed.close()
        view?.visibility = View.GONE
    }

    /** The game's frame rate while the HUD runs, else null. */
    val liveFps: Float? get() = if (running) feed.stats.fps else null

    /** Hides or re-shows the HUD on request. */
    fun setHidden(hide: Boolean) { this.hidden = hide; applyShown() }

    /** While the game is stopped in the background the HUD hides and its poll stops. */
    fun setBackgrounded(stopped: Boolean) { this.backgrounded = stopped; applyShown() }

    /** Shown only while neither hidden nor backgrounded; the frame poll follows. */
    private fun applyShown() {
        if (!running) return
        val show = !hidden && !backgrounded
        view?.visibility = if (show) View.VISIBLE else View.GONE
        showing = show
        if (show != polling) {
            polling = show
            if (show) Choreographer.getInstance().postFrameCallback(frameCallback)
            else Choreographer.getInstance().removeFrameCallback(frameCallback)
        }
    }

    /** Writes a shareable diagnostics file (reading dump + cpu temp zones + frame-feed state) to Downloads. */
    fun exportDiagnostics(): File? = runCatching {
        val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            .let { File(it, "TaldeVik") }.apply { mkdirs() }
        val out = File(dir, "HUD-diagnostics-" + SimpleDateFormat("", Locale.US).format(Date()) + ".txt")
        val metrics = HudMetrics(context).apply {
            setMangoReadings(MangoReadings(File(context.filesDir, "session"), LinuxRuntime.rootDir(context)))
        }
        metrics.snapshot(); Thread.sleep(500); val snap = metrics.snapshot()
        metrics.setMangoReadings(null)
        val report = metrics.buildDiagnosticsReport(context) + "\n" +
            "== As the HUD shows them (MangoHud's sources) ==\n" +
            "CPU ${snap.cpuPercent}% ${snap.cpuTempC}°C, GPU ${snap.gpuPercent}% ${snap.gpuClockMhz}${snap.gpuTempC}°C, " +
            "RAM ${snap.ramUsedText()}/${snap.ramTotalText()}, VRAM ${snap.vramText()}, " +
            "battery ${snap.battery.percent}% ${snap.battery.watts}W charging=${snap.battery.charging}\n" +
            "CPU temperature zones: " + LinuxRuntime.cpuTempZones().joinToString { it.name } + "\n" +
            "Frames: " + (if (feed.engine.isNotEmpty() || feed.pid > 0) "gamescope (pid ${feed.pid}, ${feed.engine})" else "compositor") + ", fps ${feed.stats.fps}\n"
        out.writeText(report)
        out
    }.getOrNull()

    /** Refreshes side-label values from the frame feed and the game's environment. */
    private fun refreshLabels(v: TaldeVikHudView) {
        // Keep the last real engine while Steam holds the focus.
        if (feed.engine.isNotBlank() && !feed.steamFocused) engine = feed.engine
        v.setEngineLabel(engine)
        if (gpuName.isNotBlank()) v.setGpuModel(gpuName)
        v.setResolution(
            if (feed.outputWidth > 0 && feed.outputHeight > 0) buildString {
                append(feed.outputWidth).append('x').append(feed.outputHeight)
                // Refresh rate rounded from milli-Hz.
                if (feed.refreshMilliHz > 0) append(" @ ").append((feed.refreshMilliHz + 499) / 1000).append("")
            } else ""
        )
        feed.pid.let { pid ->
            if (pid > 0 && pid != protonPid) {
                protonPid = pid
                protonName(pid)?.let { proton = it }
            }
        }
        v.setWineVersion(proton)
        v.setPresentedFps(presentedFps())
    }

    /** Presented fps reported by frame generation; 0 when it is off or has no reading. */
    private fun presentedFps(): Float {
        if (FrameGen.mode(context).engine == "off") return 0f
        val stats = runCatching { WaylandCompositor.nativeFrameGenStats() }.getOrNull() ?: return 0f
        return if (stats.size > 3 && stats[3] > 1f) stats[3] else 0f
    }

    /** The edge the dragged HUD has been pushed past (it must overhang by at
     *  least DOCK_OVERHANG of its size before it joins). */
    private fun dockEdgeFor(v: View): TaldeVikHudDock? {
        val p = v.parent as? View ?: return null
        if (p.width <= 0 || p.height <= 0 || v.width <= 0 || v.height <= 0) return null
        return mapOf(
            TaldeVikHudDock.LEFT to -v.x / v.width,
            TaldeVikHudDock.RIGHT to (v.x + v.width - p.width) / v.width,
            TaldeVikHudDock.TOP to -v.y / v.height,
            TaldeVikHudDock.BOTTOM to (v.y + v.height - p.height) / v.height,
        ).maxByOrNull { it.value }?.takeIf { it.value >= DOCK_OVERHANG }?.key
    }

    /** Docks (or undocks, edge = NONE) the HUD, animated: to-dock
     *  compresses the view to the tab, from-dock expands it back out. */
    private fun setDock(v: TaldeVikHudView, edge: TaldeVikHudDock) {
        if (edge == v.dock) return
        animateDock(v, edge) { commitDock(v, edge) }
    }

    private fun commitDock(v: TaldeVikHudView, edge: TaldeVikHudDock) {
        if (edge == TaldeVikHudDock.NONE) {
            // Leaving an edge: move the wanted position onto that edge.
            when (v.dock) {
                TaldeVikHudDock.LEFT -> wantX = 0f
                TaldeVikHudDock.RIGHT -> wantX = Float.MAX_VALUE
                TaldeVikHudDock.TOP -> wantY = 0f
                TaldeVikHudDock.BOTTOM -> wantY = Float.MAX_VALUE
                TaldeVikHudDock.NONE -> {}
            }
        } else {
            (v.parent as? View)?.let {
                wantX = wantX.coerceIn(0f, it.width.toFloat())
                wantY = wantY.coerceIn(0f, it.height.toFloat())
            }
            SessionPrefs.setTaldeVikHudPosition(context, wantX, wantY)
        }
        TaldeVikHudConfig.set(context, "", edge.token)
        applyConfig()
        v.post { keepOnScreen(v) }
        onConfigChanged?.invoke()
    }

    /** The morph itself: pivots so the view ends at its settled spot,
     *  animates scale to/from the tab footprint, and restores identity
     *  scale at the end. Without motion it just commits. */
    private fun animateDock(v: TaldeVikHudView, edge: TaldeVikHudDock, commit: () -> Unit) {
        v.animate().cancel()
        v.scaleX = 1f; v.scaleY = 1f; v.alpha = 1f
        val p = v.parent as? View
        if (Motion.scale == 0f || p == null || !v.isLaidOut || v.width <= 0) { commit(); return }

        if (edge != TaldeVikHudDock.NONE) {
            // Where the tab settles once docked (what it slides to).
            val tab = v.dockTabSize()
            val (targetX, targetY) = settled(p, edge, tab.first, tab.second)
            val destX = targetX
            val destY = targetY
            val sx = tab.first / v.width
            val sy = tab.second / v.height
            v.pivotX = pivotFor(v.x, destX, sx) - v.x
            v.pivotY = pivotFor(v.y, destY, sy) - v.y
            v.animate().scaleX(sx).scaleY(sy).setDuration(Motion.ms(300))
                .setInterpolator(EASE).withEndAction {
                    commit()
                    // Settle at identity scale on the docked spot, then fade the seam away.
                    v.scaleX = 1f; v.scaleY = 1f; v.x = destX; v.y = destY
                    v.alpha = 0.5f; v.animate().alpha(1f).setDuration(Motion.ms(120)).start()
                }.start()
        } else {
            val settledX = v.x
            val settledY = v.y
            val tabW = v.width.toFloat()
            val tabH = v.height.toFloat()
            commit()
            // Start from the tab's footprint and grow to the full content box.
            val (bw, bh) = v.contentWidth to v.contentHeight
            val (px, py) = settled(p, TaldeVikHudDock.NONE, bw, bh)
            v.x = px; v.y = py
            val sx = tabW / bw
            val sy = tabH / bh
            v.pivotX = pivotFor(px, settledX, sx) - px
            v.pivotY = pivotFor(py, settledY, sy) - py
            v.scaleX = sx; v.scaleY = sy
            v.animate().scaleX(1f).scaleY(1f).setDuration(Motion.ms(360))
                .setInterpolator(EASE).start()
        }
    }

    /** The position the view SETTLES at once docked to `edge`, given its
     *  content box `bw x bh` (mirrors keepOnScreen's clamping). */
    private fun settled(p: View, edge: TaldeVikHudDock, bw: Float, bh: Float): Pair<Float, Float> {
        val maxX = (p.width - bw).coerceAtLeast(0f)
        val maxY = (p.height - bh).coerceAtLeast(0f)
        val wx = wantX.coerceIn(0f, maxX)
        val wy = wantY.coerceIn(0f, maxY)
        return when (edge) {
            TaldeVikHudDock.RIGHT -> maxX to wy
            TaldeVikHudDock.LEFT -> 0f to wy
            TaldeVikHudDock.BOTTOM -> wx to maxY
            TaldeVikHudDock.TOP -> wx to 0f
            TaldeVikHudDock.NONE -> wx to wy
        }
    }

    /** Pins the view to its edge, or clamps a free position on-screen
     *  (applied only when the clamped position differs). */
    private fun keepOnScreen(v: View) {
        val p = v.parent as? View ?: return
        if (p.width <= 0 || p.height <= 0 || v.width <= 0 || v.height <= 0) return
        if (wantX.isNaN()) { wantX = v.x; wantY = v.y }
        val maxX = (p.width - v.width).toFloat().coerceAtLeast(0f)
        val maxY = (p.height - v.height).toFloat().coerceAtLeast(0f)
        var nx = wantX.coerceIn(0f, maxX)
        var ny = wantY.coerceIn(0f, maxY)
        when ((v as? TaldeVikHudView)?.dock) {
            TaldeVikHudDock.RIGHT -> nx = maxX
            TaldeVikHudDock.LEFT -> nx = 0f
            TaldeVikHudDock.BOTTOM -> ny = maxY
            TaldeVikHudDock.TOP -> ny = 0f
            TaldeVikHudDock.NONE, null -> {}
        }
        if (v.x != nx) v.x = nx
        if (v.y != ny) v.y = ny
    }

    /** The scale pivot that moves the edge at d0 to d0Settled when the
     *  view is scaled by s0. */
    private fun pivotFor(d0: Float, d0Settled: Float, s0: Float): Float =
        if (s0 > 0.999f) d0 else (d0Settled - d0 * s0) / (1f - s0)

    private val frameCallback = object : Choreographer.FrameCallback {
        override fun doFrame(frameTimeNanos: Long) {
            if (!running || !polling) return
            if (feed.poll(System.nanoTime())) view?.onFrames()
            view?.visibility = if (onlyDuringGame && feed.steamFocused) View.GONE else View.VISIBLE
            Choreographer.getInstance().postFrameCallback(this)
        }
    }

    companion object {
        private val EASE = PathInterpolator(0.2f, 0.8f, 0.2f, 1f)
        /** Fraction of the HUD that must overhang an edge before it docks there. */
        private const val DOCK_OVERHANG = 0.4f
        /** True while the HUD is shown; read from other threads. */
        @JvmStatic
        @Volatile
        var showing: Boolean = false
            private set

        /** Cleans up the GPU name for display. */
        internal fun cleanGpuName(name: String): String =
            name.replace("", "").replace(Regex(""), " ").trim()

        /** Reads STEAM_COMPAT_TOOL_PATHS from the game's environ, mapped to its last path segment. */
        internal fun protonName(pid: Int): String? = runCatching {
            val env = File("/proc/$pid/environ").readBytes()
                .toString(Charsets.UTF_8).split('\u0000')
                .firstOrNull { it.startsWith("STEAM_COMPAT_TOOL_PATHS=") } ?: return null
            env.substringAfter('=').split(*charArrayOf())
                .firstOrNull { it.isNotBlank() }?.trimEnd(*charArrayOf())?.substringAfterLast('/')
        }.getOrNull()?.takeIf { it.isNotBlank() }
    }
}
