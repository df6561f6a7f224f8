/*
 * Rotations as quaternions, with x, y, z as the vector part and w as the scalar. The times
 * operator is the Hamilton product, so (a * b).rotate(v) applies b first and then a. For unit
 * quaternions, conjugate is the inverse rotation.
 */
package com.taldevik.launcher.session.xr

import kotlin.math.cos
import kotlin.math.sin

data class Quat(val x: Float, val y: Float, val z: Float, val w: Float) {
    operator fun times(o: Quat) = Quat(
        w * o.x + x * o.w + y * o.z - z * o.y,
        w * o.y - x * o.z + y * o.w + z * o.x,
        w * o.z + x * o.y - y * o.x + z * o.w,
        w * o.w - x * o.x - y * o.y - z * o.z,
    )

    fun conjugate() = Quat(-x, -y, -z, w)

    fun rotate(v: Vec3): Vec3 {
        val q = Vec3(x, y, z)
        // For yaw(π/2), s and w are both 0.7071, and rotating FORWARD (0, 0, -1) gives (-1, 0, 0).
        return q * (q.dot(v) * 2f) + v * (w * w - q.dot(q)) + q.cross(v) * (w * 2f)
    }

    companion object {
        val IDENTITY = Quat(0f, 0f, 0f, 1f)

        fun yaw(radians: Float): Quat {
            val s = sin(radians / 2)
            return Quat(0f, s, 0f, cos(radians / 2))
        }

        fun pitch(radians: Float): Quat {
            val s = sin(radians / 2)
            return Quat(s, 0f, 0f, cos(radians / 2))
        }
    }
}
