package com.taldevik.launcher.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import com.taldevik.launcher.input.InputButtonShape
import com.taldevik.launcher.input.InputElementKind
import com.taldevik.launcher.input.InputRole
import com.taldevik.launcher.input.InputSurfaceElement
import com.taldevik.launcher.input.InputSurfaceSource
import com.taldevik.launcher.input.InputSurfaceStyle
import com.taldevik.launcher.input.PadBridge
import com.taldevik.launcher.input.PadKit
import com.taldevik.launcher.input.TouchpadGestures
import kotlin.math.hypot
import kotlin.math.min

/**
 * Draws a set of on-screen input elements and turns touches on them into input. Element boxes
 * are fractions of the view size. Each element gets an [InputSurfaceSource] on [bridge] for
 * [inputRole]; without a bridge the view only draws (editor and layout previews).
 *
 * Trackpads with mouse gestures are child [TrackpadView]s, so their gestures run on their own;
 * every other element is handled here, one finger per element.
 */
class InputSurfaceView(
    context: Context,
    private val bridge: PadBridge? = null,
    elements: List<InputSurfaceElement> = emptyList(),
    role: InputRole = InputRole.PRIMARY,
    style: InputSurfaceStyle = InputSurfaceStyle(),
    private val docked: Boolean = false,
) : FrameLayout(context) {

    /** The form OnScreenControls calls, naming the bridge [pad]. */
    constructor(context: Context, pad: PadBridge, role: InputRole, docked: Boolean) :
        this(context, pad, emptyList(), role, InputSurfaceStyle(), docked)

    /** The role this surface's input is routed for. */
    val inputRole: InputRole = role

    /** Called with each event of a stream whose first finger no element takes, so the caller can pass it on. */
    var onTouchMiss: (MotionEvent) -> Unit = {}

    /** A first finger missed every element: the stream goes to [onTouchMiss] up to its UP or CANCEL. */
    private var missed = false

    private var elements: List<InputSurfaceElement> = elements
    private var surfaceStyle: InputSurfaceStyle = style
    private var kit: PadKit? = null
    private val art = PadArt(context)
    private val density = resources.displayMetrics.density

    /** The elements drawn and touchable: the layout without those the style hides. */
    val shownElements: List<InputSurfaceElement> get() = surfaceStyle.shown(elements)

    private val sources = HashMap<String, InputSurfaceSource>()
    private val trackpads = HashMap<String, TrackpadView>()

    /** One finger on one element. [originX]/[originY] is where it came down. */
    private class Touch(val element: InputSurfaceElement, val originX: Float, val originY: Float) {
        var x = originX
        var y = originY
        /** Stick or pad deflection in -1..1, kept for drawing. */
        var kx = 0f
        var ky = 0f
    }

    private val touches = HashMap<Int, Touch>()
    /** Holds from outside the touch stream (air triggers): hold pointer to element id. */
    private val holds = HashMap<Int, String>()

    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        setStyle(Paint.Style.STROKE)
        strokeWidth = 1.5f * density
    }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    }
    private val box = RectF()

    init {
        // Drawing happens in onDraw, which a ViewGroup skips unless told otherwise.
        setWillNotDraw(false)
        rebuildSources()
    }

    /** Shows [value] instead of the current elements. Held inputs are let go first. */
    fun updateCustomLayout(value: List<InputSurfaceElement>) {
        if (value == elements) return
        releaseInputs()
        elements = value
        rebuildSources()
        requestLayout()
        invalidate()
    }

    /** Applies the tint, opacity and hidden set of [value], and the pad artwork of [padKit]. */
    fun updateStyle(value: InputSurfaceStyle, padKit: PadKit?) {
        if (value == surfaceStyle && padKit == kit) return
        if (value.hidden != surfaceStyle.hidden) releaseInputs()
        surfaceStyle = value
        kit = padKit
        for (child in trackpads.values) child.visibility = if (surfaceStyle.hides(child.element)) GONE else VISIBLE
        invalidate()
    }

    private fun rebuildSources() {
        sources.values.forEach(InputSurfaceSource::close)
        sources.clear()
        trackpads.values.forEach(::removeView)
        trackpads.clear()
        val pad = bridge ?: return
        for (element in elements) {
            val source = InputSurfaceSource(pad, inputRole, element)
            // A toggle's latch state shows on the element.
            source.onStateChanged = { postInvalidate() }
            sources[element.id] = source
            if (element.kind == InputElementKind.TRACKPAD && source.mouseGestures) {
                val child = TrackpadView(context, element, source)
                child.visibility = if (surfaceStyle.hides(element)) GONE else VISIBLE
                trackpads[element.id] = child
                addView(child)
            }
        }
    }

    private fun left(element: InputSurfaceElement) = element.x * width
    private fun top(element: InputSurfaceElement) = element.y * height

    private fun contains(element: InputSurfaceElement, x: Float, y: Float): Boolean {
        val l = left(element)
        val t = top(element)
        return x >= l && y >= t && x < l + element.width * width && y < t + element.height * height
    }

    /** The topmost shown element at ([x], [y]), or null. */
    private fun elementAt(x: Float, y: Float): InputSurfaceElement? =
        shownElements.asReversed().firstOrNull { contains(it, x, y) }

    /** True when a shown element takes a touch at this point (view coordinates). */
    fun takesTouchAt(x: Float, y: Float): Boolean = elementAt(x, y) != null

    /**
     * Presses ([held]) or lets go of element [elementId] for the outside hold [pointer]; a
     * [cancelled] release drops the input without completing it. A press needs the element shown.
     */
    fun hold(elementId: String, pointer: Int, held: Boolean, cancelled: Boolean = false): Boolean {
        if (held) {
            if (shownElements.none { it.id == elementId }) return false
            val source = sources[elementId] ?: return false
            holds[pointer] = elementId
            source.update(1f)
        } else {
            val id = holds.remove(pointer) ?: return false
            val source = sources[id] ?: return false
            if (cancelled) source.cancel() else source.update(0f)
        }
        invalidate()
        return true
    }

    /** Lets go of every held input, so nothing stays pressed. */
    fun releaseInputs() {
        touches.clear()
        holds.clear()
        sources.values.forEach(InputSurfaceSource::release)
        invalidate()
    }

    /** Haptic feedback on [view] (this surface or one of its trackpads). */
    fun feedback(view: View, constant: Int) {
        view.performHapticFeedback(constant)
    }

    override fun onDetachedFromWindow() {
        releaseInputs()
        super.onDetachedFromWindow()
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Trackpad children sit on their element's box.
        for (child in trackpads.values) {
            val e = child.element
            val cl = (e.x * width).toInt()
            val ct = (e.y * height).toInt()
            val cw = (e.width * width).toInt()
            val ch = (e.height * height).toInt()
            child.measure(MeasureSpec.makeMeasureSpec(cw, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(ch, MeasureSpec.EXACTLY))
            child.layout(cl, ct, cl + cw, ct + ch)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                val index = event.actionIndex
                val x = event.getX(index)
                val y = event.getY(index)
                val element = elementAt(x, y)
                if (element == null || trackpads.containsKey(element.id)) {
                    // A first finger that hits nothing hands its whole stream on (below).
                    if (event.actionMasked == MotionEvent.ACTION_DOWN) missed = true
                } else {
                    val touch = Touch(element, x, y)
                    touches[event.getPointerId(index)] = touch
                    apply(touch)
                }
            }
            MotionEvent.ACTION_MOVE -> for (index in 0 until event.pointerCount) {
                val touch = touches[event.getPointerId(index)] ?: continue
                touch.x = event.getX(index)
                touch.y = event.getY(index)
                apply(touch)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> {
                touches.remove(event.getPointerId(event.actionIndex))?.let(::lift)
            }
            MotionEvent.ACTION_CANCEL -> {
                touches.values.forEach { sources[it.element.id]?.cancel() }
                touches.clear()
            }
        }
        if (missed) {
            // A copy, as the caller may move it.
            val copy = MotionEvent.obtain(event)
            try { onTouchMiss(copy) } finally { copy.recycle() }
            if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) missed = false
        }
        invalidate()
        return true
    }

    private fun apply(touch: Touch) {
        val e = touch.element
        val source = sources[e.id]
        when (e.kind) {
            InputElementKind.STICK -> {
                val radius = min(e.width * width, e.height * height) / 2f
                // A floating stick is centred where the finger came down.
                val cx = if (e.floating) touch.originX else left(e) + e.width * width / 2f
                val cy = if (e.floating) touch.originY else top(e) + e.height * height / 2f
                deflect(touch, (touch.x - cx) / radius.coerceAtLeast(1f), (touch.y - cy) / radius.coerceAtLeast(1f))
                source?.update(touch.kx, touch.ky, true)
            }
            InputElementKind.DPAD, InputElementKind.TRACKPAD -> {
                val halfW = (e.width * width / 2f).coerceAtLeast(1f)
                val halfH = (e.height * height / 2f).coerceAtLeast(1f)
                touch.kx = ((touch.x - left(e) - halfW) / halfW).coerceIn(-1f, 1f)
                touch.ky = ((touch.y - top(e) - halfH) / halfH).coerceIn(-1f, 1f)
                source?.update(touch.kx, touch.ky, true)
            }
            InputElementKind.BUTTON, InputElementKind.TRIGGER -> source?.update(1f)
        }
    }

    /** Sets the touch's deflection, kept inside the unit circle. */
    private fun deflect(touch: Touch, dx: Float, dy: Float) {
        val length = hypot(dx, dy)
        val scale = if (length > 1f) 1f / length else 1f
        touch.kx = dx * scale
        touch.ky = dy * scale
    }

    private fun lift(touch: Touch) {
        val source = sources[touch.element.id] ?: return
        when (touch.element.kind) {
            InputElementKind.STICK, InputElementKind.DPAD, InputElementKind.TRACKPAD -> source.update(0f, 0f, false)
            else -> source.update(0f)
        }
    }

    override fun onDraw(canvas: Canvas) {
        if (width == 0 || height == 0) return
        for (element in shownElements) {
            if (trackpads.containsKey(element.id)) continue
            val touch = touches.values.firstOrNull { it.element.id == element.id }
            val pressed = touch != null || holds.containsValue(element.id) || sources[element.id]?.latched == true
            // A stick that hides at rest shows only while a finger is on it.
            if (element.hideStickAtRest && touch == null) continue
            val alpha = (surfaceStyle.opacity / 100f * element.opacity).coerceIn(0f, 1f)
            val w = element.width * width
            val h = element.height * height
            val save = canvas.saveLayerAlpha(left(element), top(element), left(element) + w, top(element) + h, (alpha * 255).toInt())
            canvas.translate(left(element), top(element))
            val padKit = kit
            val drawn = padKit != null && padKit.artwork(element) && drawArt(canvas, element, padKit, w, h, touch, pressed)
            if (!drawn) drawPlain(canvas, element, w, h, touch, pressed)
            canvas.restoreToCount(save)
        }
    }

    private fun drawArt(canvas: Canvas, e: InputSurfaceElement, padKit: PadKit, w: Float, h: Float, touch: Touch?, pressed: Boolean): Boolean =
        when (e.kind) {
            InputElementKind.BUTTON, InputElementKind.TRIGGER ->
                art.button(canvas, w.toInt(), h.toInt(), e.control, padKit, pressed)
            InputElementKind.STICK -> {
                art.stick(canvas, w / 2f, h / 2f, min(w, h) / 2f, padKit, touch?.kx ?: 0f, touch?.ky ?: 0f, touch != null)
                true
            }
            InputElementKind.DPAD -> {
                art.dpad(canvas, w, h, padKit, dpadBits(touch))
                true
            }
            InputElementKind.TRACKPAD -> {
                art.trackpad(canvas, w, h, touch != null, ((touch?.kx ?: 0f) + 1f) / 2f * w, ((touch?.ky ?: 0f) + 1f) / 2f * h)
                true
            }
        }

    /** One bit per held direction: up, right, down, left (as [PadArt.dpad] reads them). */
    private fun dpadBits(touch: Touch?): Int {
        touch ?: return 0
        var bits = 0
        if (touch.ky < -0.5f) bits = bits or 1
        if (touch.kx > 0.5f) bits = bits or 2
        if (touch.ky > 0.5f) bits = bits or 4
        if (touch.kx < -0.5f) bits = bits or 8
        return bits
    }

    private fun drawPlain(canvas: Canvas, e: InputSurfaceElement, w: Float, h: Float, touch: Touch?, pressed: Boolean) {
        val accent = surfaceStyle.tint
        fill.color = when {
            pressed && accent != null -> light(accent, 0xD2, 0.1f)
            pressed -> (LINE and 0x00FFFFFF) or 0xD2000000.toInt()
            accent != null -> shade(accent, 0xBE, 0.12f)
            else -> (SURFACE and 0x00FFFFFF) or 0xBE000000.toInt()
        }
        stroke.color = if (accent != null) light(accent, 0x96, 0.25f) else LINE
        text.color = if (accent != null) light(accent, 0xD2, 0.75f) else TEXT
        val inset = stroke.strokeWidth
        box.set(inset, inset, w - inset, h - inset)
        val round = e.kind == InputElementKind.STICK || e.buttonShape == InputButtonShape.CIRCLE
        if (round) {
            val r = min(box.width(), box.height()) / 2f
            canvas.drawCircle(w / 2f, h / 2f, r, fill)
            canvas.drawCircle(w / 2f, h / 2f, r, stroke)
        } else {
            val corner = when (e.buttonShape) {
                InputButtonShape.PILL -> min(box.width(), box.height()) / 2f
                InputButtonShape.RECTANGLE -> 2f * density
                else -> 10f * density
            }
            canvas.drawRoundRect(box, corner, corner, fill)
            canvas.drawRoundRect(box, corner, corner, stroke)
        }
        if (e.kind == InputElementKind.STICK && touch != null) {
            // The knob follows the deflection.
            val r = min(w, h) / 2f
            fill.color = stroke.color
            canvas.drawCircle(w / 2f + touch.kx * r * 0.6f, h / 2f + touch.ky * r * 0.6f, r * 0.35f, fill)
        }
        if (e.showLabel && e.name.isNotEmpty()) {
            text.textSize = (min(w, h) * 0.32f).coerceIn(9f * density, 22f * density)
            canvas.drawText(e.name, w / 2f, h / 2f + text.textSize * 0.35f, text)
        }
    }

    /**
     * A trackpad element with mouse gestures: pointer motion, buttons and wheel go to [source]
     * through [TrackpadMouseListener]; [gestureX]/[gestureY] is the last finger position.
     */
    inner class TrackpadView(
        context: Context,
        internal val element: InputSurfaceElement,
        val source: InputSurfaceSource?,
    ) : View(context) {
        var gestureX = 0f
        var gestureY = 0f
        private val gestures = TouchpadGestures(
            ViewConfiguration.get(context).scaledTouchSlop,
            TrackpadMouseListener(this, this@InputSurfaceView),
        )
        private var touching = false

        override fun onTouchEvent(event: MotionEvent): Boolean {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    gestureX = event.x
                    gestureY = event.y
                    touching = true
                    source?.gestureContact(true)
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    touching = false
                    source?.gestureContact(false)
                }
            }
            val bounds = RectF(0f, 0f, width.toFloat(), height.toFloat())
            if (gestures.bounds != bounds) gestures.bounds = bounds
            gestures.onTouch(event)
            invalidate()
            return true
        }

        override fun onDraw(canvas: Canvas) {
            val padKit = kit
            val alpha = (surfaceStyle.opacity / 100f * element.opacity).coerceIn(0f, 1f)
            val save = canvas.saveLayerAlpha(0f, 0f, width.toFloat(), height.toFloat(), (alpha * 255).toInt())
            if (padKit != null && padKit.artwork(element)) {
                art.trackpad(canvas, width.toFloat(), height.toFloat(), touching, gestureX, gestureY)
            } else {
                drawPlain(canvas, element, width.toFloat(), height.toFloat(), null, touching)
            }
            canvas.restoreToCount(save)
        }
    }

    companion object {
        /** Default element colours without a tint: surface fill, outline and label. */
        val SURFACE: Int = Color.rgb(0x16, 0x19, 0x1E)
        val LINE: Int = Color.argb(0x96, 0xFF, 0xFF, 0xFF)
        val TEXT: Int = Color.argb(0xD2, 0xF4, 0xF7, 0xFB)

        /** [accent] mixed into the dark surface colour by [amount], at [alpha]. */
        fun shade(accent: Int, alpha: Int, amount: Float): Int = mix(SURFACE, accent, amount, alpha)

        /** [accent] lightened toward white by [amount], at [alpha]. */
        fun light(accent: Int, alpha: Int, amount: Float): Int = mix(accent, Color.WHITE, amount, alpha)

        private fun mix(from: Int, to: Int, amount: Float, alpha: Int): Int {
            fun channel(a: Int, b: Int) = (a + (b - a) * amount).toInt().coerceIn(0, 255)
            return Color.argb(
                alpha,
                channel(Color.red(from), Color.red(to)),
                channel(Color.green(from), Color.green(to)),
                channel(Color.blue(from), Color.blue(to)),
            )
        }
    }
}
