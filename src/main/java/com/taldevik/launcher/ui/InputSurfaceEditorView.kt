/*
 * Shows a live preview of an on-screen input layout and lets the user select, move and resize its
 * elements with touch. Each property setter that affects the layout calls refreshElements, which
 * fills visibleElements and passes it to the child preview and to onDisplayed. dispatchDraw paints
 * snap guides, the selected group's frame and its corner handles over the preview. A gesture
 * records the touched group on ACTION_DOWN, rebuilds it on each ACTION_MOVE from the total offset
 * since the press, and reports the result through onChange. ACTION_UP or ACTION_CANCEL clears that
 * gesture state.
 */
package com.taldevik.launcher.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.view.WindowInsets
import android.widget.FrameLayout
import com.taldevik.launcher.input.InputSurfaceElement
import com.taldevik.launcher.input.InputSurfaceStyle
import com.taldevik.launcher.input.OnScreenLayout
import com.taldevik.launcher.input.PadKit
import com.taldevik.launcher.input.SavedInputLayout
import com.taldevik.launcher.input.frame
import com.taldevik.launcher.input.dpadPiece
import com.taldevik.launcher.input.groupOf
import com.taldevik.launcher.input.snapSurfaceElement
import kotlin.math.abs

/** Interactive editor preview. */
class InputSurfaceEditorView(context: Context) : FrameLayout(context) {
    /**
     * The preview fills this frame, and the overlays in dispatchDraw are painted after it.
     */
    private val preview = InputSurfaceView(context)
    /**
     * One paint serves the guides, the selection frame and the handles, so its style is set before
     * each use.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(26, 159, 255)
        strokeWidth = 2f * resources.displayMetrics.density
    }
    /**
     * Grab distance for corners in pixels, for example 28 px at density 2. Handles are drawn at a
     * third of this.
     */
    private val radius = 14f * resources.displayMetrics.density

    var sourceLayout: SavedInputLayout? = null
        set(value) { field = value; updatePreviewStyle(); refreshElements(); invalidate() }
    /**
     * Positions and sizes are fractions of the view size, because contains and dispatchDraw scale
     * them by width and height.
     */
    var elements: List<InputSurfaceElement> = emptyList()
        set(value) { field = value; refreshElements(); invalidate() }
    var aspect = 1f
        set(value) { field = value; refreshElements(); invalidate() }
    var style = InputSurfaceStyle()
        set(value) { field = value; updatePreviewStyle() }
    /**
     * Setting this only redraws. onSelect is fired from the touch handler, not from here.
     */
    var selected: String? = null
        set(value) { field = value; invalidate() }
    var snap = true
        set(value) { field = value; if (!value) clearGuides() }
    var onSelect: (String?) -> Unit = {}
    /**
     * Called once per drag, when the finger passes the touch slop, with the elements as they were
     * before the edit and the view size in pixels.
     */
    var onBeginEdit: (List<InputSurfaceElement>, Int, Int) -> Unit = { _, _, _ -> }
    /**
     * Receives only the moved group's members. The elements property is left unchanged, so the new
     * positions show only if they are passed back through the setter.
     */
    var onChange: (List<InputSurfaceElement>) -> Unit = {}
    var onResize: (width: Int, height: Int) -> Unit = { _, _ -> }
    var onDisplayed: (List<InputSurfaceElement>) -> Unit = {}

    /**
     * The group captured on ACTION_DOWN. Every move is computed from it and the total offset since
     * the press, so errors do not build up. When it is empty, move events are ignored.
     */
    private var original: List<InputSurfaceElement> = emptyList()
    /**
     * Can differ from elements when OnScreenLayout supplies editor-adjusted positions.
     */
    private var visibleElements = emptyList<InputSurfaceElement>()
    private var safe = Rect()
    private var frameWidth = 0
    private var frameHeight = 0
    /**
     * Guide positions as fractions of width and height. Null hides a guide.
     */
    private var guideX: Float? = null
    private var guideY: Float? = null
    private var downX = 0f
    private var downY = 0f
    private var dragging = false
    /**
     * Bit mask of the grabbed corner: 1 left, 2 right, 4 top, 8 bottom. For example, 10 is
     * bottom-right. 0 means the group is moved, not resized.
     */
    private var corner = 0

    init {
        setBackgroundColor(Color.rgb(10, 11, 13))
        addView(preview, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    private fun updatePreviewStyle() { preview.updateStyle(style, PadKit.forOverlay(context, sourceLayout)) }

    /**
     * Without a source layout, or when editorElements returns null, the raw elements are shown
     * unchanged.
     */
    private fun refreshElements() {
        val source = sourceLayout
        val live = if (source != null) OnScreenLayout.editorElements(
            context, source.copy(elements = elements, aspect = aspect), frameWidth, frameHeight, safe = safe,
        ) ?: elements else elements
        visibleElements = live
        preview.updateCustomLayout(live)
        onDisplayed(visibleElements)
    }

    override fun onApplyWindowInsets(insets: WindowInsets): WindowInsets {
        val nextSafe = OnScreenLayout.safeInsets(insets, false)
        // The elements are refreshed only when the safe area actually changes, not on every inset
        // dispatch.
        if (nextSafe != safe) { safe = nextSafe; refreshElements(); invalidate() }
        return super.onApplyWindowInsets(insets)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        if (measuredWidth != frameWidth || measuredHeight != frameHeight) {
            frameWidth = measuredWidth
            frameHeight = measuredHeight
            // The layout is refreshed for the new frame size, then measurement runs again so the
            // children are measured after that refresh.
            refreshElements()
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh); onResize(w, h)
    }

    /**
     * Every touch is taken from the preview child and handled by onTouchEvent.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = true

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        paint.style = Paint.Style.STROKE
        guideX?.let { canvas.drawLine(width * it, 0f, width * it, height.toFloat(), paint) }
        guideY?.let { canvas.drawLine(0f, height * it, width.toFloat(), height * it, paint) }
        // The frame covers the whole group of the selected element. If nothing is selected or the
        // id is not shown, drawing stops after the guides.
        val target = visibleElements.firstOrNull { it.id == selected }?.let { visibleElements.groupOf(it).frame() }
            ?: return
        val left = width * target.x; val top = height * target.y
        val right = left + width * target.width; val bottom = top + height * target.height
        paint.style = Paint.Style.STROKE
        canvas.drawRect(left, top, right, bottom, paint)
        paint.style = Paint.Style.FILL
        // Draws a filled handle at each of the four frame corners.
        for (cx in listOf(left, right)) for (cy in listOf(top, bottom)) canvas.drawCircle(cx, cy, radius / 3, paint)
    }

    /**
     * Converts the touch to fractions and tests inclusive bounds. For example, at width 1000 a
     * touch at x 250 gives 0.25, which lies inside x 0.2 with width 0.1.
     */
    private fun contains(element: InputSurfaceElement, touchX: Float, touchY: Float): Boolean =
        touchX / width in element.x..element.x + element.width &&
            touchY / height in element.y..element.y + element.height

    private fun clearGuides() { guideX = null; guideY = null; invalidate() }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Always consumes the event. A zero size is rejected because the move math divides by
        // width and height.
        if (!isEnabled || width == 0 || height == 0) return true
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                clearGuides(); downX = event.x; downY = event.y; dragging = false; corner = 0
                val currentGroup = visibleElements.firstOrNull { it.id == selected }
                    ?.let { visibleElements.groupOf(it).frame() }
                if (currentGroup != null) {
                    val left = width * currentGroup.x; val top = height * currentGroup.y
                    val right = left + width * currentGroup.width; val bottom = top + height * currentGroup.height
                    // When the frame is narrower than twice the radius, the left edge wins over
                    // the right edge. The top edge wins over the bottom edge in the same way.
                    val horizontal = when {
                        abs(downX - left) < radius -> 1
                        abs(downX - right) < radius -> 2
                        else -> 0
                    }
                    val vertical = when {
                        abs(downY - top) < radius -> 4
                        abs(downY - bottom) < radius -> 8
                        else -> 0
                    }
                    // A resize starts only near a corner on both axes. For example, with left 100,
                    // top 200 and radius 28, a touch at (110, 195) gives 1 or 4, which is 5.
                    if (horizontal != 0 && vertical != 0) corner = horizontal or vertical
                }
                // A corner grab keeps the current selection. Otherwise the list is searched from
                // its end. A touch that lands in the combined frame of the dpad pieces but in none
                // of them picks the selected piece, or else the first piece.
                val pointed = if (corner != 0) visibleElements.firstOrNull { it.id == selected } else {
                    visibleElements.asReversed().firstOrNull { contains(it, downX, downY) }
                        ?: visibleElements.filter { it.dpadPiece }.takeIf {
                            it.isNotEmpty() && contains(it.frame(), downX, downY)
                        }?.let { group -> group.firstOrNull { it.id == selected } ?: group.first() }
                }
                val group = pointed?.let { visibleElements.groupOf(it) }
                // A tap on empty space clears both the selection and the drag target.
                original = group ?: emptyList()
                selected = pointed?.id; onSelect(selected); return true
            }
            MotionEvent.ACTION_MOVE -> {
                if (original.isEmpty()) return true
                val source = original.frame()
                // The distance is the sum of the horizontal and vertical offsets compared against
                // the slop, so small jitter stays a tap.
                if (!dragging && abs(event.x - downX) + abs(event.y - downY) > ViewConfiguration.get(context).scaledTouchSlop) {
                    dragging = true; onBeginEdit(visibleElements, width, height)
                }
                if (!dragging) return true
                val dx = (event.x - downX) / width
                val dy = (event.y - downY) / height
                // A move clamps the frame inside the view. For example, x 0.8 with width 0.15 and
                // dx 0.1 becomes 0.85.
                var moved = if (corner == 0) source.copy(
                    x = (source.x + dx).coerceIn(0f, 1f - source.width),
                    y = (source.y + dy).coerceIn(0f, 1f - source.height),
                ) else {
                    // Resize from the grabbed corner; the smallest member may not shrink below 3%.
                    val minWidth = (source.width * 0.03f / original.minOf { it.width })
                        .coerceIn(0.03f, source.width.coerceAtLeast(0.03f))
                    // Example: a frame 0.4 high whose smallest member is 0.1 high can shrink only
                    // to 0.12, which is a scale of 0.3.
                    val minHeight = (source.height * 0.03f / original.minOf { it.height })
                        .coerceIn(0.03f, source.height.coerceAtLeast(0.03f))
                    // Each dragged edge is clamped to the view bounds and keeps at least the
                    // minimum size from the opposite edge.
                    val left = if ((corner and 1) != 0) {
                        (source.x + dx).coerceIn(0f, (source.x + source.width - minWidth).coerceAtLeast(0f))
                    } else source.x
                    val top = if ((corner and 4) != 0) {
                        (source.y + dy).coerceIn(0f, (source.y + source.height - minHeight).coerceAtLeast(0f))
                    } else source.y
                    val right = if ((corner and 2) != 0) {
                        (source.x + source.width + dx).coerceIn((minWidth + left).coerceAtMost(1f), 1f)
                    } else source.x + source.width
                    val bottom = if ((corner and 8) != 0) {
                        (source.y + source.height + dy).coerceIn((minHeight + top).coerceAtMost(1f), 1f)
                    } else source.y + source.height
                    source.copy(x = left, y = top, width = right - left, height = bottom - top).bounded()
                }
                val snapResult = if (!snap) null else {
                    // The dragged group is excluded so it cannot snap to itself. The snap distance
                    // is 9 dp per axis, for example 0.018 at density 2 and width 1000.
                    val others = visibleElements.filter { element -> original.none { it.id == element.id } }
                    val scaledDensity = resources.displayMetrics.density
                    snapSurfaceElement(
                        moved, others, 9f * scaledDensity / width, 9f * scaledDensity / height, corner,
                    )
                }
                // The haptic tick fires only when a guide appears or jumps to a new line, not on
                // every move while the group stays snapped.
                if (snapResult != null && ((snapResult.x != null && snapResult.x != guideX) ||
                        (snapResult.y != null && snapResult.y != guideY))) {
                    performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                }
                guideX = snapResult?.x; guideY = snapResult?.y
                moved = snapResult?.element ?: moved
                // Every member keeps its place within the group. Example: if source x 0.2 and
                // width 0.4 become x 0.1 and width 0.2, the scale is 0.5, so a member at x 0.4
                // with width 0.1 moves to x 0.2 with width 0.05.
                val scaleX = moved.width / source.width
                val scaleY = moved.height / source.height
                onChange(original.map { element ->
                    element.copy(
                        x = moved.x + (element.x - source.x) * scaleX,
                        y = moved.y + (element.y - source.y) * scaleY,
                        width = element.width * scaleX,
                        height = element.height * scaleY,
                    )
                })
                invalidate(); return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // The selection stays after release. Only the drag state and the guides are
                // cleared.
                original = emptyList(); dragging = false; clearGuides(); return true
            }
        }
        return true
    }
}
