/*
 * Holds a floating pet's position and flags in Compose state, so the UI recomposes as it moves.
 * fit must first receive a positive size; on its first call it reads the saved side and fraction
 * from AgentPet.place. A drag runs start, then move repeatedly, then end or cancel, which hand off
 * to a FlingSpring that clamps coordinates. dock and undock instead glide with a ValueAnimator.
 * The resting height is kept as a fraction of the vertical travel, so it carries over when the
 * size changes.
 */
package com.taldevik.launcher.ui

import android.animation.TimeInterpolator
import android.animation.ValueAnimator
import android.content.Context
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator

import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf

import kotlin.math.hypot

class PetMotion(private val context: Context) {
    private val density = context.resources.displayMetrics.density
    val size = 76 * density
    private val margin = 6 * density
    private val inset = 24 * density
    private val xState = mutableFloatStateOf(0f)
    var x: Float
        get() = xState.floatValue
        private set(value) {
            xState.floatValue = value
        }

    private val yState = mutableFloatStateOf(0f)
    var y: Float
        get() = yState.floatValue
        private set(value) {
            yState.floatValue = value
        }

    private val rightState = mutableStateOf(true)
    var right: Boolean
        get() = rightState.value
        private set(value) {
            rightState.value = value
        }

    /**
     * Fraction from 0 to 1 of travel(); while docked it holds the spot that undock returns to.
     */
    private var home = 0f
    private val draggingState = mutableStateOf(false)
    var dragging: Boolean
        get() = draggingState.value
        private set(value) {
            draggingState.value = value
        }

    private val widthState = mutableFloatStateOf(0f)
    var width: Float
        get() = widthState.floatValue
        private set(value) {
            widthState.floatValue = value
        }

    private val heightState = mutableFloatStateOf(0f)
    var height: Float
        get() = heightState.floatValue
        private set(value) {
            heightState.floatValue = value
        }

    private val dockedState = mutableStateOf(false)
    var docked: Boolean
        get() = dockedState.value
        private set(value) {
            dockedState.value = value
        }

    /**
     * Places the pet fully on screen at the right; with density 3 and width 1080, dockX is 1080 -
     * 228 - 18 = 834.
     */
    val dockX: Float get() = width - size - margin
    val dockY: Float get() = inset

    fun fit(w: Float, h: Float) {
        if (w <= 0f || h <= 0f) return
        // Zero sizes and repeated calls with the same size are ignored, so the position is kept.
        if (w == width && h == height) return
        val keepFraction = when {
            width == 0f -> {
                val (side, fraction) = AgentPet.place(context)
                right = side
                fraction
            }
            docked -> home
            else -> fractionOf(y)
        }
        // Running animations are stopped first; otherwise they would overwrite the freshly placed
        // x and y.
        settle?.cancel()
        spring.cancel()
        width = w
        height = h
        home = keepFraction
        if (docked) {
            x = dockX
            y = dockY
        } else {
            x = edge(right)
            y = inset + travel() * home
        }
    }

    /**
     * With density 3 and height 2400, travel is 2400 - 228 - 144 = 2028, so home 0.5 gives y = 72
     * + 1014 = 1086.
     */
    private fun travel() = (height - size - inset * 2).coerceAtLeast(0f)

    private fun fractionOf(at: Float): Float {
        val span = travel()
        // Returns 0 when there is no span, which avoids dividing by zero.
        return if (span > 0f) ((at - inset) / span).coerceIn(0f, 1f) else 0f
    }

    /**
     * With TUCK 0.2 the right rest x is width - 0.8 * size and the left is -0.2 * size, so a fifth
     * of the pet hangs past the edge.
     */
    private fun edge(right: Boolean) = if (right) width - size * (1 - TUCK) else -size * TUCK

    fun dock() {
        if (docked) return
        // The current height is saved before docking, so undock can return to it.
        home = fractionOf(y)
        docked = true
        glide(dockX, dockY, 260, OvershootInterpolator(0.9f))
    }

    fun undock() {
        if (!docked) return
        docked = false
        glide(edge(right), inset + travel() * home, 320, DecelerateInterpolator(1.6f))
    }

    val target: Pair<Float, Float>
        get() = width / 2f to height - 72 * density

    val overTarget: Boolean
        get() = dragging && hypot(
            (x + size / 2f) - target.first,
            (y + size / 2f) - target.second
        ) < size

    private val spring = FlingSpring { px, py ->
        x = px.coerceIn(-size / 2f, (width - size / 2f).coerceAtLeast(-size / 2f))
        y = py.coerceIn(0f, (height - size).coerceAtLeast(0f))
    }

    fun start() {
        // Grabbing the pet undocks it at once without a glide.
        settle?.cancel(); spring.cancel()
        docked = false
        dragging = true
    }

    fun move(dx: Float, dy: Float) {
        x += dx
        y += dy
    }

    fun cancel() {
        if (!dragging) return
        dragging = false
        val center = x + size / 2f
        right = center > width / 2f
        // Rest height is kept between the insets; unlike end, cancel does not save the side or
        // height.
        val restY = y.coerceIn(inset, (height - size - inset).coerceAtLeast(inset))
        home = fractionOf(restY)

        spring.start(x, y, 0f, 0f, edge(right), restY)
    }

    fun end(vx: Float = 0f, vy: Float = 0f): Boolean {
        // overTarget is read before dragging is cleared, because it is false whenever dragging is
        // false. A drop on the target returns true and starts no spring.
        val on = overTarget
        dragging = false
        if (on) return true
        val center = x + size / 2f
        right = EdgeFling.toRight(center, width, vx, density)
        val restY = EdgeFling.restY(y, vy, inset,
            height - size - inset)
        home = fractionOf(restY)
        AgentPet.save(context, right, home)

        spring.start(x, y, vx, vy, edge(right), restY)
        return false
    }

    private var settle: ValueAnimator? = null
    private fun glide(
        toX: Float,
        toY: Float,
        ms: Long,
        curve: TimeInterpolator
    ) {
        settle?.cancel()
        spring.cancel()
        val fromX = x
        val fromY = y
        settle = ValueAnimator.ofFloat(0f, 1f).apply {
            // Duration is scaled by Motion.scale and never goes below zero.
            duration = (ms * Motion.scale).toLong().coerceAtLeast(0)
            interpolator = curve
            addUpdateListener {
                val f = it.animatedValue as Float
                x = fromX + (toX - fromX) * f
                y = fromY + (toY - fromY) * f
            }
            start()
        }
    }

    private companion object {
        // Share of the pet's size hidden past the screen edge while resting.
        const val TUCK = 0.2f
    }
}
