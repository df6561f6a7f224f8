/*
 * Estimates an accelerometer's bias and scale from readings taken while it rests in different
 * orientations. addResting sorts each reading into one of 27 direction bins and keeps running sums
 * per bin. Periodically it fits a sphere through the bin means. A fit is adopted only if it passes
 * the same plausibility check restore uses. correct then applies (raw - bias) * scale, and
 * saved/restore round-trip the result as four floats.
 */
package com.taldevik.launcher.input

import com.taldevik.launcher.glasses.Vec3
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.sqrt

class JoyConAccelCalibration {

    /**
     * Bias and scale keep their neutral values until ready, and correct ignores them while not
     * ready.
     */
    var bias = Vec3(0f, 0f, 0f)
        private set
    var scale = 1f
        private set
    var ready = false
        private set

    /**
     * The key is a bin index 0..26. The value holds the x, y and z sums and the sample count.
     */
    private val sums = HashMap<Int, DoubleArray>()

    fun restore(saved: FloatArray?) {
        // Wrong length or non-finite input leaves the current calibration unchanged.
        if (saved == null || saved.size != 4 ||
            saved.any { it.isNaN() || it.isInfinite() }) {
            return
        }
        val b = Vec3(saved[0], saved[1], saved[2])
        if (!plausible(b, saved[3])) return
        bias = b
        scale = saved[3]
        ready = true
    }

    fun saved(): FloatArray? =
        if (!ready) null
        else floatArrayOf(bias.x, bias.y, bias.z, scale)

    fun correct(raw: Vec3): Vec3 = if (ready) (raw - bias) * scale else raw

    fun addResting(raw: Vec3): Boolean {
        val g = raw.length()
        // Near-zero readings have no direction and are dropped.
        if (g < 0.001f) return false
        val u = Vec3(raw.x / g, raw.y / g, raw.z / g)
        // Each axis bins to 0, 1 or 2. Lying flat with u = (0, 0, 1) gives 1*9 + 1*3 + 2 = 14.
        val direction = bin(u.x) * 9 + bin(u.y) * 3 + bin(u.z)
        val acc = sums.getOrPut(direction) { DoubleArray(4) }
        // A solve runs only on every SOLVE_EVERY-th sample of a bin. True means a new calibration
        // was adopted.
        acc[0] += raw.x; acc[1] += raw.y; acc[2] += raw.z; acc[3]++
        return acc[3] % SOLVE_EVERY == 0.0 && solve()
    }

    private fun solve(): Boolean {
        // Only bins with at least MIN_SAMPLES readings count, each as its mean reading.
        val mature = sums.values
            .filter { it[3] >= MIN_SAMPLES }
            .map { doubleArrayOf(it[0] / it[3], it[1] / it[3], it[2] / it[3]) }
        // Needs at least MIN_BINS orientations and enough spread along the thinnest direction, so
        // nearly coplanar means are not fitted.
        if (mature.size < MIN_BINS || mature.smallestSpread() < MIN_SPREAD) return false

        // Least-squares sphere fit: |p|² = 2·p·c + k, with k = r² - |c|²
        val m = Array(4) { DoubleArray(4) }
        val rhs = DoubleArray(4)
        // Builds normal equations: m sums b·bᵀ and rhs sums b·|p|² over the bin means.
        for (q in mature) {
            val x = q[0]; val y = q[1]; val z = q[2]
            val b = doubleArrayOf(2.0 * x, 2.0 * y, 2.0 * z, 1.0)
            val len2 = x * x + y * y + z * z
            for (row in 0..3) {
                rhs[row] += b[row] * len2
                for (col in 0..3) m[row][col] += b[row] * b[col]
            }
        }
        val c = solve4(m, rhs) ?: return false
        // Scale maps the fitted radius onto GRAVITY; a radius of 9.5 gives a scale of about 1.032.
        val radius2 = c[3] + c[0] * c[0] + c[1] * c[1] + c[2] * c[2]
        if (radius2 <= 0.0) return false
        val nb = Vec3(c[0].toFloat(), c[1].toFloat(), c[2].toFloat())
        val ns = (GRAVITY / sqrt(radius2)).toFloat()
        // Rejects a bias longer than MAX_BIAS or a scale more than MAX_SCALE_ERROR away from 1.
        if (!plausible(nb, ns)) return false
        bias = nb
        scale = ns
        ready = true
        return true
    }

    private fun plausible(b: Vec3, s: Float): Boolean =
        b.length() <= MAX_BIAS && abs(s - 1f) <= MAX_SCALE_ERROR

    companion object {
        private const val MIN_SAMPLES = 20.0
        private const val MIN_BINS = 5
        private const val SOLVE_EVERY = 25.0
        private const val MIN_SPREAD = 2.0
        private const val GRAVITY = 9.80665
        private const val MAX_BIAS = 1.5f
        private const val MAX_SCALE_ERROR = .10f

        /**
         * 0.4 gives 0.6, which rounds to 1, so bin 2; 0.2 gives 0.3, which rounds to 0, so bin 1.
         */
        private fun bin(v: Float): Int = (v * 1.5f).roundToInt().coerceIn(-1, 1) + 1

        private fun List<DoubleArray>.smallestSpread(): Double {
            val mean = DoubleArray(3) { axis -> sumOf { it[axis] } / size }
            val scatter = Array(3) { row ->
                DoubleArray(3) { col -> sumOf { (it[row] - mean[row]) * (it[col] - mean[col]) } }
            }
            // Square root of the scatter matrix's smallest eigenvalue, clamped at zero against
            // rounding error.
            return sqrt(smallestEigenvalue(scatter).coerceAtLeast(0.0))
        }

        // Jacobi rotations on a symmetric 3x3 matrix
        private fun smallestEigenvalue(input: Array<DoubleArray>): Double {
            // Works on a copy. Each pass zeroes the largest off-diagonal element, stopping below
            // 1e-12 or after 50 passes.
            val a = Array(3) { input[it].copyOf() }
            repeat(50) {
                var p = 0
                var q = 1
                for ((rr, cc) in listOf(0 to 2, 1 to 2)) {
                    if (abs(a[rr][cc]) > abs(a[p][q])) {
                        p = rr
                        q = cc
                    }
                }
                if (abs(a[p][q]) < 1.0e-12) return minOf(a[0][0], a[1][1], a[2][2])
                val theta = (a[q][q] - a[p][p]) / (2.0 * a[p][q])
                val sign = if (theta >= 0.0) 1.0 else -1.0
                val t = sign / (abs(theta) + sqrt(theta * theta + 1.0))
                val c = 1.0 / sqrt(t * t + 1.0)
                val s = t * c
                for (i in 0..2) {
                    val api = a[i][p]; val aqi = a[i][q]
                    a[i][p] = c * api - s * aqi
                    a[i][q] = s * api + c * aqi
                }
                for (i in 0..2) {
                    val pi = a[p][i]; val qi = a[q][i]
                    a[p][i] = c * pi - s * qi
                    a[q][i] = s * pi + c * qi
                }
            }
            return minOf(a[0][0], a[1][1], a[2][2])
        }

        // Gauss-Jordan elimination with partial pivoting
        private fun solve4(a: Array<DoubleArray>, b: DoubleArray): DoubleArray? {
            // Augmented 4x5 matrix with b as the last column; the caller's arrays are not
            // modified.
            val mm = Array(4) { i -> DoubleArray(5) { j -> if (j < 4) a[i][j] else b[i] } }
            for (col in 0 until 4) {
                // Swaps in the row with the largest magnitude in this column. A near-zero pivot
                // means the system is singular, so null is returned.
                val pivot = (col..3).maxBy { abs(mm[it][col]) }
                if (abs(mm[pivot][col]) < 1.0e-9) return null
                mm[col] = mm[pivot].also { mm[pivot] = mm[col] }
                for (row in 0 until 4) {
                    if (row == col) continue
                    val f = mm[row][col] / mm[col][col]
                    for (j in col..4) mm[row][j] -= mm[col][j] * f
                }
            }
            // After full reduction, each unknown is its row's last column divided by its diagonal.
            return DoubleArray(4) { mm[it][4] / mm[it][it] }
        }
    }
}
