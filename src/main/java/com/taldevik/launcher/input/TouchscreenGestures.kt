package com.taldevik.launcher.input

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import kotlin.math.abs
import kotlin.math.hypot

/**
 * Recognises the configurable touchscreen gestures ([TouchGestureConfig]): taps, a long press,
 * dragging and pinching with one to three fingers, and runs the action chosen for each through
 * [output].
 */
class TouchscreenGestures(
    touchSlop: Int,
    private val output: PointerGestures.Output,
) {
    enum class Gesture {
        TAP, DOUBLE_TAP, LONG_PRESS, DRAG, PINCH,
        TWO_FINGER_TAP, TWO_FINGER_DRAG, TWO_FINGER_HOLD,
        THREE_FINGER_TAP, THREE_FINGER_DRAG, THREE_FINGER_HOLD,
    }

    private val handler = Handler(Looper.getMainLooper())
    private var config = TouchGestureConfig()
    private var slopPx = touchSlop.toFloat()
    private var downAt = 0L
    private var downX = 0f
    private var downY = 0f
    private var lastX = 0f
    private var lastY = 0f
    private var lastSpan = 0f
    private var maxFingers = 0
    /** The gesture this touch turned into, or null while still undecided. */
    private var gesture: Gesture? = null
    /** The action held down by a hold or drag, released when the fingers lift. */
    private var heldAction: String? = null
    private var lastTapAt = 0L

    private val hold = Runnable {
        val (held, action, behaviour) = when (maxFingers) {
            1 -> Triple(Gesture.LONG_PRESS, config.longPressAction, config.longPressMouseBehavior)
            2 -> Triple(Gesture.TWO_FINGER_HOLD, config.twoFingerHoldAction, config.twoFingerHoldMouseBehavior)
            else -> Triple(Gesture.THREE_FINGER_HOLD, config.threeFingerHoldAction, config.threeFingerHoldMouseBehavior)
        }
        if (gesture != null || action == "none") return@Runnable
        gesture = held
        output.onGesture(held)
        if (behaviour == "none") return@Runnable
        output.onAction(action, true, lastX, lastY)
        // With "hold" the action stays pressed until the fingers lift.
        if (behaviour == "hold") heldAction = action else output.onAction(action, false, lastX, lastY)
    }

    fun configure(config: TouchGestureConfig) {
        cancel()
        this.config = config
    }

    fun cancel() {
        handler.removeCallbacks(hold)
        heldAction?.let { output.onAction(it, false, lastX, lastY) }
        heldAction = null
        gesture = null
        maxFingers = 0
    }

    fun onTouch(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                cancel()
                downAt = SystemClock.uptimeMillis()
                downX = event.x; downY = event.y
                lastX = event.x; lastY = event.y
                maxFingers = 1
                handler.postDelayed(hold, config.longPressDelay.coerceAtLeast(1L))
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                if (gesture != null) return true
                maxFingers = maxOf(maxFingers, event.pointerCount.coerceAtMost(3))
                lastX = centerX(event); lastY = centerY(event)
                downX = lastX; downY = lastY
                lastSpan = span(event)
                handler.removeCallbacks(hold)
                val delay = if (maxFingers == 2) config.twoFingerHoldDelay else config.threeFingerHoldDelay
                handler.postDelayed(hold, delay.coerceAtLeast(1L))
            }
            MotionEvent.ACTION_MOVE -> {
                val cx = centerX(event)
                val cy = centerY(event)
                val dx = cx - lastX
                val dy = cy - lastY
                lastX = cx; lastY = cy
                if (gesture == null) {
                    val spanNow = span(event)
                    val pinched = event.pointerCount == 2 && abs(spanNow - lastSpan) > slopPx * 2
                    val panned = abs(cx - downX) > slopPx || abs(cy - downY) > slopPx
                    if (!pinched && !panned) return true
                    handler.removeCallbacks(hold)
                    gesture = when {
                        pinched && config.pinchAction != "none" -> Gesture.PINCH
                        maxFingers == 1 -> Gesture.DRAG
                        maxFingers == 2 -> Gesture.TWO_FINGER_DRAG
                        else -> Gesture.THREE_FINGER_DRAG
                    }
                    output.onGesture(gesture!!)
                    val action = panAction()
                    // The drag actions hold a button while the fingers move.
                    if (action == "left-drag" || action == "right-drag") {
                        heldAction = action
                        output.onAction(action, true, cx, cy)
                    }
                    lastSpan = spanNow
                    return true
                }
                when (gesture) {
                    Gesture.PINCH -> {
                        val spanNow = span(event)
                        if (lastSpan > 0f && spanNow > 0f) output.onZoom(config.pinchAction, spanNow / lastSpan, cx, cy)
                        lastSpan = spanNow
                    }
                    Gesture.DRAG, Gesture.TWO_FINGER_DRAG, Gesture.THREE_FINGER_DRAG -> {
                        val action = panAction()
                        if (action == "move" || action == "left-drag" || action == "right-drag") {
                            val direct = config.mouseDragMovementMode == "direct"
                            if (direct) output.onPointer(cx, cy, false) else output.onPointer(dx, dy, true)
                        } else if (action != "none") output.onPan(action, dx, dy)
                    }
                    else -> Unit
                }
            }
            MotionEvent.ACTION_UP -> {
                handler.removeCallbacks(hold)
                val quick = SystemClock.uptimeMillis() - downAt < config.longPressDelay
                if (gesture == null && quick) tap(event.x, event.y)
                heldAction?.let { output.onAction(it, false, lastX, lastY) }
                heldAction = null
                gesture = null
            }
            MotionEvent.ACTION_CANCEL -> cancel()
        }
        return true
    }

    private fun tap(x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        val (tapped, action) = when (maxFingers) {
            1 -> {
                val double = now - lastTapAt <= config.doubleTapDelay
                (if (double) Gesture.DOUBLE_TAP else Gesture.TAP) to config.tapAction
            }
            2 -> Gesture.TWO_FINGER_TAP to config.twoFingerTapAction
            else -> Gesture.THREE_FINGER_TAP to config.threeFingerTapAction
        }
        lastTapAt = if (maxFingers == 1 && tapped == Gesture.TAP) now else 0L
        output.onGesture(tapped)
        if (action == "none") return
        output.onAction(action, true, x, y)
        output.onAction(action, false, x, y)
    }

    private fun panAction(): String = when (maxFingers) {
        1 -> config.dragAction
        2 -> config.twoFingerDragAction
        else -> config.threeFingerDragAction
    }

    private fun centerX(event: MotionEvent): Float =
        (0 until event.pointerCount).map { event.getX(it) }.average().toFloat()

    private fun centerY(event: MotionEvent): Float =
        (0 until event.pointerCount).map { event.getY(it) }.average().toFloat()

    private fun span(event: MotionEvent): Float =
        if (event.pointerCount < 2) 0f
        else hypot(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0))
}
