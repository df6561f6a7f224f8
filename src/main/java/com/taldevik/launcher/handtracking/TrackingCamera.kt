package com.taldevik.launcher.handtracking

import kotlin.math.atan
import kotlin.math.max
import kotlin.math.min

/**
 * A camera usable for hand tracking, with the figures needed to derive its intrinsics.
 */
class TrackingCamera(
    val id: String,
    val front: Boolean,
    val orientation: Int,
    /** Focal length in active-array pixels. */
    val focalPixels: Float,
    /** Full active array, the frame intrinsics are scaled from. */
    val activeWidth: Int,
    val activeHeight: Int,
    /** Lower zoom ratio bound. */
    val minZoom: Float,
    val realtime: Boolean,
    val fps: Pair<Int, Int>? = null,
) {
    /** Horizontal field of view of the full active array. */
    val fovDegrees: Float
        get() = Math.toDegrees(2.0 * atan(activeWidth / 2.0 / focalPixels)).toFloat()

    /**
     * Zoom ratio that widens the view toward [MAX_FOV], or 1 when the lens can't zoom out.
     * Clamped at the lens' minimum zoom.
     */
    fun zoom(): Float {
        // A lens whose minimum zoom is at least 1 cannot widen, so the request stays at 1.
        if (minZoom >= 1f) return 1f
        // Ratio of half-angle tangents. For an 80° lens: tan 40° / tan 50° ≈ 0.839 / 1.192 ≈ 0.70.
        // A lens already at 100° or more gives 1 or above, which is clamped to 1.
        val target = Math.tan(Math.toRadians(fovDegrees / 2.0)) / Math.tan(Math.toRadians(MAX_FOV / 2))
        return min(1f, max(minZoom, target.toFloat()))
    }

    /**
     * Pinhole intrinsics for one frame: the zoom crops the active array, and the buffer's aspect
     * crops it again.
     *
     * @param zoom the [zoom] that was applied, so the crop matches the request.
     * @param turns quarter turns applied to the buffer; odd values swap width and height.
     */
    fun intrinsics(
        bufferWidth: Int,
        bufferHeight: Int,
        zoom: Float,
        turns: Int,
    ): Intrinsics {
        val frameAspect = bufferWidth.toFloat() / bufferHeight
        // Width of the active-array region that matches the buffer aspect, divided by zoom. For a
        // 4000×3000 array and a 1920×1080 buffer, 3000·1.78 ≈ 5333 exceeds 4000, so 4000 is used.
        val cropW = min(activeWidth.toFloat(), activeHeight * frameAspect) / zoom
        // Rescales the focal length from active-array pixels to buffer pixels.
        val f = focalPixels * bufferWidth / cropW
        val rotated = (turns and 1) == 1
        val w = if (rotated) bufferHeight else bufferWidth
        val h = if (rotated) bufferWidth else bufferHeight
        // Square pixels with the center as principal point. Quarter turns swap only the sizes, and
        // f is unchanged.
        return Intrinsics(f, f, w / 2f, h / 2f, w, h)
    }

    companion object {
        const val MAX_FOV = 100.0
    }
}
