package com.taldevik.launcher.ui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.view.View
import com.taldevik.launcher.input.AirTrigger

/**
 * A glow along the screen's side edges that answers the air triggers: [set] follows how far
 * each trigger is pulled, and [show] lights one side fully while its trigger is held. It never
 * takes touches.
 */
internal class AirTriggerGlow(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val color = 0xFF3DDC84.toInt()
    /** 0..1 glow strength per side. */
    private var left = 0f
    private var right = 0f
    private var leftHeld = false
    private var rightHeld = false
    private var fade: ValueAnimator? = null

    init {
        isClickable = false
        isFocusable = false
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    /** The triggers' state: pressed flags and pull amounts (0..1). */
    fun set(leftPressed: Boolean, rightPressed: Boolean, leftPull: Float, rightPull: Float) {
        left = if (leftHeld) 1f else if (leftPressed) 1f else leftPull.coerceIn(0f, 1f)
        right = if (rightHeld) 1f else if (rightPressed) 1f else rightPull.coerceIn(0f, 1f)
        invalidate()
    }

    /** Lights the side of [trigger] while [on]; turning it off fades the glow out. */
    fun show(trigger: AirTrigger, on: Boolean) {
        when (trigger) {
            AirTrigger.LEFT -> leftHeld = on
            AirTrigger.RIGHT -> rightHeld = on
        }
        fade?.end()
        if (on) {
            if (trigger == AirTrigger.LEFT) left = 1f else right = 1f
            invalidate()
            return
        }
        val from = if (trigger == AirTrigger.LEFT) left else right
        fade = ValueAnimator.ofFloat(from, 0f).apply {
            duration = 220L
            addUpdateListener {
                val v = it.animatedValue as Float
                if (trigger == AirTrigger.LEFT) left = v else right = v
                invalidate()
            }
            start()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val band = width * 0.08f
        if (left > 0f) drawEdge(canvas, 0f, band, left)
        if (right > 0f) drawEdge(canvas, width.toFloat(), width - band, right)
    }

    private fun drawEdge(canvas: Canvas, edge: Float, inner: Float, strength: Float) {
        val alpha = (strength * 0.55f * 255).toInt().coerceIn(0, 255)
        val edgeColor = (alpha shl 24) or (color and 0x00FFFFFF)
        paint.shader = LinearGradient(edge, 0f, inner, 0f, edgeColor, color and 0x00FFFFFF, Shader.TileMode.CLAMP)
        canvas.drawRect(minOf(edge, inner), 0f, maxOf(edge, inner), height.toFloat(), paint)
    }

    override fun onDetachedFromWindow() {
        fade?.cancel()
        super.onDetachedFromWindow()
    }
}
