package com.taldevik.launcher.wayland

import android.content.Context
import android.system.Os
import android.util.Log
import android.view.Surface

/**
 * Owns the one Wayland compositor of this process: starts it on the first output surface, moves
 * it between surfaces as windows come and go, and sets its pacing.
 */
object CompositorHost {
    private const val TAG = "CompositorHost"

    @Volatile private var started = false
    @Volatile private var surface: Surface? = null
    @Volatile private var blackFrames = false

    /** Whether the compositor runs in this process. */
    @get:JvmName("started")
    val isStarted: Boolean get() = started

    fun isStarted(): Boolean = started

    /** The Android display driver chosen for the compositor's first start ("" for the default). */
    @Volatile var displayChoice: String = ""

    /**
     * Starts the compositor on [surface] with its runtime folder [renderDir] (XDG_RUNTIME_DIR), or,
     * when it already runs, moves its output to [surface]. The Vulkan driver is [driverPath] (a
     * driver library unpacked by the app) in [driverDir], else the one in [sameUidDriverDir].
     * Returns true when this call started it.
     */
    @Synchronized
    fun startOrAttach(
        service: Context,
        surface: Surface,
        renderDir: String,
        driverPath: String?,
        driverDir: String?,
        sameUidDriverDir: String?,
        width: Int,
        height: Int,
        refreshHz: Float,
        fpsLimit: Int = 0,
        outputFps: Int = 0,
        socketIndex: Int = 0,
    ): Boolean {
        if (started) {
            this.surface = surface
            WaylandCompositor.nativeSetSurface(surface)
            return false
        }
        runCatching {
            Os.setenv("WAYLAND_DISPLAY", "wayland-$socketIndex", true)
            driverPath?.let { Os.setenv("DD_VK_DRIVER", it, true) }
            (driverDir ?: sameUidDriverDir)?.let { Os.setenv("DD_VK_DRIVER_DIR", it, true) }
            if (displayChoice.isNotEmpty()) Os.setenv("DD_DISPLAY_DRIVER", displayChoice, true)
        }.onFailure { Log.w(TAG, "could not set the compositor's environment", it) }
        WaylandCompositor.nativeSetOutputSize(width, height)
        this.surface = surface
        WaylandCompositor.nativeSetSurface(surface)
        WaylandCompositor.nativeStart(renderDir)
        started = true
        updatePacing(refreshHz, fpsLimit, outputFps)
        Log.i(TAG, "compositor started at ${width}x$height, $refreshHz Hz, in $renderDir (${service.packageName})")
        return true
    }

    /** Takes the output off [surface] (or off whatever surface it has, when null). */
    @Synchronized
    fun detach(surface: Surface?) {
        if (!started) return
        if (surface != null && surface !== this.surface) return
        this.surface = null
        WaylandCompositor.nativeSetSurface(null)
    }

    /** Binds the output to [surface] again after its size changed, then runs [onBound]. */
    @Synchronized
    fun resize(surface: Surface, onBound: () -> Unit) {
        if (!started) return
        this.surface = surface
        WaylandCompositor.nativeSetSurface(null)
        WaylandCompositor.nativeSetSurface(surface)
        onBound()
    }

    /** Hands the frames to the XR activity, which presents them itself. */
    @Synchronized
    fun attachXr() {
        surface = null
        WaylandCompositor.nativeSetSurface(null)
    }

    /**
     * Paces the output at [refreshHz], the game at [fpsLimit] and the presented frames at
     * [outputFps] (0 means no limit). With black-frame insertion every other refresh is black,
     * so the game runs at half the refresh rate at most.
     */
    fun updatePacing(refreshHz: Float, fpsLimit: Int, outputFps: Int) {
        if (!started) return
        WaylandCompositor.nativeSetOutputRefreshRate(refreshHz)
        val half = (refreshHz / 2).toInt()
        val limit = if (blackFrames) (if (fpsLimit in 1..half) fpsLimit else half) else fpsLimit
        WaylandCompositor.nativeSetFpsLimit(limit)
        WaylandCompositor.nativeSetLayerFrameRate(if (blackFrames) refreshHz else outputFps.toFloat())
    }

    fun setBlackFrameInsertion(enabled: Boolean, refreshHz: Float, fpsLimit: Int, outputFps: Int) {
        blackFrames = enabled
        updatePacing(refreshHz, fpsLimit, outputFps)
    }

    /**
     * Keeps the composed picture on screen for a copy. False when there is no compositor, and
     * then there is nothing to release.
     */
    fun holdPicture(): Boolean {
        if (!started) return false
        WaylandCompositor.nativeSetMirrorCapture(true)
        return true
    }

    fun releasePicture() {
        if (started) WaylandCompositor.nativeSetMirrorCapture(false)
    }

    /** Disarms frame generation so [apply] arms it afresh for the new presenting window. */
    fun rearmFrameGen(apply: () -> Unit) {
        if (!started) return
        WaylandCompositor.nativeSetFrameGenArmed(false, 0, 0)
        apply()
    }
}
