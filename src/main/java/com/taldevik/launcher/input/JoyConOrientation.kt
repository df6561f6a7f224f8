package com.taldevik.launcher.input

import com.taldevik.launcher.glasses.Quaternion
import com.taldevik.launcher.glasses.Vec3
import kotlin.math.abs

/**
 * Sensor fusion for the Joy-Con inertial sensors: the gyroscope drives the orientation and
 * the accelerometer (which measures the gravity vector while the controller is not moving)
 * reins in the accumulated drift (Mahony-style complementary filter).
 *
 * Axis handling: kernel axes map to controller axes as x = -kernel y, y = kernel z,
 * z = -kernel x.
 */
class JoyConOrientation {
    /** Controller rotation (y = up). */
    var rotation = Quaternion.IDENTITY
        private set

    /** Bias-corrected gyroscope rate in controller axes. */
    var rate = Vec3(0f, 0f, 0f)
        private set

    var ready = false
        private set

    private var stillFor = 0f
    private var bias = Vec3(0f, 0f, 0f)

    /** Updates from readings in kernel axes; see [axes]. */
    fun update(accelKernel: FloatArray, gyroKernel: FloatArray, dt: Float) =
        update(accel = axes(accelKernel), gyro = axes(gyroKernel), dt = dt)

    fun update(accel: Vec3, gyro: Vec3, dt: Float) {
        // The reading counts as gravity only when its magnitude is within 1 m/s² of g.
        val stillGravity = abs(accel.length() - GRAVITY) < GRAVITY_TOLERANCE
        // Until a gravity-like reading arrives, updates are ignored and rotation stays identity.
        if (!ready) {
            if (!stillGravity) return
            // Align the measured gravity direction with world up; yaw is unobservable from
            // gravity and starts at zero.
            val down = accel.normalized()
            // (1 + dot, cross) normalized is the shortest-arc rotation taking the measured
            // direction onto world up; dot is down.y.
            val axis = down.cross(WORLD_UP)
            // Near opposite directions w and the axis both vanish and cannot be normalized, so a
            // fixed half turn about x is used.
            rotation = if (down.y < -0.9999f) {
                Quaternion.fromAxisAngle(Vec3(1f, 0f, 0f), Math.PI.toFloat())
            } else {
                Quaternion(down.y + 1f, axis.x, axis.y, axis.z).normalized()
            }
            rate = Vec3(0f, 0f, 0f)
            ready = true
            return
        }
        // This check comes after alignment, so the first reading aligns even with a zero dt.
        if (dt <= 0f) return
        // Bias learning needs a tighter test: magnitude within 0.5 m/s² and bias-corrected rate
        // under 0.05 rad/s, held for 0.3 s.
        stillFor = if (stillGravity && abs(accel.length() - GRAVITY) < STILL_ACCEL &&
            (gyro - bias).length() < STILL_RATE) {
            stillFor + dt
        } else {
            0f
        }
        if (stillFor >= STILL_SECONDS) {
            // Bias follows the raw gyro with a 2 s time constant. The clamp keeps a long dt from
            // overshooting.
            val blend = (dt / BIAS_SECONDS).coerceAtMost(1f)
            bias = bias * (1f - blend) + gyro * blend
        }
        rate = gyro - bias

        // World up expressed in body axes; its cross product with the measured gravity
        // direction gives the correction axis.
        var correctedRate = rate
        // Gravity correction is skipped while turning at 1 rad/s or faster, or under extra
        // acceleration.
        if (stillGravity && rate.length() < MOVING_RATE) {
            // The conjugate carries world up into body axes.
            val estimatedDown = rotation.conjugate().rotate(WORLD_UP)
            // The cross product's length is the sine of the error angle, so a 90° error gives the
            // full gain.
            val error = accel.normalized().cross(estimatedDown)
            // Gain falls linearly from GAIN at exactly g to zero at 1 m/s² off; 0.5 m/s² off gives
            // half.
            val gain = (1f - abs(accel.length() - GRAVITY) / GRAVITY_TOLERANCE) * GAIN
            correctedRate += error * gain
        }
        // Renormalising keeps integration from letting the quaternion length drift.
        rotation = rotation.integrateBodyRate(correctedRate, dt).normalized()
    }

    companion object {
        private const val GRAVITY = 9.80665f
        private const val GRAVITY_TOLERANCE = 1f // |m/s²| deviation beyond which the reading is not gravity only
        private const val GAIN = 1f // gravity correction in rad/s at 90° error
        private const val MOVING_RATE = 1f // rad/s
        private const val STILL_ACCEL = 0.5f // m/s²
        private const val STILL_RATE = 0.05f // rad/s
        private const val STILL_SECONDS = 0.3f
        private const val BIAS_SECONDS = 2f
        private val WORLD_UP = Vec3(0f, 1f, 0f)

        /**
         * Needs at least three elements. Kernel (1, 2, 3) becomes (-2, 3, -1).
         */
        fun axes(v: FloatArray) = Vec3(-v[1], v[2], -v[0])
    }
}
