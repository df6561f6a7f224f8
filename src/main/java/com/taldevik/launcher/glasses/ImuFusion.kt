package com.taldevik.launcher.glasses

import kotlin.math.abs

/**
 * Head orientation from a gyroscope and an accelerometer: the gyro's rate is integrated, and the
 * accelerometer's sense of "down" slowly pulls the tilt back while the head is not accelerating
 * (a complementary filter). Yaw drifts freely, as nothing measures it.
 */
class ImuFusion {
    private var rotation = Quaternion.IDENTITY
    private var lastNs = 0L

    /**
     * Takes one sample ([accel] in m/s², [gyro] in rad/s, both in head axes) taken at [timeNs];
     * the orientation as w, x, y, z, or null for the first sample, which only sets the clock.
     */
    fun update(timeNs: Long, accel: Vec3, gyro: Vec3): FloatArray? {
        if (lastNs == 0L || timeNs <= lastNs) {
            lastNs = timeNs
            return null
        }
        // Gaps over 100 ms (dropped reports) are not integrated as one long turn.
        val dt = ((timeNs - lastNs) / 1e9f).coerceAtMost(0.1f)
        lastNs = timeNs
        var rate = gyro
        val g = accel.length()
        if (abs(g - GRAVITY) < GRAVITY_TOLERANCE) {
            // The error between measured and estimated "up", fed back as a small extra rate.
            val estimatedUp = rotation.conjugate().rotate(Vec3(0f, 1f, 0f))
            val error = accel.normalized().cross(estimatedUp)
            rate += error * GAIN
        }
        rotation = rotation.integrateBodyRate(rate, dt).normalized()
        return floatArrayOf(rotation.w, rotation.x, rotation.y, rotation.z)
    }

    private companion object {
        const val GRAVITY = 9.81f
        const val GRAVITY_TOLERANCE = 1f
        const val GAIN = 0.5f
    }
}
