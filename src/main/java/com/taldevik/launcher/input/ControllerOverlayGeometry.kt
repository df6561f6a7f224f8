/*
 * Computes pixel positions for the overlay's built-in controls and writes them back into
 * InputSurfaceElement copies as fractions of the screen. The constructor derives two factors once:
 * unit for spacing and size for control extents. The x and y helpers map 1600x900 reference
 * coordinates to pixels, and Box turns a pixel center plus reference half-extents into a clamped
 * element. place lays out kits with the steam flag itself, including the fitted menu row, rear
 * buttons and trackpads, and sends every other kit to placeStandardPad.
 */
package com.taldevik.launcher.input

import android.graphics.Rect
import android.util.DisplayMetrics

// Places the built-in controls on the overlay as fractions of the screen. A single 1600x900
// reference scale drives both axes, limited by the physical panel height and the safe area;
// menu rows are fitted between the safe edges with gaps in dp.
class ControllerOverlayGeometry(
    width: Int,
    height: Int,
    private val safe: Rect,
    metrics: DisplayMetrics,
    scale: Float,
) {
    private val w = width.toFloat()
    private val h = height.toFloat()

    /**
     * Pixels per dp; used for the 52 dp inset before the menu row and the 8 dp cap on its gaps.
     */
    private val density = metrics.density
    /**
     * Example: a 2400x1080 panel with densityDpi 420 and ydpi 400 keeps ydpi and is about 68.6 mm
     * tall, so heightFit is 1. With no insets both terms give min(1.5, 1.2) = 1.2. The safe-area
     * term measures usable width against 1200 units and can only lower the result.
     */
    private val fit = run {
        // Use the panel's reported ydpi only when it lies within 0.6x..1.6x of densityDpi;
        // otherwise fall back to densityDpi
        val trustedYDpi = metrics.ydpi.takeIf {
            it <= metrics.densityDpi * 1.6f && it >= metrics.densityDpi * 0.6f
        }
        val dpi = trustedYDpi ?: metrics.densityDpi.toFloat()
        val heightInches = h / dpi
        val heightMm = heightInches * 25.4f
        // Panels physically taller than the allowance are scaled down
        val heightFit = if (heightMm <= HEIGHT_ALLOWANCE_MM) 1f else HEIGHT_ALLOWANCE_MM / heightMm
        minOf(
            minOf(w / REFERENCE_WIDTH, h / REFERENCE_HEIGHT) * heightFit,
            minOf(
                (w - safe.left - safe.right).coerceAtLeast(1f) / 1200f,
                (h - safe.top - safe.bottom).coerceAtLeast(1f) / REFERENCE_HEIGHT,
            ),
        )
    }
    /**
     * With fit 1.2, a user scale of 1.5 gives unit 1.2 but size 1.8, so controls grow while their
     * positions stay put; below 1 both shrink together.
     */
    private val unit = fit * scale.coerceAtMost(1f) // spacing never grows past the fitted scale
    private val size = fit * scale // control sizes follow the full user scale

    // Anchors a reference coordinate to the leading edge, the trailing edge or the center,
    // depending on which third of the reference extent it falls in
    private fun anchor(v: Float, reference: Float, extent: Float, start: Int, end: Int): Float {
        // Example with w 2400, unit 1.2 and no insets: v 1230 is past two thirds of 1600, so it
        // lands 370 x 1.2 = 444 px from the right, at 1956; v 800 lands at the center, 1200,
        // inside the bounds 960..1920.
        val leading = start + v * unit
        val trailing = extent - end - (reference - v) * unit
        return when {
            v < reference / 3f -> leading
            v > reference * 2f / 3f -> trailing
            else -> (extent / 2f + (v - reference / 2f) * unit).coerceIn(leading, maxOf(leading, trailing))
        }
    }

    private fun x(x: Float) = anchor(x, REFERENCE_WIDTH, w, safe.left, safe.right)
    /**
     * Takes whichever of the top-anchored and bottom-anchored positions is lower on screen, so
     * spare height gathers above the controls.
     */
    private fun y(y: Float) = maxOf(safe.top + y * unit, h - safe.bottom - (REFERENCE_HEIGHT - y) * unit)

    /**
     * cx and cy are pixels from x and y; hw and hh are half-extents in reference units, multiplied
     * by size only when measured.
     */
    private inner class Box(val cx: Float, val cy: Float, val hw: Float, val hh: Float = hw) {
        // Never narrower than 3% of the screen width; fitRow spaces the row with this same width.
        val width get() = maxOf(hw * 2f * size, w * 0.03f)
        fun at(center: Float) = Box(center, cy, hw, hh)
        fun place(element: InputSurfaceElement): InputSurfaceElement {
            val boxW = width
            val boxH = maxOf(hh * 2f * size, h * 0.03f)
            // The maxOf bound keeps coerceIn valid when the box is wider than the safe area,
            // pinning it to the safe left edge; top is clamped the same way.
            val left = (cx - boxW / 2f).coerceIn(safe.left.toFloat(), maxOf(safe.left.toFloat(), w - safe.right - boxW))
            val top = (cy - boxH / 2f).coerceIn(safe.top.toFloat(), maxOf(safe.top.toFloat(), h - safe.bottom - boxH))
            return element.copy(x = left / w, y = top / h, width = boxW / w, height = boxH / h).bounded()
        }
    }

    /**
     * Spreads a menu row between left and the safe right edge, keeping each box at its wanted
     * center when there is room. The gap is the leftover width shared evenly, never negative and
     * at most 8 dp.
     */
    private fun fitRow(row: List<Box>, left: Float): List<Box> {
        val right = w - safe.right
        val gap = ((right - left - row.fold(0f) { total, box -> total + box.width }) / (row.size - 1))
            .coerceIn(0f, density * 8f)
        // Forward pass: each box is pushed right until its left edge is a gap past the previous
        // right edge. Example: left 100, gap 16, a 100 px box wanting center 120 moves to 150, its
        // left edge at 100.
        var previous = left - gap
        val forward = row.map { box ->
            box.at(maxOf(box.cx, previous + gap + box.width / 2f)).also {
                previous = it.cx + it.width / 2f
            }
        }
        // The backward pass runs last and pulls boxes left by the same rule from the right edge,
        // so its positions win when the row is too crowded.
        var next = right + gap
        return forward.asReversed().map { box ->
            box.at(minOf(box.cx, next - gap - box.width / 2f)).also {
                next = it.cx - it.width / 2f
            }
        }.asReversed()
    }

    fun place(
        elements: List<InputSurfaceElement>,
        kit: PadKit,
        rearButtons: Boolean,
        trackpads: Boolean,
    ): List<InputSurfaceElement> {
        if (!kit.steam) return placeStandardPad(elements, kit)

        // Boxes near the left keep their center at least their own half-width past safeTopLeft.
        val safeTopLeft = safe.left + density * 52f
        val visibleCenter = (w + safe.left - safe.right) / 2f
        // Bottom menu row: the optional keyboard plus the four system buttons, fitted between the safe edges.
        val menuRow = fitRow(
            listOfNotNull(
                Box(maxOf(x(136f), safeTopLeft + size * 46f), y(848f), 46f)
                    .takeIf { elements.any { it.id == KEYBOARD } },
                Box(maxOf(x(370f), safeTopLeft + size * 66f), y(852f), 66f, 30f),
                Box(visibleCenter - unit * 140f, y(850f), 46f, 26f),
                Box(visibleCenter + unit * 140f, y(850f), 46f, 26f),
                Box(x(1230f), y(852f), 66f, 30f),
            ),
            safeTopLeft,
        )
        // takeLast skips the optional keyboard box, so in list order the x(370) box becomes home,
        // the center pair escape and options, and the x(1230) box grips.
        val (home, escape, options, grips) = menuRow.takeLast(4)

        // The d-pad arms here are fixed boxes around x(220), y(345) rather than dpad(), and the
        // menu controls reuse the fitted row boxes.
        val outer = shoulders() + face(1375f, 345f, 96f) + mapOf(
            InputControl.UP to Box(x(220f), y(345f) - size * 102.5f, 55.5f, 47.5f),
            InputControl.RIGHT to Box(x(220f) + size * 102.5f, y(345f), 47.5f, 55.5f),
            InputControl.DOWN to Box(x(220f), y(345f) + size * 102.5f, 55.5f, 47.5f),
            InputControl.LEFT to Box(x(220f) - size * 102.5f, y(345f), 47.5f, 55.5f),
            InputControl.LS to Box(x(290f), y(640f), 96f),
            InputControl.RS to Box(x(1310f), y(640f), 96f),
            InputControl.SELECT to escape,
            InputControl.START to options,
            InputControl.GUIDE to home,
            InputControl.QAM to grips,
        )
        val rear = mapOf(
            InputControl.L4 to Box(x(30f), y(470f), 30f, 58f),
            InputControl.L5 to Box(x(30f), y(590f), 30f, 58f),
            InputControl.R4 to Box(x(1570f), y(470f), 30f, 58f),
            InputControl.R5 to Box(x(1570f), y(590f), 30f, 58f),
        )
        val pads = mapOf(
            InputControl.LEFT_PAD to Box(x(470f), y(360f), 88f),
            InputControl.RIGHT_PAD to Box(x(1130f), y(360f), 88f),
        )
        // filterKeys ignores the key, so each group is kept or dropped whole by its flag.
        val defaultBoxes = rear.filterKeys { rearButtons } +
            pads.filterKeys { trackpads }

        val corrected = elements.mapNotNull { element ->
            when {
                element.id == KEYBOARD -> menuRow.first().place(element)
                element.id == "legacy:${element.control.id}" -> {
                    // An element of a disabled group gets null here and is removed by mapNotNull.
                    if (element.control in rear || element.control in pads) {
                        defaultBoxes[element.control]?.place(element)
                    } else {
                        // Other legacy controls without a box keep their stored geometry.
                        outer[element.control]?.place(element) ?: element
                    }
                }
                else -> element
            }
        }
        // present is taken after disabled groups are dropped; restored elements start at zero
        // size, get their geometry from place, and trackpads get no label.
        val present = corrected
            .filter { it.id == "legacy:${it.control.id}" }
            .map { it.control }
        // Rear buttons and trackpads come back at their defaults only when none of their group is present
        val restored = defaultBoxes.mapNotNull { (control, box) ->
            if (present.any { if (control in rear) it in rear else it in pads }) null
            else box.place(
                InputSurfaceElement(
                    control, 0f, 0f, 0f, 0f,
                    toggle = false,
                    buttonShape = InputButtonShape.PILL,
                    showLabel = !control.isTrackpad,
                ),
            )
        }
        return corrected + restored
    }

    private fun placeStandardPad(
        elements: List<InputSurfaceElement>,
        kit: PadKit,
    ): List<InputSurfaceElement> {
        val safeTopLeft = safe.left + density * 52f
        val visibleCenter = (w + safe.left - safe.right) / 2f
        // PlayStation kits set SELECT and START 160 units from the visible center with wider
        // boxes, other kits 110 units.
        val menuControls = if (kit.playStation) {
            listOf(
                InputControl.QAM to Box(x(220f), y(848f), 46f),
                InputControl.SELECT to Box(visibleCenter - unit * 160f, y(850f), 50f, 30f),
                InputControl.GUIDE to Box(visibleCenter, y(850f), 46f),
                InputControl.START to Box(visibleCenter + unit * 160f, y(850f), 50f, 30f),
            )
        } else {
            listOf(
                InputControl.QAM to Box(x(220f), y(848f), 46f),
                InputControl.SELECT to Box(visibleCenter - unit * 110f, y(850f), 38f),
                InputControl.GUIDE to Box(visibleCenter, y(850f), 46f),
                InputControl.START to Box(visibleCenter + unit * 110f, y(850f), 38f),
            )
        }
        // The keyboard box, when present, comes first, which is why the keyboard element takes
        // menuRow.first().
        val menuRow = fitRow(
            listOfNotNull(
                Box(maxOf(x(136f), safeTopLeft + size * 46f), y(848f), 46f)
                    .takeIf { elements.any { it.id == KEYBOARD } },
            ) + menuControls.map { it.second },
            safeTopLeft,
        )
        // zip pairs controls with the last boxes, skipping the keyboard box; the merged maps share
        // no keys, so nothing is overwritten.
        val standard = menuControls.map { it.first }.zip(menuRow.takeLast(menuControls.size)).toMap() + shoulders() +
            if (kit.playStation) {
                face(1350f, 395f, 96f) + dpad(250f, 395f, 125f, kit.dpad) + mapOf(
                    InputControl.LS to Box(x(565f), y(690f), 100f),
                    InputControl.RS to Box(x(1035f), y(690f), 100f),
                    InputControl.L3 to Box(x(565f) - size * 135f, y(690f) - size * 100f, 42f),
                    InputControl.R3 to Box(x(1035f) + size * 135f, y(690f) - size * 100f, 42f),
                )
            } else {
                face(1375f, 400f, 94f) + dpad(470f, 675f, 118f, kit.dpad) + mapOf(
                    InputControl.LS to Box(x(235f), y(400f), 104f),
                    InputControl.RS to Box(x(1130f), y(690f), 104f),
                    InputControl.L3 to Box(x(235f) + size * 150f, y(400f) - size * 110f, 42f),
                    InputControl.R3 to Box(x(1130f) + size * 160f, y(690f) + size * 100f, 42f),
                )
            }

        // Unlike place, every input element is kept and none are added, so rear buttons and
        // trackpads keep their geometry.
        return elements.map { element ->
            when {
                element.id == KEYBOARD -> menuRow.first().place(element)
                element.id == "legacy:${element.control.id}" -> standard[element.control]?.place(element) ?: element
                else -> element
            }
        }
    }

    private fun shoulders(): Map<InputControl, Box> = mapOf(
        InputControl.LT to Box(x(120f), y(96f), 80f, 34f),
        InputControl.LB to Box(x(310f), y(96f), 80f, 34f),
        InputControl.RB to Box(x(1290f), y(96f), 80f, 34f),
        InputControl.RT to Box(x(1480f), y(96f), 80f, 34f),
    )

    /**
     * Y sits above and A below the center, X left and B right, each offset scaled by size.
     */
    private fun face(cx: Float, cy: Float, offset: Float): Map<InputControl, Box> = mapOf(
        InputControl.Y to Box(x(cx), y(cy) - size * offset, 58f),
        InputControl.X to Box(x(cx) - size * offset, y(cy), 58f),
        InputControl.B to Box(x(cx) + size * offset, y(cy), 58f),
        InputControl.A to Box(x(cx), y(cy) + offset * size, 58f),
    )

    /**
     * Each arm's center sits radius - arm from the middle, so its outer edge lands radius x size
     * out unless the 3% minimum applies. Example: radius 125 as a disc gives arm 46.875, offset
     * 78.125 x size and breadth 31.25; as a cross, arm 53.75 and offset 71.25 x size.
     */
    private fun dpad(cx: Float, cy: Float, radius: Float, style: DpadStyle): Map<InputControl, Box> {
        // Arm length along the press direction; disc pads use a larger inset than cross pads
        val arm = (radius - (if (style == DpadStyle.DISC) 0.25f else 0.14f) * radius) / 2f
        val offset = (radius - arm) * size
        val breadth = radius * 0.25f
        return mapOf(
            InputControl.UP to Box(x(cx), y(cy) - offset, breadth, arm),
            InputControl.RIGHT to Box(x(cx) + offset, y(cy), arm, breadth),
            InputControl.DOWN to Box(x(cx), y(cy) + offset, breadth, arm),
            InputControl.LEFT to Box(x(cx) - offset, y(cy), arm, breadth),
        )
    }

    private companion object {
        const val REFERENCE_WIDTH = 1600f
        const val REFERENCE_HEIGHT = 900f
        /**
         * Taller panels have fit reduced in proportion through heightFit.
         */
        const val HEIGHT_ALLOWANCE_MM = 80f
        /**
         * Compared exactly against element ids; that element always takes the first menu-row box.
         */
        const val KEYBOARD = "builtin:keyboard"
    }
}
