/*
 * Converts touch positions in view pixels into a fixed 1920 by 1080 space, or into that space
 * times 256 for fixed-point precision.
 */
package com.taldevik.launcher.input

object InputSpace {
    const val WIDTH = 1920
    const val HEIGHT = 1080
    const val FIXED_ONE = 256

    fun x(position: Float, viewWidth: Int): Int =
        scale(position, viewWidth, WIDTH)

    fun y(position: Float, viewHeight: Int): Int =
        scale(position, viewHeight, HEIGHT)

    fun fixedX(position: Float, viewWidth: Int): Int =
        scale(position, viewWidth, WIDTH * FIXED_ONE)

    fun fixedY(position: Float, viewHeight: Int): Int =
        scale(position, viewHeight, HEIGHT * FIXED_ONE)

    /**
     * Truncates toward zero and clamps to 0 until size - 1. For example, 500 in a view 1000 wide
     * gives 960, and a view of zero or negative size gives 0.
     */
    private fun scale(position: Float, extent: Int, size: Int): Int =
        if (extent <= 0) 0 else (position / extent * size).toInt().coerceIn(0, size - 1)
}
