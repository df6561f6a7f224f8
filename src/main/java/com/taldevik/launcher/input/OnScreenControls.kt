/*
 * Stacks an input surface, which draws and handles the controls, under a small round quick toggle
 * pinned to the bottom-start corner. A layout swap or a view-mode setter first releases any held
 * inputs and then re-renders. Size and inset changes re-render without releasing. Each render
 * fetches placed elements, reusing a cached list when every placement input matches, and filters
 * them by the current view mode. It then pushes the result to the surface, shows or hides the
 * toggle, and reapplies the style.
 */
package com.taldevik.launcher.input

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Build
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.WindowInsets
import android.widget.FrameLayout
import com.taldevik.launcher.ui.InputSurfaceView

/**
 * The on-screen game controls. One view renders every control from the selected saved layout;
 * layout and style changes are picked up via [updateLayout].
 */
class OnScreenControls(
    context: Context,
    pad: PadBridge,
    val dock: OnScreenLayout.Dock? = null,
) : FrameLayout(context) {

    /**
     * The surface is told it is docked whenever a dock is given; the dock itself only reaches
     * element placement.
     */
    private val surface = InputSurfaceView(
        context = context,
        pad = pad,
        role = InputRole.PRIMARY,
        docked = dock != null,
    )

    /** The input surface that draws and handles the controls. */
    val inputSurface: InputSurfaceView get() = surface

    /**
     * Has no backing field, so reads and writes always go straight to the surface's handler.
     */
    var onTouchMiss: (MotionEvent) -> Unit
        get() = surface.onTouchMiss
        set(value) { surface.onTouchMiss = value }

    /** The selected saved layout, or null for none. */
    private var layout: SavedInputLayout? = null
    /** Buttons-only view. */
    var isButtonsOnly = false
        private set
    /**
     * When true, only the keyboard element and pinned elements are shown; enabling buttons-only
     * resets it to false.
     */
    var isQuickHidden = false
        private set
    /** Pinned-only view: shows ONLY pinned controls. */
    var isPinnedOnly = false
        private set

    /** Whether the selected layout keeps any pinned element. */
    val hasPinned: Boolean get() = layout?.elements?.any { it.alwaysShown } ?: false

    /** Safe-area insets of the rect the elements were placed against. */
    private val safe = android.graphics.Rect()

    // Everything element placement depends on — cached so a re-render doesn't re-place every element.
    private data class Placement(
        val layout: SavedInputLayout?,
        val width: Int,
        val height: Int,
        val safe: android.graphics.Rect,
        val buttonsOnly: Boolean,
        val kit: PadKit?,
        val optional: Pair<Boolean?, Boolean?>,
    )

    // Small access-ordered LRU cache of placed elements.
    private val placements = object : LinkedHashMap<Placement, List<InputSurfaceElement>>(
        PLACEMENT_CACHE,
        0.75f,
        true,
    ) {
        // Because the map is access-ordered, the entry dropped on the fifth insert is the least
        // recently read or written one.
        override fun removeEldestEntry(
            eldest: MutableMap.MutableEntry<Placement, List<InputSurfaceElement>>,
        ): Boolean = size > PLACEMENT_CACHE
    }

    private val quickToggle = QuickToggle(context)

    private var viewWidth = 0
    private var viewHeight = 0

    init {
        addView(surface, LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
        ))
        // The toggle's square is twice the hit radius: 52dp, which is 104px at density 2. The
        // drawn circle is only 36dp across within it.
        val quickSize = (QUICK_HIT_DP * 2 * resources.displayMetrics.density).toInt()
        addView(quickToggle, LayoutParams(quickSize, quickSize, Gravity.BOTTOM or Gravity.START))
    }

    /**
     * The key takes a copy of safe, because this.safe is later mutated in place by set, which
     * would change a stored key's equality and hash. On a miss, the elements are computed and
     * stored under the key. Optional-control flags and the kit are re-read on every call, so
     * changes to them yield a new key rather than a stale hit.
     */
    private fun placed(): List<InputSurfaceElement> {
        val optional = OnScreenLayout.optionalControls(context)
        val key = Placement(
            layout,
            viewWidth,
            viewHeight,
            android.graphics.Rect(safe),
            isButtonsOnly,
            PadKit.forOverlay(context, layout),
            optional,
        )
        return placements[key] ?: OnScreenLayout.elements(
            context = context, saved = layout, width = viewWidth, height = viewHeight,
            safe = safe, buttonsOnly = isButtonsOnly, dock = dock,
            rearButtons = optional.first, trackpads = optional.second,
        ).also { placements[key] = it }
    }

    /** Swap the shown layout and style. */
    fun updateLayout(value: SavedInputLayout?) {
        // Returns early for an equal layout, so repeated calls neither release held inputs nor
        // re-render.
        if (layout == value) return
        releaseAll()
        layout = value
        render()
    }

    fun setButtonsOnly(enabled: Boolean) {
        if (isButtonsOnly == enabled) return
        releaseAll()
        isButtonsOnly = enabled
        isQuickHidden = false
        render()
    }

    fun setQuickHidden(hidden: Boolean) {
        // Ignored while buttons-only is on, so the quick-hidden flag can't be set in that mode.
        if (isButtonsOnly || isQuickHidden == hidden) return
        releaseAll()
        isQuickHidden = hidden
        render()
    }

    /** Show ONLY the pinned controls. */
    fun setPinnedOnly(enabled: Boolean) {
        if (isPinnedOnly == enabled) return
        releaseAll()
        isPinnedOnly = enabled
        render()
    }

    private fun render() {
        val base = placed()
        // Pinned-only is checked first, so it wins when quick-hidden is also set.
        val shown = when {
            isPinnedOnly -> base.filter { it.alwaysShown }
            isQuickHidden -> base.filter { it.id == "builtin:keyboard" || it.alwaysShown }
            else -> base
        }
        surface.updateCustomLayout(shown)
        // The toggle is hidden in buttons-only or pinned-only mode, with no layout, or when
        // docked; otherwise it is visible.
        quickToggle.visibility =
            if (isButtonsOnly || isPinnedOnly || layout == null || dock != null) GONE else VISIBLE
        refreshAppearance()
    }

    private fun refreshAppearance() {
        val style = layout?.style ?: InputSurfaceStyle()
        val kit = PadKit.forOverlay(context, layout)
        surface.updateStyle(style, kit)
        // A null tint makes the toggle draw in default surface colours whenever a pad kit applies.
        // Opacity is a percentage, so 75 gives alpha 0.75.
        quickToggle.tint = if (kit != null) null else style.tint
        quickToggle.alpha = style.opacity / 100f
        quickToggle.invalidate()
    }

    /** True when a control or the quick toggle takes a touch at this point. */
    fun takesTouchAt(x: Float, y: Float): Boolean =
        surface.takesTouchAt(x, y) ||
            quickToggle.visibility == VISIBLE &&
                x >= quickToggle.left && x < quickToggle.right &&
                y >= quickToggle.top && y < quickToggle.bottom

    /** Release every logical control so nothing stays held. */
    fun releaseAll() {
        // Only the surface holds input state; the toggle's armed flag is not touched here.
        surface.releaseInputs()
    }

    /** Drop every cached placement and re-render. */
    fun reload() {
        releaseAll()
        // Clearing the cache forces the render below to place every element again.
        placements.clear()
        render()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        // Only a real size change re-renders, so repeated measure passes at the same size cost
        // nothing.
        if (width != viewWidth || height != viewHeight) {
            viewWidth = width
            viewHeight = height
            render()
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onDetachedFromWindow() {
        releaseAll()
        super.onDetachedFromWindow()
    }

    override fun onApplyWindowInsets(insets: WindowInsets): WindowInsets {
        val cutout = if (Build.VERSION.SDK_INT >= 28) insets.displayCutout else null
        // The edge gap is 8dp, so at density 3 it is 24px before any cutout inset is added.
        val edge = (8 * resources.displayMetrics.density).toInt()
        val params = quickToggle.layoutParams as LayoutParams
        val start = edge + (cutout?.safeInsetLeft ?: 0)
        val bottom = edge + (cutout?.safeInsetBottom ?: 0)
        // Layout params are reassigned only on change, since assigning them requests a new layout.
        if (params.leftMargin != start || params.bottomMargin != bottom) {
            params.leftMargin = start
            params.bottomMargin = bottom
            quickToggle.layoutParams = params
        }
        val safe = OnScreenLayout.safeInsets(insets, dock != null)
        // The cached safe rect is updated in place, and a re-render happens only when it differs.
        if (safe != this.safe) {
            this.safe.set(safe)
            render()
        }
        return super.onApplyWindowInsets(insets)
    }

    private inner class QuickToggle(context: Context) : View(context) {
        private val density = resources.displayMetrics.density
        private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
        private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 1.5f * density
        }
        private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textAlign = Paint.Align.CENTER
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textSize = 22f * density
        }

        // null = default surface colours.
        var tint: Int? = 0xFF1A9FFF.toInt()
        /**
         * Set on down, so a tap toggles only if the press both began and ended on this view.
         */
        private var armed = false

        override fun onDraw(canvas: Canvas) {
            val cx = width / 2f
            val cy = height / 2f
            val radius = QUICK_RADIUS_DP * density
            val accent = tint
            fill.color = if (accent != null)
                InputSurfaceView.shade(accent, 0xBE, 0.12f)
            else
                (InputSurfaceView.SURFACE and 0x00FFFFFF) or 0xBE000000.toInt()
            canvas.drawCircle(cx, cy, radius, fill)
            stroke.color = if (accent != null)
                InputSurfaceView.light(accent, 0x96, 0.25f)
            else
                InputSurfaceView.LINE
            canvas.drawCircle(cx, cy, radius, stroke)
            text.color = if (accent != null)
                InputSurfaceView.light(accent, 0xD2, 0.75f)
            else
                InputSurfaceView.TEXT
            // Shows "+" while controls are quick-hidden. Shifting the baseline down by 0.35 of the
            // text size roughly centres the glyph on the circle.
            canvas.drawText(
                if (isQuickHidden) "+" else "−",
                cx,
                cy + text.textSize * 0.35f,
                text,
            )
        }

        override fun onTouchEvent(event: MotionEvent): Boolean {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> armed = true
                // The bounds check is inclusive at both ends, so a lift exactly on the right or
                // bottom edge still counts.
                MotionEvent.ACTION_UP -> if (
                    armed && event.x in 0f..width.toFloat() && event.y in 0f..height.toFloat()
                ) {
                    performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                    setQuickHidden(!isQuickHidden)
                    armed = false
                } else {
                    armed = false
                }
                MotionEvent.ACTION_CANCEL -> armed = false
            }
            // Returning true for every action keeps the toggle receiving the rest of the gesture
            // after down.
            return true
        }
    }

    private companion object {
        /**
         * At most four placements are kept in the cache.
         */
        const val PLACEMENT_CACHE = 4
        const val QUICK_CENTER_DP = 34f
        const val QUICK_HIT_DP = 26f
        const val QUICK_RADIUS_DP = 18f
    }
}
