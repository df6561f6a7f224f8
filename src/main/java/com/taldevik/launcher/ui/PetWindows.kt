/*
 * Puts the pet on screen as four overlay windows, each a ComposeView inside a FrameLayout, and
 * keeps their positions and visibility in step with Compose snapshot state. The init block builds
 * the windows and launches collectors on a main-thread scope. They watch the motion's position,
 * the preview's measured size, drag state, agentOnScreen and the bubble text, and call place or
 * setVisible. It then fits the motion to the screen and adds the views last, so earlier updates
 * only change params without touching the window manager. DragTouch turns touches on the pet into
 * motion calls or a click, and close undoes the callbacks, scope, windows and owner in turn.
 */
package com.taldevik.launcher.ui

import android.content.ComponentCallbacks
import android.content.Context
import android.content.res.Configuration
import android.graphics.PixelFormat
import android.graphics.Point
import android.graphics.Rect
import android.os.Build.VERSION.SDK_INT
import android.provider.Settings
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.view.WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
import android.view.WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
import android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
import android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
import android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
import android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
import android.view.WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
import android.widget.FrameLayout
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.foundation.layout.size
import androidx.compose.ui.unit.dp
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import com.taldevik.launcher.R
import com.taldevik.launcher.core.AppUiPrefs
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * The pet, drawn above everything as up to four windows: the pet itself, the message bubble, the chat, and
 * the "remove pet" target that shows only while dragging.
 *
 * The chat window is always added, never removed; it is hidden by moving it off screen.
 */
class PetWindows(private val context: Context) {
    private val windows = context.getSystemService(WindowManager::class.java)!!
    /**
     * Supplies the lifecycle and saved-state owners that each ComposeView needs outside an
     * activity; destroyed in close only after the views are removed.
     */
    private val owner = OverlayOwner()
    private val motion = PetMotion(context)
    /**
     * Collectors run on the main thread, so they may touch views and window params directly;
     * cancelled in close.
     */
    private val scope = MainScope()
    private val head: Window
    private val preview: Window
    private val target: Window
    private val chat: Window
    /**
     * False until all four views are added at the end of init; every updateViewLayout call checks
     * it, because updating a view that was never added throws.
     */
    private var added = false

    /**
     * Snapshot state, so the preview visibility collector and PetChat react when it changes; set
     * only by openChat and closeChat.
     */
    internal var chatOpen by mutableStateOf(false)
        private set
    /**
     * Cleared on opening the chat, on drag start, and six seconds after each new text.
     */
    internal var bubble by mutableStateOf<String?>(null)
    /**
     * Measured pixel size of the preview, reported by its layout listener and used by place; both
     * stay 0 until its first layout.
     */
    private var bubbleWidth by mutableFloatStateOf(0f)
    private var bubbleHeight by mutableFloatStateOf(0f)

    // Refits the pet to the screen on configuration changes, such as rotation.
    private val turns = object : ComponentCallbacks {
        override fun onConfigurationChanged(newConfig: Configuration) = screenSize()
        @Deprecated("Deprecated in Java")
        override fun onLowMemory() = Unit
    }

    init {
        // Not focusable, so key events still go to the window behind it.
        head = window(touchable = true, focusable = false) { PetHead() }
        preview = window(touchable = true, focusable = false,
            onSize = { w, h -> bubbleWidth = w.toFloat(); bubbleHeight = h.toFloat() }) {
            // Composes nothing while bubble is null; a tap on the preview opens the chat.
            bubble?.let { PetPreview(it, Modifier.padding(2.dp)) { openChat() } }
        }
        // Never touchable, so touches under the target fall through while the pet is dragged.
        target = window(touchable = false, focusable = false) { PetCloseTarget(motion.overTarget) }
        // Full screen and focusable so text input and Back reach it; PetChat gets closeChat and a
        // callback that hides the window through showChat(false).
        chat = window(touchable = true, focusable = true, full = true) {
            PetChat(chatOpen, motion, ::closeChat) { showChat(false) }
        }

        // A drag moves the pet; a tap opens or closes the chat.
        head.view.setOnTouchListener(DragTouch())
        head.view.contentDescription = context.getString(R.string.agent_pet_open)
        head.view.setOnClickListener { if (chatOpen) closeChat() else openChat() }

        // The windows follow the pet, and the preview's measured size.
        scope.launch { snapshotFlow { Triple(motion.x, motion.y, motion.right) }.collectLatest { place() } }
        scope.launch { snapshotFlow { bubbleWidth to bubbleHeight }.collectLatest { place() } }

        // The head shows only while agentOnScreen is 0.
        scope.launch { snapshotFlow { AgentPet.agentOnScreen == 0 }.collectLatest { setVisible(head, it) } }
        scope.launch { snapshotFlow { motion.dragging }.collectLatest { setVisible(target, it) } }
        scope.launch { snapshotFlow {
            bubble != null && !chatOpen && !motion.dragging && AgentPet.agentOnScreen == 0
        }.collectLatest { setVisible(preview, it) } }
        // collectLatest cancels a pending delay when new text arrives, so an old timer never
        // clears newer text. snapshotFlow emits only on change, so the same text returned again
        // neither reshows nor restarts the timer.
        scope.launch { snapshotFlow { petBubbleText() }.collectLatest { text ->
            bubble = text
            // Each bubble text shows for six seconds.
            if (text != null) { delay(6_000); bubble = null }
        } }

        // Runs before place so the motion has screen bounds before the first positions are
        // computed.
        screenSize()
        context.registerComponentCallbacks(turns)

        place()
        // Initial state is set by hand: MainScope dispatches the collectors above, so they first
        // run after init returns.
        listOf(target, preview).forEach { setVisible(it, false) }
        showChat(false)
        // Each added window stacks above those added before it, so the head is on top and the chat
        // at the bottom.
        listOf(chat, target, preview, head).forEach { windows.addView(it.view, it.params) }
        added = true
    }

    /** The pet herself, at the size the motion gives her. */
    @Composable
    private fun PetHead() {
        // motion.size is in pixels; Modifier.size needs dp.
        val size = with(LocalDensity.current) { motion.size.toDp() }
        PetFigure(petStateNow(), Modifier.size(size))
    }

    private fun window(
            touchable: Boolean,
            focusable: Boolean,
            full: Boolean = false,
            onSize: ((Int, Int) -> Unit)? = null,
            content: @Composable () -> Unit,
    ): Window {
        // The owners are set on both the ComposeView and its frame, because the frame becomes the
        // window's root view.
        val view = ComposeView(context)
        view.setViewTreeLifecycleOwner(owner)
        view.setViewTreeSavedStateRegistryOwner(owner)
        view.setContent {
            TaldeVikTheme(scale = AppUiPrefs.scale(view.context)) { content() }
        }
        // In the full-screen window, Back closes an open chat.
        val frame = object : FrameLayout(context) {
            // Only the full window intercepts, and only on the Back key's ACTION_UP while the chat
            // is open; every other key goes on to super.
            override fun dispatchKeyEvent(event: KeyEvent): Boolean =
                    if (full && event.keyCode == KeyEvent.KEYCODE_BACK
                            && event.action == KeyEvent.ACTION_UP && chatOpen) {
                        closeChat()
                        true
                    } else super.dispatchKeyEvent(event)
        }
        frame.addView(view)
        frame.setViewTreeLifecycleOwner(owner)
        frame.setViewTreeSavedStateRegistryOwner(owner)

        // Non-full windows wrap content, so their size follows the Compose content.
        val size = if (full) MATCH_PARENT else WRAP_CONTENT
        // For example, the head gets NOT_FOCUSABLE, LAYOUT_IN_SCREEN and LAYOUT_NO_LIMITS, while
        // the chat starts with only LAYOUT_IN_SCREEN until showChat adds more.
        val params = WindowManager.LayoutParams(size, size,
            TYPE_APPLICATION_OVERLAY,
            (if (focusable) 0 else FLAG_NOT_FOCUSABLE) or
                    (if (touchable) 0 else FLAG_NOT_TOUCHABLE) or FLAG_LAYOUT_IN_SCREEN or
                    (if (full) 0 else FLAG_LAYOUT_NO_LIMITS),
            PixelFormat.TRANSLUCENT)
        // Makes params.x and y offsets from the top-left corner, the frame in which place computes
        // positions.
        params.gravity = Gravity.TOP or Gravity.START
        // Lets the chat window shrink above the soft keyboard.
        if (full) params.softInputMode = SOFT_INPUT_ADJUST_RESIZE
        if (SDK_INT >= 28) {
            params.layoutInDisplayCutoutMode = LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
        noMoveAnimation(params)
        onSize?.let {
            // The size is reported after every layout; writing it into snapshot state triggers
            // place through the collector.
            view.addOnLayoutChangeListener { v, _, _, _, _, _, _, _, _ -> it(v.width, v.height) }
        }
        return Window(frame, params, touchable)
    }

    /**
     * Stops the system from animating window moves. The flag field is hidden, so it is set by reflection
     * and skipped when it is missing.
     */
    private fun noMoveAnimation(params: WindowManager.LayoutParams) {
        // Any reflection failure is swallowed and leaves params unchanged.
        runCatching {
            val field = WindowManager.LayoutParams::class.java.getField("privateFlags")
            field.setInt(params, field.getInt(params) or PRIVATE_FLAG_NO_MOVE_ANIMATION)
        }
    }

    private fun setVisible(window: Window, shown: Boolean) {
        window.view.visibility = if (shown) View.VISIBLE else View.GONE
        // A hidden window never takes touches; a shown one does only if it was created touchable.
        setTouchable(window, shown && window.touchable)
    }

    private fun setTouchable(window: Window, on: Boolean) {
        val flags = if (on) window.params.flags and FLAG_NOT_TOUCHABLE.inv()
        else window.params.flags or FLAG_NOT_TOUCHABLE
        // Skips the window manager call when FLAG_NOT_TOUCHABLE already has the wanted state.
        if (flags == window.params.flags) return
        window.params.flags = flags
        if (added) runCatching { windows.updateViewLayout(window.view, window.params) }
    }

    /** Positions the pet, the preview beside it and the remove target. */
    private fun place() {
        // 10 dp in pixels.
        val gap = 10 * context.resources.displayMetrics.density

        update(head, motion.x, motion.y)

        // Left of the pet when it is on the right, right of it otherwise; vertically centred on it.
        val px = if (motion.right) motion.x - gap - bubbleWidth else motion.x + motion.size + gap
        update(preview, px, motion.y + motion.size / 2 - bubbleHeight / 2)

        val (tx, ty) = motion.target
        // The window is offset by half the pet size from the target point.
        update(target, tx - motion.size / 2, ty - motion.size / 2)
    }

    private fun update(window: Window, x: Float, y: Float) {
        // Compares rounded pixels, so sub-pixel motion causes no window update.
        if (window.params.x == x.roundToInt() && window.params.y == y.roundToInt()) return
        window.params.x = x.roundToInt()
        window.params.y = y.roundToInt()
        if (added) runCatching { windows.updateViewLayout(window.view, window.params) }
    }

    private fun openChat() {
        // Clears the bubble even when the chat is already open.
        bubble = null
        if (chatOpen) return
        motion.dock()
        showChat(true)
        chatOpen = true
    }

    internal fun closeChat() {
        // Does not move the chat window; it stays at x 0 until the callback passed to PetChat
        // calls showChat(false).
        if (!chatOpen) return
        chatOpen = false
        motion.undock()
    }

    private fun showChat(on: Boolean) {
        // Hidden by moving it off screen, where it takes no touches or focus.
        chat.params.x = if (on) 0 else OFFSCREEN
        // Showing clears all three flags so the chat takes focus and touches and stays within the
        // screen. Hiding sets them, and LAYOUT_NO_LIMITS lets the window sit at OFFSCREEN outside
        // the display.
        chat.params.flags = if (on) chat.params.flags and
                (FLAG_LAYOUT_NO_LIMITS or FLAG_NOT_FOCUSABLE or FLAG_NOT_TOUCHABLE).inv()
        else chat.params.flags or (FLAG_LAYOUT_NO_LIMITS or FLAG_NOT_FOCUSABLE or FLAG_NOT_TOUCHABLE)
        if (added) runCatching { windows.updateViewLayout(chat.view, chat.params) }
    }

    private fun screenSize() {
        // Both branches give the whole display size in pixels, system bars included.
        val bounds = if (SDK_INT >= 30) {
            windows.maximumWindowMetrics.bounds
        } else {
            val size = Point()
            @Suppress("DEPRECATION") windows.defaultDisplay.getRealSize(size)
            Rect(0, 0, size.x, size.y)
        }
        motion.fit(bounds.width().toFloat(), bounds.height().toFloat())
    }

    fun close() {
        // Each step is wrapped so one failure does not stop the rest. The scope is cancelled
        // before removal so no collector updates a removed window.
        runCatching { context.unregisterComponentCallbacks(turns) }
        scope.cancel()
        listOf(head, preview, target, chat).forEach { runCatching { windows.removeView(it.view) } }
        owner.destroy()
    }

    /**
     * touchable records whether the window may take touches when shown; params is changed in place
     * and reused for every update.
     */
    private class Window(
            val view: FrameLayout,
            val params: WindowManager.LayoutParams,
            val touchable: Boolean,
    )

    private inner class DragTouch : View.OnTouchListener {
        private val slop = ViewConfiguration.get(context).scaledTouchSlop
        private var lastX = 0f
        private var lastY = 0f
        private var downX = 0f
        private var downY = 0f
        private var moved = false
        /**
         * Created on the first event and recycled in release.
         */
        private var tracker: VelocityTracker? = null

        /** Tracks velocity in screen coordinates, since the window moves under the finger. */
        private fun track(e: MotionEvent) {
            // A copy with raw screen coordinates is fed to the tracker and recycled, leaving the
            // original event unchanged.
            val copy = MotionEvent.obtain(e)
            copy.setLocation(e.rawX, e.rawY)
            (tracker ?: VelocityTracker.obtain().also { tracker = it }).addMovement(copy)
            copy.recycle()
        }

        private fun release(): Pair<Float, Float> {
            val t = tracker ?: return 0f to 0f
            // Units of 1000 give pixels per second; with no tracker, release returns zero
            // velocity.
            t.computeCurrentVelocity(1000)
            val v = t.xVelocity to t.yVelocity
            t.recycle()
            tracker = null
            return v
        }

        /**
         * Every event is consumed, so the head keeps the whole gesture; a click only comes from
         * performClick on an up without a drag.
         */
        override fun onTouch(v: View, e: MotionEvent): Boolean {
            track(e)
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    lastX = e.rawX; lastY = e.rawY; downX = e.rawX; downY = e.rawY; moved = false
                }
                MotionEvent.ACTION_MOVE -> {
                    // A drag starts only past the touch slop, so a tap still clicks.
                    if (!moved && (abs(e.rawX - downX) > slop || abs(e.rawY - downY) > slop)) {
                        moved = true
                        bubble = null
                        closeChat()
                        motion.start()
                    }
                    if (moved) motion.move(e.rawX - lastX, e.rawY - lastY)
                    lastX = e.rawX; lastY = e.rawY
                }
                MotionEvent.ACTION_UP -> {
                    val (vx, vy) = release()
                    if (moved) {
                        // When motion.end returns true, AgentPet.set is called with false.
                        if (motion.end(vx, vy)) AgentPet.set(context, false)
                    } else {
                        v.performClick()
                    }
                }
                MotionEvent.ACTION_CANCEL -> {
                    // A cancelled gesture releases the tracker and never clicks.
                    release()
                    if (moved) motion.cancel()
                }
            }
            return true
        }
    }

    companion object {
        // x that puts the hidden chat window off screen.
        private const val OFFSCREEN = 10_000
        // The hidden WindowManager.LayoutParams flag that turns off window move animations.
        private const val PRIVATE_FLAG_NO_MOVE_ANIMATION = 0x40

        /** Whether the app may draw overlays. */
        fun allowed(context: Context): Boolean = Settings.canDrawOverlays(context)
    }
}
