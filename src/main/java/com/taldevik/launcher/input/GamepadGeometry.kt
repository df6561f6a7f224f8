package com.taldevik.launcher.input

import kotlin.math.min

/**
 * Where the docked on-screen gamepad puts its parts on a screen: two main and two second
 * clusters (sticks, d-pad, face buttons), four shoulders, View and Menu, and four back buttons.
 */
object GamepadGeometry {
    /** A box by its centre and size, in pixels. */
    data class Box(val cx: Float, val cy: Float, val width: Float, val height: Float) {
        val left: Float get() = cx - width / 2f
        val top: Float get() = cy - height / 2f
        val halfW: Float get() = width / 2f
        val halfH: Float get() = height / 2f
    }

    enum class Slot {
        LEFT_MAIN, LEFT_SECOND, RIGHT_MAIN, RIGHT_SECOND,
        LEFT_OUTER_SHOULDER, LEFT_INNER_SHOULDER, RIGHT_INNER_SHOULDER, RIGHT_OUTER_SHOULDER,
        VIEW, MENU,
        L4, L5, R4, R5,
    }

    /**
     * The slots on a [width]×[height] screen. In landscape the clusters sit at the left and right
     * edges (main above second on the left, second above main on the right, like a handheld);
     * in [portrait] they share the lower half below the game.
     */
    fun layout(width: Int, height: Int, density: Float, portrait: Boolean): Map<Slot, Box> {
        val w = width.toFloat()
        val h = height.toFloat()
        val dp = density.coerceAtLeast(0.5f)
        val cluster = min(if (portrait) w * 0.36f else w * 0.17f, 170f * dp)
        val shoulderW = cluster * 0.8f
        val shoulderH = 40f * dp
        val small = 44f * dp
        val margin = 16f * dp
        val edgeX = margin + cluster / 2f
        val top = if (portrait) h * 0.52f else margin
        val upperY = if (portrait) top + shoulderH * 2.2f + cluster / 2f else h * 0.38f
        val lowerY = if (portrait) upperY + cluster * 1.05f else h * 0.72f
        val leftX = edgeX
        val rightX = w - edgeX
        val shoulderY = top + shoulderH / 2f
        return linkedMapOf(
            Slot.LEFT_MAIN to Box(leftX, upperY, cluster, cluster),
            Slot.LEFT_SECOND to Box(leftX, lowerY, cluster, cluster),
            Slot.RIGHT_SECOND to Box(rightX, upperY, cluster, cluster),
            Slot.RIGHT_MAIN to Box(rightX, lowerY, cluster, cluster),
            Slot.LEFT_OUTER_SHOULDER to Box(leftX, shoulderY, shoulderW, shoulderH),
            Slot.LEFT_INNER_SHOULDER to Box(leftX, shoulderY + shoulderH * 1.2f, shoulderW, shoulderH),
            Slot.RIGHT_INNER_SHOULDER to Box(rightX, shoulderY + shoulderH * 1.2f, shoulderW, shoulderH),
            Slot.RIGHT_OUTER_SHOULDER to Box(rightX, shoulderY, shoulderW, shoulderH),
            Slot.VIEW to Box(leftX + cluster / 2f + small, shoulderY, small * 1.4f, small * 0.8f),
            Slot.MENU to Box(rightX - cluster / 2f - small, shoulderY, small * 1.4f, small * 0.8f),
            Slot.L4 to Box(leftX + cluster / 2f + small * 0.8f, upperY + cluster * 0.3f, small, small),
            Slot.L5 to Box(leftX + cluster / 2f + small * 0.8f, lowerY + cluster * 0.3f, small, small),
            Slot.R4 to Box(rightX - cluster / 2f - small * 0.8f, upperY + cluster * 0.3f, small, small),
            Slot.R5 to Box(rightX - cluster / 2f - small * 0.8f, lowerY + cluster * 0.3f, small, small),
        )
    }
}
