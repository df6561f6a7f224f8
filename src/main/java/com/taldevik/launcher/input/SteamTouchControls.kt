package com.taldevik.launcher.input

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import kotlin.math.hypot

/**
 * Steam's touch controls over the game: draws the game's touch layout ([SteamTouchConfig]) and
 * drives [device] with it. A touch that hits no control goes to [onTouchMiss]; the menu control
 * opens the session menu ([onDrawer]) and the paste control asks for a paste ([onPaste]).
 * [windowSource] names the game (Steam app id, 0 for none) whose layout is shown.
 *
 * While editing, controls are dragged to new places; a tap beside them saves the layout
 * ([onSaved]), [cancelEditing] drops the changes.
 */
@SuppressLint("ViewConstructor")
class SteamTouchControls(
    context: Context,
    val device: SteamTouchDevice,
    private val onDrawer: () -> Unit,
    private val windowSource: () -> Int,
) : View(context) {
    var onEditingChanged: (Boolean) -> Unit = {}
    var onOptions: (SteamTouchConfig.Options) -> Unit = {}
    var onPaste: () -> Unit = {}
    var onSaved: () -> Unit = {}
    var onTouchMiss: (MotionEvent) -> Unit = {}

    var isEditing = false
        private set

    private var appId = -1
    private var elements: List<SteamTouchConfig.Element> = emptyList()
    private var edited: MutableList<SteamTouchConfig.Element>? = null
    private val state = PadState()
    /** Which element each pointer holds, by pointer id. */
    private val held = HashMap<Int, Int>()
    /** Pointers that hit no control, whose events go on to [onTouchMiss]. */
    private val missed = HashSet<Int>()
    /** Where each held pointer was at its last event, by pointer id. */
    private val lastX = HashMap<Int, Float>()
    private val lastY = HashMap<Int, Float>()
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(90, 255, 255, 255) }
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2f * resources.displayMetrics.density
        color = Color.WHITE
    }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textAlign = Paint.Align.CENTER
        textSize = 14f * resources.displayMetrics.scaledDensity
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        reload()
    }

    /** Reads the layout of the game in front again, if it changed. */
    private fun reload() {
        val id = windowSource()
        if (id == appId && elements.isNotEmpty()) return
        appId = id
        elements = SteamTouchConfig.elements(context, id)
        onOptions(SteamTouchConfig.options(context))
        invalidate()
    }

    fun startEditing() {
        if (isEditing) return
        releaseAll()
        edited = elements.toMutableList()
        isEditing = true
        onEditingChanged(true)
        invalidate()
    }

    fun cancelEditing() {
        if (!isEditing) return
        edited = null
        isEditing = false
        onEditingChanged(false)
        invalidate()
    }

    private fun finishEditing() {
        val changed = edited ?: return
        elements = changed.toList()
        SteamTouchConfig.saveElements(context, appId, elements)
        edited = null
        isEditing = false
        onEditingChanged(false)
        invalidate()
        onSaved()
    }

    /** Releases every held control. */
    fun releaseAll() {
        held.clear()
        missed.clear()
        state.clear()
        device.write(state)
    }

    /** Whether a touch at ([x], [y]) in this view lands on a control (always while editing). */
    fun takesTouchAt(x: Float, y: Float): Boolean = isEditing || hit(x, y) >= 0

    private fun shown(): List<SteamTouchConfig.Element> = edited ?: elements

    private fun box(e: SteamTouchConfig.Element) =
        RectF(e.x * width, e.y * height, (e.x + e.width) * width, (e.y + e.height) * height)

    private fun hit(x: Float, y: Float): Int = shown().indexOfLast { box(it).contains(x, y) }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val radius = 12f * resources.displayMetrics.density
        shown().forEachIndexed { i, e ->
            val r = box(e)
            val pressed = i in held.values
            fill.alpha = if (pressed || isEditing) 150 else 90
            if (e.type == SteamTouchConfig.STICK) {
                canvas.drawOval(r, fill); canvas.drawOval(r, stroke)
            } else {
                canvas.drawRoundRect(r, radius, radius, fill); canvas.drawRoundRect(r, radius, radius, stroke)
            }
            val label = when (e.type) {
                SteamTouchConfig.MENU -> "☰"
                SteamTouchConfig.PASTE -> "⎘"
                else -> e.control.label
            }
            canvas.drawText(label, r.centerX(), r.centerY() - (text.descent() + text.ascent()) / 2, text)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (isEditing) return editTouch(event)
        val index = event.actionIndex
        val id = event.getPointerId(index)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                val at = hit(event.getX(index), event.getY(index))
                if (at < 0) {
                    missed += id
                } else {
                    held[id] = at
                    lastX[id] = event.getX(index); lastY[id] = event.getY(index)
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> {
                // The menu and paste controls act when released.
                held.remove(id)?.let { at ->
                    when (shown()[at].type) {
                        SteamTouchConfig.MENU -> onDrawer()
                        SteamTouchConfig.PASTE -> onPaste()
                    }
                }
            }
            MotionEvent.ACTION_CANCEL -> held.clear()
        }
        // The state is rebuilt from every held control on each event.
        state.clear()
        for (i in 0 until event.pointerCount) {
            val pointer = event.getPointerId(i)
            val at = held[pointer] ?: continue
            contribute(shown()[at], event.getX(i), event.getY(i), pointer)
            lastX[pointer] = event.getX(i); lastY[pointer] = event.getY(i)
        }
        if (missed.isNotEmpty()) {
            val copy = MotionEvent.obtain(event)
            try { onTouchMiss(copy) } finally { copy.recycle() }
        }
        if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) missed.clear()
        else if (event.actionMasked == MotionEvent.ACTION_POINTER_UP) missed.remove(id)
        device.write(state)
        removeCallbacks(settle)
        if (held.values.any { shown()[it].type == SteamTouchConfig.TRACKPAD }) postDelayed(settle, SETTLE_MS)
        invalidate()
        return true
    }

    /**
     * A finger held still sends no events, so the trackpad's last motion would stay on the stick:
     * [SETTLE_MS] after the last event the state is rebuilt where the fingers are, without motion.
     */
    private val settle = Runnable {
        state.clear()
        held.forEach { (pointer, at) ->
            contribute(shown()[at], lastX[pointer] ?: return@forEach, lastY[pointer] ?: return@forEach, pointer)
        }
        device.write(state)
    }

    private fun contribute(e: SteamTouchConfig.Element, x: Float, y: Float, pointer: Int) {
        val r = box(e)
        when (e.type) {
            SteamTouchConfig.MENU, SteamTouchConfig.PASTE -> Unit
            SteamTouchConfig.STICK -> {
                val dx = ((x - r.centerX()) / (r.width() / 2)).coerceIn(-1f, 1f)
                val dy = ((y - r.centerY()) / (r.height() / 2)).coerceIn(-1f, 1f)
                val length = hypot(dx, dy).coerceAtLeast(1f)
                state.add(e.control, dx / length, dy / length)
            }
            SteamTouchConfig.TRACKPAD -> {
                // The pad moves the right stick by the finger's motion since the last event.
                val px = lastX[pointer] ?: x
                val py = lastY[pointer] ?: y
                lastX[pointer] = x; lastY[pointer] = y
                val scale = e.trackpadSensitivity * 8f / r.width().coerceAtLeast(1f)
                state.add(InputControl.RS, ((x - px) * scale).coerceIn(-1f, 1f), ((y - py) * scale).coerceIn(-1f, 1f))
            }
            else -> state.add(e.control, 1f)
        }
    }

    private var dragIndex = -1
    private var dragX = 0f
    private var dragY = 0f

    private fun editTouch(event: MotionEvent): Boolean {
        val list = edited ?: return true
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                dragIndex = hit(event.x, event.y)
                dragX = event.x; dragY = event.y
            }
            MotionEvent.ACTION_MOVE -> if (dragIndex >= 0 && width > 0 && height > 0) {
                val e = list[dragIndex]
                list[dragIndex] = e.copy(
                    x = (e.x + (event.x - dragX) / width).coerceIn(0f, 1f - e.width),
                    y = (e.y + (event.y - dragY) / height).coerceIn(0f, 1f - e.height),
                )
                dragX = event.x; dragY = event.y
                invalidate()
            }
            MotionEvent.ACTION_UP -> {
                if (dragIndex < 0) finishEditing()
                dragIndex = -1
            }
            MotionEvent.ACTION_CANCEL -> dragIndex = -1
        }
        return true
    }

    private companion object {
        /** Longer than the gap between the events of a moving finger. */
        const val SETTLE_MS = 50L
    }
}
