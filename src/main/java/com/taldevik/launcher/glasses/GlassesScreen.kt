package com.taldevik.launcher.glasses

import android.app.Presentation
import android.content.Context
import android.os.Bundle
import android.view.Display
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.ViewGroup
import android.widget.FrameLayout
import com.taldevik.launcher.ui.TrackingRecoveryView
import kotlin.math.abs

/**
 * The game's picture on the glasses: a presentation on their [display] holding one surface the
 * session draws into, with the tracking-recovery hint over it. The surface's life cycle goes to
 * [callback]. The display mode closest to [hz] and [resolution] is asked for.
 */
class GlassesScreen(
    owner: Context,
    display: Display,
    hz: Int,
    private val callback: SurfaceHolder.Callback,
    resolution: Pair<Int, Int>?,
) : Presentation(owner, display) {
    /** The surface the game is drawn into. */
    val surfaceView = SurfaceView(context)

    val holder: SurfaceHolder get() = surfaceView.holder

    /** Shows what to do while spatial tracking is lost. */
    val trackingRecovery = TrackingRecoveryView(context)

    /** The glasses' current refresh rate, in Hz. */
    val hz: Float get() = display.refreshRate

    init {
        prefer(hz, resolution)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        surfaceView.holder.addCallback(callback)
        val root = FrameLayout(context)
        root.addView(surfaceView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        root.addView(trackingRecovery, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        setContentView(root)
    }

    /**
     * Asks for the display mode nearest [hz] (0 keeps the current rate) at [resolution] (null
     * keeps the current size).
     */
    fun prefer(hz: Int, resolution: Pair<Int, Int>?) {
        val current = display.mode
        val width = resolution?.first ?: current.physicalWidth
        val height = resolution?.second ?: current.physicalHeight
        val rate = if (hz > 0) hz.toFloat() else current.refreshRate
        val mode = display.supportedModes
            .filter { it.physicalWidth == width && it.physicalHeight == height }
            .minByOrNull { abs(it.refreshRate - rate) } ?: return
        val window = window ?: return
        window.attributes = window.attributes.also { it.preferredDisplayModeId = mode.modeId }
    }
}
