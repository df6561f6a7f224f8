/*
 * Dead-reckons controller motion from one sensor sample per update call. Each call rotates the
 * body-axis acceleration into world axes, subtracts a gravity magnitude from the up axis, and
 * integrates the remainder into velocity, displacement and a slowly decaying inertial sum. Calm
 * and still timers choose whether velocity settles quickly toward zero or only leaks while
 * integrating.
 */
package com.taldevik.launcher.input

import com.taldevik.launcher.glasses.Quaternion
import com.taldevik.launcher.glasses.Vec3

/**
 * Dead-reckoned Joy-Con motion.
 *
 * Acceleration is expressed in body axes, so subtracting world gravity requires the
 * current orientation. Velocity settles whenever the controller is still and leaks while
 * it moves, faster once a movement lasts longer than [FREE_SECONDS].
 */
class JoyConMotion {
    var velocity = Vec3(0f, 0f, 0f)
        private set

    var displacement = Vec3(0f, 0f, 0f)
        private set

    var inertial = Vec3(0f, 0f, 0f)
        private set

    var resting = false
        private set

    private var calmFor = 0f

    private var movingFor = 0f

    private var stillFor = 0f

    private var gravity = Float.NaN

    private var average = Vec3(0f, 0f, 0f)

    fun update(rotation: Quaternion, accel: Vec3, rate: Vec3, calibrated: Boolean, dt: Float) {
        if (dt <= 0f) return
        // The first call seeds gravity and the running average from that reading, as if the
        // controller were at rest.
        if (gravity.isNaN()) {
            gravity = accel.length()
            average = accel
        }
        if (calibrated) gravity = GRAVITY
        // The blend is capped at 1, so a gap longer than 0.1 s snaps the average to the current
        // reading.
        average += (accel - average) * (dt / AVERAGE_SECONDS).coerceAtMost(1f)

        val rotated = rotation.rotate(accel)
        // Only y loses gravity, so the rotation must map world up onto y.
        val worldLift = Vec3(rotated.x, rotated.y - gravity, rotated.z)
        inertial = inertial * Math.exp((-dt / INERTIAL_SECONDS).toDouble()).toFloat() + worldLift * dt
        calmFor = if (rate.length() < CALM_RATE && (accel - average).length() < CALM_ACCEL) calmFor + dt else 0f
        // Stillness needs a low rate and either a small residual or calm lasting 0.5 s
        // uncalibrated, 2 s calibrated.
        stillFor = if ((rate.length() < CALM_RATE) &&
            ((worldLift.length() < STILL_ACCEL) ||
                (calmFor >= if (calibrated) CALIBRATED_CALM_SECONDS else UNCALIBRATED_CALM_SECONDS))) {
            stillFor + dt
        } else {
            0f
        }
        resting = calmFor >= RESTING_SECONDS && rate.length() < RESTING_RATE
        if (stillFor >= STILL_SECONDS) {
            movingFor = 0f
            velocity *= Math.exp((-dt / SETTLE_SECONDS).toDouble()).toFloat()
            // Only an uncalibrated gravity estimate drifts toward the measured magnitude.
            if (!calibrated) gravity += (accel.length() - gravity) * (dt / GRAVITY_SECONDS).coerceAtMost(1f)
        } else {
            movingFor += dt
            // At dt 0.01 s the factor is about 0.9995 early, then about 0.951 after one second of
            // movement.
            val leak = if (movingFor < FREE_SECONDS) LEAK_SECONDS else LONG_MOVE_LEAK_SECONDS
            velocity = velocity * Math.exp((-dt / leak).toDouble()).toFloat() + worldLift * dt
        }
        displacement += velocity * dt
    }

    companion object {
        private const val STILL_ACCEL = 0.12f
        private const val CALM_ACCEL = 0.25f
        private const val CALM_RATE = 0.2f // rad/s.
        private const val AVERAGE_SECONDS = 0.1f
        private const val CALIBRATED_CALM_SECONDS = 2f
        private const val UNCALIBRATED_CALM_SECONDS = 0.5f
        private const val STILL_SECONDS = 0.2f
        private const val SETTLE_SECONDS = 0.05f
        private const val LEAK_SECONDS = 20f
        private const val FREE_SECONDS = 1f
        private const val LONG_MOVE_LEAK_SECONDS = 0.2f
        private const val GRAVITY_SECONDS = 0.5f
        private const val INERTIAL_SECONDS = 30f
        private const val RESTING_SECONDS = 0.3f
        private const val RESTING_RATE = 0.05f
        private const val GRAVITY = 9.80665f
    }
}
