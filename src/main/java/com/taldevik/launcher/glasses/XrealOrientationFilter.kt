/*
 * Turns IMU samples into orientation by moving accelerometer and gyro vectors into the head frame
 * and passing them to fusion. For ONE_PRO_PLUS, vectors are first tilted 35 degrees about X; every
 * model outside the AURA family then has Y and Z negated.
 */
package com.taldevik.launcher.glasses

class XrealOrientationFilter(
    private val model: XrealModel = XrealModel.ONE_S,
) {
    private val fusion = ImuFusion()
    private val sensorToDisplay = if (model == XrealModel.ONE_PRO_PLUS) {
        Quaternion.fromAxisAngle(Vec3(1f, 0f, 0f), Math.toRadians(35.0).toFloat())
    } else {
        null
    }

    fun update(sample: XrealProtocol.Sample) =
        fusion.update(sample.timeNs, headAxes(sample.accel), headAxes(sample.gyro))

    private fun headAxes(axes: Vec3): Vec3 {
        val display = sensorToDisplay?.rotate(axes) ?: axes
        return if (model.flipsYz) Vec3(display.x, -display.y, -display.z) else display
    }
}
