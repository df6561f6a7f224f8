package com.taldevik.launcher.glasses

import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/** A rotation as a unit quaternion, w first. */
data class Quaternion(val w: Float, val x: Float, val y: Float, val z: Float) {
    operator fun times(o: Quaternion) = Quaternion(
        w * o.w - x * o.x - y * o.y - z * o.z,
        w * o.x + x * o.w + y * o.z - z * o.y,
        w * o.y - x * o.z + y * o.w + z * o.x,
        w * o.z + x * o.y - y * o.x + z * o.w,
    )

    fun conjugate() = Quaternion(w, -x, -y, -z)

    fun normalized(): Quaternion {
        val n = sqrt(w * w + x * x + y * y + z * z)
        return if (n > 1e-9f) Quaternion(w / n, x / n, y / n, z / n) else IDENTITY
    }

    /** This rotation after turning at body angular [rate] (rad/s) for [dt] seconds. */
    fun integrateBodyRate(rate: Vec3, dt: Float): Quaternion {
        val angle = rate.length() * dt
        if (angle < 1e-9f) return this
        return this * fromAxisAngle(rate, angle)
    }

    /** [v] turned by this rotation. */
    fun rotate(v: Vec3): Vec3 {
        val p = this * Quaternion(0f, v.x, v.y, v.z) * conjugate()
        return Vec3(p.x, p.y, p.z)
    }

    companion object {
        val IDENTITY = Quaternion(1f, 0f, 0f, 0f)

        /** A turn of [angle] radians about [axis]. */
        fun fromAxisAngle(axis: Vec3, angle: Float): Quaternion {
            val a = axis.normalized()
            val s = sin(angle / 2)
            return Quaternion(cos(angle / 2), a.x * s, a.y * s, a.z * s)
        }
    }
}
