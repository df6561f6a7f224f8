/*
 * Float 3-vectors where FORWARD is -Z and UP is +Y. lerp does not clamp t, so t = 2 extrapolates
 * past b.
 */
package com.taldevik.launcher.session.xr

import kotlin.math.sqrt

data class Vec3(val x: Float, val y: Float, val z: Float) {
    operator fun plus(o: Vec3) = Vec3(x + o.x, y + o.y, z + o.z)
    operator fun minus(o: Vec3) = Vec3(x - o.x, y - o.y, z - o.z)
    operator fun times(s: Float) = Vec3(x * s, y * s, z * s)
    fun dot(o: Vec3) = x * o.x + y * o.y + z * o.z

    fun cross(o: Vec3) = Vec3(
        y * o.z - z * o.y,
        z * o.x - x * o.z,
        x * o.y - y * o.x,
    )

    val length get() = sqrt(dot(this))
    /**
     * Lengths of 1e-6 or less return ZERO, so callers get ZERO instead of infinities or NaN.
     */
    fun normalized(): Vec3 = this.length.let { if (it > 1e-6f) this * (1f / it) else ZERO }

    companion object {
        val ZERO = Vec3(0f, 0f, 0f)
        val FORWARD = Vec3(0f, 0f, -1f)
        val UP = Vec3(0f, 1f, 0f)
        fun lerp(a: Vec3, b: Vec3, t: Float) = a + (b - a) * t
    }
}
