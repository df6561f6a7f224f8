package com.taldevik.launcher.session.xr

import android.app.Presentation
import android.content.Context
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.os.Bundle
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import android.view.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner

/**
 * A Compose window drawn into a panel's compositor layer: a private virtual display on the layer's
 * [surface] shows a presentation holding the [content]. Pointer input from the controllers arrives
 * in panel pixels and is injected as touch and hover events. Main thread only.
 */
class XrPanelWindow(
    context: Context,
    surface: Surface,
    width: Int,
    height: Int,
    paused: Boolean,
    content: @Composable () -> Unit,
) {
    private class Owner : LifecycleOwner, SavedStateRegistryOwner {
        private val registry = LifecycleRegistry(this)
        private val saved = SavedStateRegistryController.create(this)
        override val lifecycle: Lifecycle get() = registry
        override val savedStateRegistry: SavedStateRegistry get() = saved.savedStateRegistry

        fun start() {
            saved.performRestore(Bundle())
            registry.currentState = Lifecycle.State.RESUMED
        }

        fun destroy() {
            registry.currentState = Lifecycle.State.DESTROYED
        }
    }

    private var surface: Surface = surface
    private var paused = paused
    private val dpi = context.resources.displayMetrics.densityDpi
    private val display: VirtualDisplay = context.getSystemService(DisplayManager::class.java)!!.createVirtualDisplay(
        "xr-panel", width, height, dpi, if (paused) null else surface,
        DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY,
    )
    private val owner = Owner()
    private val presentation = Presentation(context, display.display)

    /** Down time of each hand's press in progress. */
    private val downs = HashMap<Int, Long>()

    init {
        val view = ComposeView(presentation.context)
        view.setViewTreeLifecycleOwner(owner)
        view.setViewTreeSavedStateRegistryOwner(owner)
        view.setContent(content)
        owner.start()
        presentation.setContentView(view)
        presentation.show()
    }

    /** Stops (or resumes) drawing into the layer. */
    fun pause(paused: Boolean) {
        this.paused = paused
        display.surface = if (paused) null else surface
    }

    /** Moves the window to a new layer surface of a new size. */
    fun resize(surface: Surface, width: Int, height: Int) {
        this.surface = surface
        display.resize(width, height, dpi)
        if (!paused) display.surface = surface
    }

    /** The first controller's cursor over the panel, or null when none points at it. */
    fun hover(at: Pair<Float, Float>?) {
        val root = presentation.window?.decorView ?: return
        val now = SystemClock.uptimeMillis()
        val (x, y) = at ?: (-1f to -1f)
        val ev = MotionEvent.obtain(now, now, if (at == null) MotionEvent.ACTION_HOVER_EXIT else MotionEvent.ACTION_HOVER_MOVE, x, y, 0)
        ev.source = InputDevice.SOURCE_MOUSE
        root.dispatchGenericMotionEvent(ev)
        ev.recycle()
    }

    /** A press, drag, release or scroll on the panel. */
    fun pointer(event: XrPointerEvent) {
        val root = presentation.window?.decorView ?: return
        val now = SystemClock.uptimeMillis()
        fun touch(hand: Int, action: Int, x: Float, y: Float) {
            val down = if (action == MotionEvent.ACTION_DOWN) now.also { downs[hand] = it } else downs[hand] ?: return
            val ev = MotionEvent.obtain(down, now, action, x, y, 0)
            ev.source = InputDevice.SOURCE_TOUCHSCREEN
            root.dispatchTouchEvent(ev)
            ev.recycle()
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) downs.remove(hand)
        }
        when (event) {
            is XrPointerEvent.Down -> touch(event.hand, MotionEvent.ACTION_DOWN, event.x, event.y)
            is XrPointerEvent.Move -> touch(event.hand, MotionEvent.ACTION_MOVE, event.x, event.y)
            is XrPointerEvent.Up -> touch(event.hand, MotionEvent.ACTION_UP, event.x, event.y)
            is XrPointerEvent.Cancel -> touch(event.hand, MotionEvent.ACTION_CANCEL, 0f, 0f)
            is XrPointerEvent.Scroll -> {
                val props = MotionEvent.PointerProperties().apply { id = 0; toolType = MotionEvent.TOOL_TYPE_MOUSE }
                val coords = MotionEvent.PointerCoords().apply {
                    x = event.x
                    y = event.y
                    setAxisValue(MotionEvent.AXIS_VSCROLL, event.amount)
                }
                val ev = MotionEvent.obtain(now, now, MotionEvent.ACTION_SCROLL, 1, arrayOf(props), arrayOf(coords),
                    0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_MOUSE, 0)
                root.dispatchGenericMotionEvent(ev)
                ev.recycle()
            }
            else -> Unit
        }
    }

    fun release() {
        runCatching { presentation.dismiss() }
        owner.destroy()
        display.release()
    }
}
