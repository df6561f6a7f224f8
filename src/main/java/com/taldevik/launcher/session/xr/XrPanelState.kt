package com.taldevik.launcher.session.xr

import kotlin.math.abs
import kotlin.ranges.coerceIn

/** One live panel. */
class XrPanelState(
    val kind: XrPanelKind,
    var pose: Pose,
    var width: Float,
    var height: Float,
) {

    /** Appear progress, 0 -> 1: the shown position moves from [animationFrom] to the pose. */
    var scale = 1f
    /**
     * Null means the panel is always shown at its pose, whatever scale is.
     */
    var animationFrom: Vec3? = null

    var pixelWidth = XrUnits.pixels(width)
    var pixelHeight = XrUnits.pixels(height)

    /** Only takes input once fully shown. */
    val interactive get() = scale >= 1f

    val shownPose: Pose
        get() = animationFrom
            ?.let { Pose(pose.orientation, Vec3.lerp(it, pose.position, scale)) }
            ?: pose

    fun hit(ray: Pose) = hitPlane(ray, bounded = true)

    /**
     * Intersect [ray] with this panel's pose plane, or a caller-supplied one.
     * [bounded] limits the hit to the [w] x [h] extent.
     */
    fun hitPlane(
        ray: Pose,
        bounded: Boolean,
        plane: Pose = pose,
        w: Float = width,
        h: Float = height,
    ): XrHit? {
        val normal = plane.orientation.rotate(Vec3(0f, 0f, 1f))
        val direction = ray.forward
        val facing = direction.dot(normal)
        // Only rays striking the front face count; near-parallel rays or rays from behind give no
        // hit.
        if (facing > -1e-4f) return null
        // Distance along the ray to the plane; zero or negative means the plane lies behind the
        // ray origin.
        val hit = plane.position.minus(ray.position).dot(normal) / facing
        if (hit <= 0f) return null
        // Local coordinates are centred on the plane, so the extent is ±w/2 by ±h/2.
        val local = plane.toLocal(ray.position + direction * hit)
        if (bounded && (abs(local.x) > w / 2f || abs(local.y) > h / 2f)) {
            return null
        }
        return XrHit(this, local.x, local.y, hit)
    }

    /**
     * Maps -width/2..width/2 to 0..1 and clamps; width 1, localX 0.25 gives 0.75.
     */
    fun u(localX: Float) = (0.5f + localX / width).coerceIn(0f, 1f)

    /** `v` runs top to bottom, so Y flips. */
    fun v(localY: Float) = (0.5f - localY / height).coerceIn(0f, 1f)

    fun pixelX(localX: Float) = u(localX) * pixelWidth

    fun pixelY(localY: Float) = v(localY) * pixelHeight

    /** Within the bar strip along the panel's lower edge. */
    fun inBar(hit: XrHit) =
        kind.chrome && hit.y + height / 2f <= 0.057777777f

    /** The bar's buttons, packed against the panel's left edge. */
    fun inBarButtons(hit: XrHit) =
        kind.barButton && inBar(hit) &&
            hit.x + width / 2f <= 0.16666667f

    /** The corner grip's square, counted from the bottom-right corner. */
    fun inResizeGrip(hit: XrHit) =
        kind.resizable &&
            (width / 2f - hit.x) <= 0.05f &&
            (hit.y + height / 2f) <= 0.05f
}
