package com.taldevik.launcher.glasses

import kotlin.math.sqrt

/** A 3D vector of the glasses' and controllers' sensor math. */
data class Vec3(val x: Float, val y: Float, val z: Float) {
    operator fun plus(o: Vec3) = Vec3(x + o.x, y + o.y, z + o.z)
    operator fun minus(o: Vec3) = Vec3(x - o.x, y - o.y, z - o.z)
    operator fun times(s: Float) = Vec3(x * s, y * s, z * s)
    operator fun div(s: Float) = Vec3(x / s, y / s, z / s)
    operator fun unaryMinus() = Vec3(-x, -y, -z)

    fun dot(o: Vec3) = x * o.x + y * o.y + z * o.z

    fun cross(o: Vec3) = Vec3(y * o.z - z * o.y, z * o.x - x * o.z, x * o.y - y * o.x)

    fun length(): Float = sqrt(dot(this))

    /** This vector at unit length; the zero vector stays zero. */
    fun normalized(): Vec3 = length().let { if (it > 1e-6f) this / it else ZERO }

    companion object {
        val ZERO = Vec3(0f, 0f, 0f)
    }
}
