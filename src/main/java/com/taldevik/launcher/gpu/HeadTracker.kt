package com.taldevik.launcher.gpu

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.view.Surface
import com.taldevik.launcher.glasses.Glasses
import com.taldevik.launcher.wayland.WaylandCompositor

/**
 * Follows the head with the device's game rotation sensor and hands the pose to the compositor
 * for the stereo picture. [usesGlasses] is set when the picture goes to display glasses;
 * [centerView] keeps the view centred on the recentred direction (stereo of a flat game).
 * [rotation] gives the display's current Surface rotation.
 */
class HeadTracker(
    context: Context,
    val usesGlasses: Boolean,
    val centerView: Boolean,
    private val rotation: () -> Int,
) : SensorEventListener {
    private val sensors = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager?
    private val sensor = sensors?.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR)
    private val current = FloatArray(4)
    /** The inverse of the pose at the last recentre, as x, y, z, w. */
    private val reference = floatArrayOf(0f, 0f, 0f, 1f)
    @Volatile private var recenterPending = true
    @Volatile private var running = false
    /** The pose comes from the glasses' own IMU through their control link. */
    private var fromGlasses = false

    fun start() {
        if (running) return
        fromGlasses = usesGlasses && Glasses.trackHead { if (running) follow(it, 0) }
        running = fromGlasses ||
            sensor != null && sensors?.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME) == true
        if (!running) WaylandCompositor.nativeSetCardboardPose(floatArrayOf(0f, 0f, 0f, 1f), false)
    }

    fun stop() {
        if (!running) return
        running = false
        if (fromGlasses) Glasses.trackHead(null) else sensors?.unregisterListener(this)
        WaylandCompositor.nativeSetCardboardPose(floatArrayOf(0f, 0f, 0f, 1f), false)
    }

    /** Makes the current direction the centre. */
    fun recenter() {
        recenterPending = true
    }

    override fun onSensorChanged(event: SensorEvent) {
        // getQuaternionFromVector gives w, x, y, z.
        val q = FloatArray(4)
        SensorManager.getQuaternionFromVector(q, event.values)
        // The sensor's frame follows the natural orientation; turn it with the display.
        val turns = when (rotation()) {
            Surface.ROTATION_90 -> 1
            Surface.ROTATION_180 -> 2
            Surface.ROTATION_270 -> 3
            else -> 0
        }
        follow(q, turns)
    }

    /** Hands the compositor [q] (w, x, y, z) from the last recentre, turned by [turns] quarter turns. */
    private fun follow(q: FloatArray, turns: Int) {
        current[0] = q[1]; current[1] = q[2]; current[2] = q[3]; current[3] = q[0]
        if (recenterPending) {
            recenterPending = false
            reference[0] = -current[0]; reference[1] = -current[1]; reference[2] = -current[2]; reference[3] = current[3]
        }
        val pose = multiply(reference, current)
        val angle = -turns * Math.PI.toFloat() / 4f
        val screen = multiply(floatArrayOf(0f, 0f, kotlin.math.sin(angle), kotlin.math.cos(angle)), pose)
        WaylandCompositor.nativeSetCardboardPose(screen, true)
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit

    private fun multiply(a: FloatArray, b: FloatArray): FloatArray = floatArrayOf(
        a[3] * b[0] + a[0] * b[3] + a[1] * b[2] - a[2] * b[1],
        a[3] * b[1] - a[0] * b[2] + a[1] * b[3] + a[2] * b[0],
        a[3] * b[2] + a[0] * b[1] - a[1] * b[0] + a[2] * b[3],
        a[3] * b[3] - a[0] * b[0] - a[1] * b[1] - a[2] * b[2],
    )
}
