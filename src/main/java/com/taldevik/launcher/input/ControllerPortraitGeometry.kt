/*
 * Lays out gamepad controls for a portrait phone screen, stacked from the bottom of the safe area
 * upwards. `place` computes a panel, then fills it top to bottom: a shoulder row, an optional
 * rear-button row, a dpad and face-button band, and sticks or trackpads at the bottom. When not
 * docked, system keys go in the gap below the panel. Boxes are keyed by element id, hold centers
 * and sizes in pixels, and are turned into screen fractions only at the end. Elements without a
 * box keep their existing position.
 */
package com.taldevik.launcher.input

import android.graphics.Rect

/**
 * Portrait phone companion layout for a gamepad. Sizes are derived from the measured safe area,
 * and the dpad and face buttons are placed above the sticks.
 */
internal class ControllerPortraitGeometry(
    private val width: Float,
    private val height: Float,
    private val safe: Rect,
    private val density: Float
) {
    fun place(
        elements: List<InputSurfaceElement>,
        kit: PadKit,
        docked: Boolean,
        scale: Float,
        rearButtons: Boolean,
        trackpads: Boolean
    ): List<InputSurfaceElement> {
        val availableW = width - safe.left - safe.right
        val availableH = height - safe.top - safe.bottom
        // With no usable area, the input list comes back untouched, so rear buttons or trackpads
        // would not be added or removed either.
        if (availableW <= 0f || availableH <= 0f) return elements
        val result = elements.toMutableList()
        val boxes = linkedMapOf<String, GamepadGeometry.Box>()

        // These snapshots are taken before anything is added, so the removals below only drop
        // elements that were already there.
        val rearStock = result.filter { it.control in REAR && it.isStock() }
        val trackpadStock = result.filter { it.control.isTrackpad && it.isStock() }
        if (!docked && kit.steam) {
            if (rearButtons) {
                if (rearStock.isEmpty()) REAR.forEach { addOptional(result, it) }
            } else {
                result.removeAll(rearStock)
            }
            if (trackpads) {
                if (trackpadStock.isEmpty()) {
                    addOptional(result, InputControl.LEFT_PAD)
                    addOptional(result, InputControl.RIGHT_PAD)
                }
            } else {
                result.removeAll(trackpadStock)
            }
        }

        // With density 3 and availableH 2000 this gives min(180, 300) = 180 px.
        val panelGap = if (docked) 0f else minOf(density * 60f, availableH * 0.15f)
        // Example: with availableW 1000 and scale 1, this is min(1200, min(1150, 1512)) = 1150,
        // then min(1150, 2000 - 180) = 1150.
        val panelHeight = if (docked) availableH else minOf(
            minOf(availableH * 0.60f, minOf(availableW * 1.15f, density * PANEL_DP)) * scale,
            availableH - panelGap
        )
        val panelTop = height - safe.bottom - panelGap - panelHeight
        // Continuing the example, min(3, 3.64, 3.83) = 3, so padding is 24 and rowHeight is 132.
        val spatialScale = minOf(density, availableW / 275f, panelHeight / 300f)
        val padding = spatialScale * 8f
        val rowHeight = spatialScale * 44f
        val topRow = if (docked) listOf(InputControl.LT, InputControl.LB, InputControl.SELECT,
            InputControl.START, InputControl.RB, InputControl.RT)
        else listOf(InputControl.LT, InputControl.LB, InputControl.RB, InputControl.RT)
        var y = panelTop + padding
        placeRow(availableW, padding, boxes, topRow, y + rowHeight / 2f, rowHeight, spatialScale * 4f)
        y += rowHeight + padding

        // This checks the list after the edits above, so a rear row is reserved only if stock rear
        // elements remain.
        if (result.any { it.control in REAR && it.isStock() }) {
            if (docked) {
                val depth = 36f * spatialScale
                // The width is split into six equal slots, and only the outer two on each side are
                // used. Example: (1000 - 48 - 120) / 6 ≈ 138.7 px per slot.
                val slotWidth = (availableW - padding * 2f - padding * 5f) / 6f
                listOf(0 to InputControl.L4, 1 to InputControl.L5,
                    4 to InputControl.R5, 5 to InputControl.R4).forEach { (slot, control) ->
                    boxes.putLegacy(control, GamepadGeometry.Box(safe.left + padding + slotWidth / 2f +
                        slot * (slotWidth + padding), y + depth / 2f, slotWidth, depth))
                }
                y += depth + padding
            } else {
                // This is 12% of the panel height left below y, but never less than a shoulder
                // row.
                val depth = minOf(56f * spatialScale, (panelHeight - y + panelTop) * 0.12f)
                    .coerceAtLeast(rowHeight)
                placeRow(availableW, padding, boxes, REAR, y + depth / 2f, depth, padding)
                y += depth + padding
            }
        }

        // The companion strip is inset whenever detached.
        val stickBottom = height - safe.bottom - panelGap - padding
        val available = stickBottom - y - padding
        // If nothing fits, every placement and every added element is discarded.
        if (available <= 0f) return elements
        val hasLeftPad = result.any { it.control == InputControl.LEFT_PAD && it.isStock() }
        val hasRightPad = result.any { it.control == InputControl.RIGHT_PAD && it.isStock() }
        val hasLs = result.any { it.control == InputControl.LS && it.isStock() }
        val hasRs = result.any { it.control == InputControl.RS && it.isStock() }
        // Split mode is used when a stock trackpad and a stock stick exist on the same side.
        val splitTrackpads = (hasLeftPad && hasLs) || (hasRightPad && hasRs)
        val padSize = minOf(availableW * 0.46f, available * 0.53f)
        // The face band takes the height the sticks leave over, so the two never overlap
        // vertically. Example: with available 800, padSize is min(460, 424) = 424 and faceSize is
        // min(420, 376) = 376.
        val faceSize = minOf(availableW * 0.42f, available - padSize)
        val padCenterY = stickBottom - padSize / 2f
        val faceTop = y
        val faceCenterY = faceTop + faceSize / 2f
        val leftX = safe.left + availableW * 0.25f
        val rightX = safe.left + availableW * 0.75f
        if (splitTrackpads) {
            // Touch pad immediately outside each stick.
            val gap = padding
            // There are four equal slots in the order pad, LS, RS, pad. Example: (1000 - 48 - 72)
            // / 4 = 220 px each. Pads keep the full padSize height.
            val extraRow = availableW - padding * 2f - gap * 3f
            val trackSize = extraRow / 4f
            val stickSize = minOf(trackSize, padSize)
            boxes.putLegacy(InputControl.LEFT_PAD, GamepadGeometry.Box(
                safe.left + padding + trackSize / 2f, padCenterY, trackSize, padSize))
            boxes.putLegacy(InputControl.LS, GamepadGeometry.Box(
                safe.left + padding + trackSize * 1.5f + gap,
                padCenterY, stickSize, stickSize))
            boxes.putLegacy(InputControl.RS, GamepadGeometry.Box(
                safe.left + availableW - padding - trackSize * 1.5f - gap,
                padCenterY, stickSize, stickSize))
            boxes.putLegacy(InputControl.RIGHT_PAD, GamepadGeometry.Box(
                safe.left + availableW - padding - trackSize / 2f,
                padCenterY, trackSize, padSize))
        } else {
            // Each side gets one square, and a stock trackpad takes the stick's place.
            boxes.putLegacy(if (hasLeftPad) InputControl.LEFT_PAD else InputControl.LS,
                GamepadGeometry.Box(leftX, padCenterY, padSize, padSize))
            boxes.putLegacy(if (hasRightPad) InputControl.RIGHT_PAD else InputControl.RS,
                GamepadGeometry.Box(rightX, padCenterY, padSize, padSize))
        }
        // This is the arm's half-thickness as a fraction of the cluster's half-size. For faceSize
        // 376 with CROSS it is 0.37 × 188 ≈ 69.6. Each arm then runs from the center clearing out
        // to the edge: length is about 118.4 and offset about 128.8.
        val armThickness = (if (kit.dpad == DpadStyle.CROSS) 0.37f else 0.25f) * faceSize / 2f
        val center = if (kit.dpad == DpadStyle.ARROWS) 0.14f * faceSize / 2f else armThickness
        val length = faceSize / 2f - center
        val offset = (faceSize / 2f + center) / 2f
        boxes.putLegacy(InputControl.UP, GamepadGeometry.Box(leftX, faceCenterY - offset, armThickness * 2f, length))
        boxes.putLegacy(InputControl.RIGHT, GamepadGeometry.Box(leftX + offset, faceCenterY, length, armThickness * 2f))
        boxes.putLegacy(InputControl.DOWN, GamepadGeometry.Box(leftX, faceCenterY + offset, armThickness * 2f, length))
        boxes.putLegacy(InputControl.LEFT, GamepadGeometry.Box(leftX - offset, faceCenterY, length, armThickness * 2f))

        // The buttons sit in a diamond. Neighbors are radius × √2 ≈ 159.5 px apart for faceSize
        // 376, which is more than the 127.8 px button size.
        val faceButton = faceSize * 0.34f
        val radius = faceSize * 0.30f
        boxes.putLegacy(InputControl.Y, GamepadGeometry.Box(rightX, faceCenterY - radius, faceButton, faceButton))
        boxes.putLegacy(InputControl.X, GamepadGeometry.Box(rightX - radius, faceCenterY, faceButton, faceButton))
        boxes.putLegacy(InputControl.B, GamepadGeometry.Box(rightX + radius, faceCenterY, faceButton, faceButton))
        boxes.putLegacy(InputControl.A, GamepadGeometry.Box(rightX, faceCenterY + radius, faceButton, faceButton))

        if (!docked) {
            // Only keys that are present are laid out, in this fixed order. Their ids are used as
            // they stand rather than through putLegacy.
            val keys = listOf(KEYBOARD, "legacy:guide", "legacy:select", "legacy:start", "legacy:qam")
                .filter { id -> result.any { it.id == id } }
            val inset = minOf(density * 52f, availableW * 0.17f)
            // These locals shadow the width and height properties, which is why this.height is
            // used inside the loop. coerceAtLeast(1) avoids dividing by zero when no keys are
            // present.
            val width = (availableW - inset - padding - padding * (keys.size - 1)) /
                keys.size.coerceAtLeast(1)
            val height = minOf(panelGap * 0.8f, rowHeight)
            keys.forEachIndexed { index, id ->
                boxes[id] = GamepadGeometry.Box(safe.left + inset + width / 2f + index * (width + padding),
                    this.height - safe.bottom - panelGap / 2f, width, height)
            }
        }
        return result.map { element ->
            val box = boxes[element.id] ?: return@map element
            // Box's first two fields hold the center here, not the top-left corner, so the corner
            // is the center less half the size, as fractions of the full screen.
            val w = box.width / width
            val h = box.height / this.height
            // This converts the pixel center to a top-left corner by subtracting half the size,
            // with each value divided by the screen size.
            element.copy(x = box.left / width - w / 2f, y = box.top / this.height - h / 2f,
                width = w, height = h)
                .bounded()
        }
    }

    /**
     * Lays out equal-width buttons across the safe width, with padding at both ends and gap
     * between buttons. Example: 4 controls, availableW 1000, padding 24 and gap 12 give (1000 - 48
     * - 36) / 4 = 229 px each.
     */
    private fun placeRow(
        availableW: Float,
        padding: Float,
        boxes: MutableMap<String, GamepadGeometry.Box>,
        controls: List<InputControl>,
        centerY: Float,
        rowHeight: Float,
        gap: Float
    ) {
        val buttonWidth = (availableW - padding * 2f - gap * (controls.size - 1)) / controls.size
        controls.forEachIndexed { index, control ->
            boxes.putLegacy(control, GamepadGeometry.Box(safe.left + padding +
                buttonWidth / 2f + index * (buttonWidth + gap), centerY, buttonWidth, rowHeight))
        }
    }

    /**
     * An element is treated as the default one for its control only when its id equals "legacy:"
     * plus the control's id. Other ids are ignored by every presence check here.
     */
    private fun InputSurfaceElement.isStock() = id == "legacy:${control.id}"

    private fun addOptional(elements: MutableList<InputSurfaceElement>, control: InputControl) {
        // This skips a control that already has its stock element, so repeated calls add no
        // duplicates.
        if (elements.any { it.control == control && it.isStock() }) return
        // The zero position and size are placeholders; the layout pass supplies the real box.
        elements += InputSurfaceElement(control, 0f, 0f, 0f, 0f,
            buttonShape = InputButtonShape.PILL, showLabel = !control.isTrackpad)
    }

    private companion object {
        const val KEYBOARD = "builtin:keyboard"
        private const val PANEL_DP = 504f
        /**
         * This order is also the left-to-right order of the undocked rear row.
         */
        val REAR = listOf(InputControl.L4, InputControl.L5, InputControl.R5, InputControl.R4)

        /**
         * This uses the same id form that isStock matches, so boxes line up with stock elements.
         */
        private fun MutableMap<String, GamepadGeometry.Box>.putLegacy(control: InputControl, box: GamepadGeometry.Box) {
            this["legacy:${control.id}"] = box
        }
    }
}
