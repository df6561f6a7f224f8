package com.taldevik.launcher.input

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import kotlin.math.roundToInt

/**
 * The legacy screen keys: keyboard keys placed anywhere over the game. A key sends its [codes]
 * through [send] while held (or, for a toggle, between two taps). While [editing], keys are
 * dragged and tapped to select them for the editor. Stored in the text form of
 * [ControllerPrefs.encodeScreenKeys].
 */
@SuppressLint("ViewConstructor")
class ScreenKeys(
    context: Context,
    private val send: (code: Int, down: Boolean) -> Unit,
) : View(context) {
    private val keys = ArrayList<LegacyScreenKey>()
    /** Index of each pointer's key. */
    private val held = HashMap<Int, Int>()
    /** Toggle keys that are latched down. */
    private val latched = HashSet<List<Int>>()
    var editing = false
        private set
    private var selected: List<Int>? = null
    private var dragX = 0f
    private var dragY = 0f
    private var dragIndex = -1

    private val density get() = resources.displayMetrics.density
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = Color.WHITE }
    private val label = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textAlign = Paint.Align.CENTER }

    fun startEditing() {
        releaseAll()
        editing = true
        invalidate()
    }

    fun stopEditing() {
        editing = false
        selected = null
        invalidate()
    }

    fun deselect() {
        selected = null
        invalidate()
    }

    /** Replaces the keys with the stored text form [text]. */
    fun load(text: String) {
        releaseAll()
        keys.clear()
        keys += ControllerPrefs.decodeScreenKeys(text)
        invalidate()
    }

    fun export(): String = ControllerPrefs.encodeScreenKeys(keys)

    fun add(codes: List<Int>) {
        if (codes.isEmpty() || find(codes) >= 0) return
        keys += LegacyScreenKey(codes, 0.5f, 0.5f, DEFAULT_SIZE)
        invalidate()
    }

    fun remove(codes: List<Int>) {
        val i = find(codes)
        if (i < 0) return
        releaseAll()
        keys.removeAt(i)
        if (selected == codes) selected = null
        invalidate()
    }

    fun resize(codes: List<Int>, size: Int) = change(codes) { it.copy(size = size.coerceIn(24, 140).toFloat()) }
    fun setOpacity(codes: List<Int>, opacity: Float) = change(codes) { it.copy(opacity = opacity.coerceIn(0.2f, 1f)) }
    fun setShape(codes: List<Int>, shape: Int) = change(codes) { it.copy(shape = shape) }
    fun setToggle(codes: List<Int>, toggle: Boolean) = change(codes) { it.copy(toggle = toggle) }
    fun setLabels(codes: List<Int>, labels: Boolean) = change(codes) { it.copy(labels = labels) }
    fun setText(codes: List<Int>, text: String) = change(codes) { it.copy(text = text) }
    fun setImage(codes: List<Int>, image: String) = change(codes) { it.copy(image = image) }

    /** Binds direction slot [dir] of a directional key to [code]; the key's new snapshot. */
    fun setDirection(codes: List<Int>, dir: Int, code: Int): ScreenKey? {
        val i = find(codes)
        if (i < 0 || dir < 0) return null
        val next = keys[i].codes.toMutableList()
        while (next.size <= dir) next += 0
        next[dir] = code
        return setCodes(codes, next)
    }

    /** Gives the key [codes] new [next] codes; the key's new snapshot. */
    fun setCodes(codes: List<Int>, next: List<Int>): ScreenKey? {
        val i = find(codes)
        if (i < 0 || next.isEmpty()) return null
        releaseAll()
        keys[i] = keys[i].copy(codes = next)
        if (selected == codes) selected = next
        invalidate()
        return stateOf(next)
    }

    /** The editor's snapshot of the key [codes], or null when there is none. */
    fun stateOf(codes: List<Int>): ScreenKey? = keys.getOrNull(find(codes))?.let {
        ScreenKey(it.codes, it.x, it.y, it.size.roundToInt(), it.opacity, it.shape, it.toggle, it.labels, it.text, it.image)
    }

    /** Whether a touch at ([x], [y]) lands on a key (everything, while editing). */
    fun takesTouchAt(x: Float, y: Float): Boolean = editing || hit(x, y) >= 0

    fun releaseAll() {
        held.values.toSet().forEach { i -> keys.getOrNull(i)?.let { press(it, false) } }
        held.clear()
        latched.toList().forEach { codes -> codes.forEach { send(it, false) } }
        latched.clear()
        invalidate()
    }

    private fun change(codes: List<Int>, edit: (LegacyScreenKey) -> LegacyScreenKey) {
        val i = find(codes)
        if (i < 0) return
        keys[i] = edit(keys[i])
        invalidate()
    }

    private fun find(codes: List<Int>) = keys.indexOfFirst { it.codes == codes }

    private fun box(key: LegacyScreenKey): RectF {
        val half = key.size * density / 2f
        val cx = key.x * width
        val cy = key.y * height
        return RectF(cx - half, cy - half, cx + half, cy + half)
    }

    private fun hit(x: Float, y: Float) = keys.indexOfLast { box(it).contains(x, y) }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        keys.forEachIndexed { i, key ->
            val r = box(key)
            val down = i in held.values || key.codes in latched
            fill.color = if (down) Color.argb(200, 26, 159, 255) else Color.argb(110, 40, 40, 40)
            fill.alpha = (fill.alpha * key.opacity).roundToInt()
            stroke.strokeWidth = if (editing && key.codes == selected) 4f * density else 1.5f * density
            val corner = if (key.shape == 2) r.width() / 2 else if (key.shape == 1 || key.shape == 3) 2f * density else 10f * density
            canvas.drawRoundRect(r, corner, corner, fill)
            canvas.drawRoundRect(r, corner, corner, stroke)
            if (key.labels) {
                val text = key.text.ifEmpty { key.glyph }.ifEmpty { key.codes.filter { it != 0 }.joinToString("+") { context.pcKeyLabel(it) } }
                label.textSize = (r.height() / 3f).coerceAtMost(18f * density)
                canvas.drawText(text, r.centerX(), r.centerY() - (label.descent() + label.ascent()) / 2, label)
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (editing) return editTouch(event)
        val index = event.actionIndex
        val id = event.getPointerId(index)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                val i = hit(event.getX(index), event.getY(index))
                if (i < 0) return event.actionMasked != MotionEvent.ACTION_DOWN
                held[id] = i
                val key = keys[i]
                if (key.toggle) {
                    // A toggle latches on the first tap and lets go on the next.
                    if (!latched.remove(key.codes)) { latched += key.codes; press(key, true) } else press(key, false)
                } else press(key, true)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> held.remove(id)?.let { i ->
                keys.getOrNull(i)?.takeIf { !it.toggle }?.let { press(it, false) }
            }
            MotionEvent.ACTION_CANCEL -> held.values.toList().also { held.clear() }.forEach { i ->
                keys.getOrNull(i)?.takeIf { !it.toggle }?.let { press(it, false) }
            }
        }
        invalidate()
        return true
    }

    private fun press(key: LegacyScreenKey, down: Boolean) {
        val codes = key.codes.filter { it != 0 }
        // Modifiers go down first and come up last.
        (if (down) codes else codes.reversed()).forEach { send(it, down) }
    }

    private fun editTouch(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                dragIndex = hit(event.x, event.y)
                dragX = event.x; dragY = event.y
                selected = keys.getOrNull(dragIndex)?.codes
            }
            MotionEvent.ACTION_MOVE -> if (dragIndex >= 0 && width > 0 && height > 0) {
                val key = keys[dragIndex]
                keys[dragIndex] = key.copy(
                    x = (key.x + (event.x - dragX) / width).coerceIn(0f, 1f),
                    y = (key.y + (event.y - dragY) / height).coerceIn(0f, 1f),
                )
                dragX = event.x; dragY = event.y
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> dragIndex = -1
        }
        invalidate()
        return true
    }

    private companion object {
        const val DEFAULT_SIZE = 56f
    }
}
