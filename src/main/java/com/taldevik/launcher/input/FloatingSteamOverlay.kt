/*
 * Filters, repositions and adds controls on an input surface whose positions and sizes are
 * fractions of the surface width and height. Stock elements are those whose id is "legacy:" plus
 * their control id. place hides stock rear buttons or trackpads whose flag is false and can move
 * stock shortcuts into a bottom row through lower. When a flag is true, it adds generated controls
 * of that kind. Both paths rely on findSpace, which scans candidate rows and horizontal offsets
 * for the first spot that clears every occupied element by the gap.
 */
package com.taldevik.launcher.input

import android.graphics.Rect

/**
 * Places stock shortcut, rear-button and trackpad controls in free space of the
 * safe area without overlapping the other elements.
 */
class FloatingSteamOverlay(
    width: Int,
    height: Int,
    safe: Rect,
    density: Float
) {

    private val w = width.toFloat()
    private val h = height.toFloat()
    /**
     * safe is read as pixel insets, so right and bottom become far bounds, e.g. a 40px right inset
     * on an 800px width gives right = 0.95.
     */
    private val left = safe.left / w
    private val top = safe.top / h
    private val right = 1f - safe.right / w
    private val bottom = 1f - safe.bottom / h
    /**
     * Kept in pixels; overlaps divides it by w or h to get a fraction of the surface.
     */
    private val gap = 3f * density
    private val bottomPadding = 14f * density
    // Scale generated controls down on small surfaces.
    private val dp: Float = minOf(density, minOf(width, height) / 250f)

    fun place(
        elements: List<InputSurfaceElement>,
        lowerShortcuts: Boolean,
        rearButtons: Boolean?,
        trackpads: Boolean?
    ): List<InputSurfaceElement> {
        // Non-stock elements always stay, and a null flag keeps stock ones; only an explicit false
        // hides them.
        val visible = elements.filter {
            !isStock(it) ||
                if (it.control in rear) rearButtons != false
                else !it.control.isTrackpad || trackpads != false
        }
        val adjusted = if (lowerShortcuts) lower(visible) else visible
        // Nothing is generated unless at least one flag is exactly true.
        if (rearButtons != true && trackpads != true) return adjusted

        val next = adjusted.toMutableList()
        // Built from the filtered list, so only stock controls still shown can block generation.
        val stockControls = adjusted.filter(::isStock).map { it.control }

        // Adds a generated control unless a stock control of the same kind is already present.
        fun placeAdd(
            stockControls: List<InputControl>,
            elements: MutableList<InputSurfaceElement>,
            control: InputControl,
            centerX: Float,
            rows: List<Float>,
            widthDp: Int,
            heightDp: Int,
            shape: InputButtonShape
        ) {
            // Blocks the whole kind, so a single stock L4 stops generated L5, R4 and R5 as well.
            if (stockControls.any { if (control in rear) it in rear else it.isTrackpad }) return
            // Size scales by dp with a floor of 0.03, e.g. 28 * 2 / 1080 gives a width of about
            // 0.052.
            val source = InputSurfaceElement(
                control = control,
                x = 0f,
                y = 0f,
                width = (widthDp * dp / w).coerceAtLeast(.03f),
                height = (heightDp * dp / h).coerceAtLeast(.03f),
                toggle = false,
                buttonShape = shape,
                showLabel = !control.isTrackpad
            )
            // A control that finds no free spot is dropped; one that is placed joins elements and
            // so blocks later calls.
            findSpace(source, centerX, rows, elements)?.let(elements::add)
        }

        if (rearButtons == true) {
            placeAdd(
                stockControls,
                next,
                InputControl.L4,
                .045f,
                listOf(.48f, .38f, .58f),
                28,
                46,
                InputButtonShape.PILL
            )
            placeAdd(
                stockControls,
                next,
                InputControl.L5,
                .045f,
                listOf(.62f, .72f, .53f),
                28,
                46,
                InputButtonShape.PILL
            )
            placeAdd(
                stockControls,
                next,
                InputControl.R4,
                .955f,
                listOf(.48f, .38f, .58f),
                28,
                46,
                InputButtonShape.PILL
            )
            placeAdd(
                stockControls,
                next,
                InputControl.R5,
                .955f,
                listOf(.62f, .72f, .53f),
                28,
                46,
                InputButtonShape.PILL
            )
        }
        if (trackpads == true) {
            val rows = listOf(.45f, .36f, .54f, .27f, .63f)
            placeAdd(
                stockControls,
                next,
                InputControl.LEFT_PAD,
                .34f,
                rows,
                68,
                63,
                InputButtonShape.ROUNDED
            )
            placeAdd(
                stockControls,
                next,
                InputControl.RIGHT_PAD,
                .66f,
                rows,
                68,
                63,
                InputButtonShape.ROUNDED
            )
        }
        return next
    }

    private fun lower(elements: List<InputSurfaceElement>): List<InputSurfaceElement> {
        val lowered = elements.filter { isStock(it) && it.control in shortcuts }
        val fixed = (elements - lowered.toSet()).toMutableList()
        val moved = mutableMapOf<String, InputSurfaceElement>()
        // Goes left to right by target center, and each placed slot is added to fixed so later
        // shortcuts avoid it.
        lowered.sortedBy { shortcuts.getValue(it.control) }.forEach { element ->
            val rowY = bottom - bottomPadding / h - element.height / 2f
            // The first row leaves bottomPadding between the element and the safe bottom, and the
            // fallback row sits 0.07 higher. If any shortcut fails, the input is returned
            // unchanged.
            val slot = findSpace(
                element,
                shortcuts.getValue(element.control),
                listOf(rowY, rowY - .07f),
                fixed
            ) ?: return elements
            fixed += slot
            moved[element.id] = slot
        }
        // Swaps moved elements in by id, keeping the original order.
        return elements.map { moved[it.id] ?: it }
    }

    private fun findSpace(
        source: InputSurfaceElement,
        centerX: Float,
        rows: List<Float>,
        occupied: List<InputSurfaceElement>
    ): InputSurfaceElement? {
        val maxX = right - source.width
        val maxY = bottom - source.height
        // An element larger than the safe area cannot be placed at all.
        if (maxX < left || maxY < top) return null
        // Rows are the outer loop, so every offset on one row is tried before the next row.
        // Clamping can turn several offsets near an edge into the same spot.
        for (y in rows) for (offset in horizontalOffsets) {
            val candidate = source.copy(
                x = (centerX + offset - source.width / 2f).coerceIn(left, maxX),
                y = (y - source.height / 2f).coerceIn(top, maxY)
            )
            if (occupied.none { overlaps(candidate, it) }) return candidate
        }
        return null
    }

    /**
     * Elements closer than gap count as overlapping, while a spacing of exactly gap is allowed.
     */
    private fun overlaps(a: InputSurfaceElement, b: InputSurfaceElement): Boolean =
        a.x < b.x + b.width + gap / w && b.x < a.x + a.width + gap / w &&
            a.y < b.y + b.height + gap / h && b.y < a.y + a.height + gap / h

    private fun isStock(element: InputSurfaceElement): Boolean =
        element.id == "legacy:${element.control.id}"

    private companion object {
        val rear = setOf(InputControl.L4, InputControl.L5, InputControl.R4, InputControl.R5)

        val shortcuts = mapOf(
            InputControl.GUIDE to .23f,
            InputControl.SELECT to .41f,
            InputControl.START to .59f,
            InputControl.QAM to .77f
        )

        /**
         * Moves outward from the center, alternating left and right in steps of 0.035.
         */
        val horizontalOffsets = listOf(0f, -.035f, .035f, -.07f, .07f, -.105f, .105f)
    }
}
