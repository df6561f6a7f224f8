/*
 * Finds the camera translation from pixel-to-world matches by linear least squares, with rotation
 * fixed at identity. Each match adds two linear equations in the translation; these are folded
 * into the normal equations AᵀA·t = Aᵀb, which are then solved by Cramer's rule.
 */
package com.taldevik.launcher.handtracking

import com.taldevik.launcher.glasses.Vec3
import kotlin.math.abs

/**
 * Camera translation for known world points, with the rotation held at identity.
 */
object Pnp {
    /**
     * Least-squares translation minimizing reprojection error of the given pixels.
     */
    fun translation(
        count: Int,
        k: Intrinsics,
        x: (Int) -> Float,
        y: (Int) -> Float,
        world: (Int) -> WorldPoint,
    ): Vec3? {
        val ata = Array(3) { DoubleArray(3) }
        val atb = DoubleArray(3)
        for (i in 0 until count) {
            // Normalized ray coordinate, e.g. x=740, cx=640, fx=500 gives u=0.2.
            val u = ((x(i) - k.cx) / k.fx).toDouble()
            val v = ((y(i) - k.cy) / k.fy).toDouble()
            val p = world(i)
            // From u = (X+tx)/(Z+tz), rearranged to tx − u·tz = u·Z − X; the next line does the
            // same for v.
            add(ata, atb, doubleArrayOf(1.0, 0.0, -u), u * p.z - p.x)
            add(ata, atb, doubleArrayOf(0.0, 1.0, -v), v * p.z - p.y)
        }
        val t = solve3(ata, atb) ?: return null
        return Vec3(t[0].toFloat(), t[1].toFloat(), t[2].toFloat())
    }

    private fun add(
        ata: Array<DoubleArray>,
        atb: DoubleArray,
        a: DoubleArray,
        b: Double,
    ) {
        for (r in 0..2) {
            atb[r] += a[r] * b
            for (c in 0..2) ata[r][c] += a[r] * a[c]
        }
    }

    private fun solve3(
        a: Array<DoubleArray>,
        b: DoubleArray,
    ): DoubleArray? {
        val d = det3(a)
        // A near-singular system returns null, e.g. with count 0 or 1, where the rank is below
        // three.
        if (abs(d) < 1e-12) return null
        // Each component is det of a with that column replaced by b, divided by det a.
        return DoubleArray(3) { column ->
            val m = Array(3) { r -> DoubleArray(3) { c -> if (c == column) b[r] else a[r][c] } }
            det3(m) / d
        }
    }

    private fun det3(m: Array<DoubleArray>): Double =
        m[0][0] * (m[1][1] * m[2][2] - m[1][2] * m[2][1]) -
            m[0][1] * (m[1][0] * m[2][2] - m[1][2] * m[2][0]) +
            m[0][2] * (m[1][0] * m[2][1] - m[1][1] * m[2][0])
}
