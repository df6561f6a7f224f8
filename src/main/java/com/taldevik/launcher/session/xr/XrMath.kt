package com.taldevik.launcher.session.xr

import kotlin.math.atan2

/** Yaw of a horizontal direction, measured from `-z`. */
internal fun yawOf(direction: Vec3): Float =
    atan2((-direction.x).toDouble(), (-direction.z).toDouble()).toFloat()

/** Yaw-only rotation from [position] toward [target]; identity when they are vertically aligned. */
internal fun facing(position: Vec3, target: Vec3): Quat {
    val vec = target - position
    // With almost no horizontal offset the angle is meaningless, so the panel keeps identity.
    if (vec.x * vec.x + vec.z * vec.z < 1e-8f) return Quat.IDENTITY
    // Measured from +z, unlike yawOf, so the panel's +z normal turns toward the target.
    return Quat.yaw(atan2(vec.x.toDouble(), vec.z.toDouble()).toFloat())
}
