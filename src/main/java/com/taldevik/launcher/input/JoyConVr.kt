package com.taldevik.launcher.input

import android.content.Context
import android.hardware.BatteryState
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.CombinedVibration
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Process
import android.os.VibrationEffect
import android.util.Log
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import java.io.File
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Claims the Joy-Cons that have motion sensors as VR controllers and publishes their state
 * to a shared mapping. It owns the lifetime of the shared mapping and the two [Hand]s, and
 * splits the duties between threads:
 *
 *  - [worker] runs everything touching [hands] / [shm]: start / stop on device changes,
 *    per-event key / stick publishing, and the IMU listeners.
 *  - Main forwards input and gestures ([onKeyEvent], [onMotionEvent], [setActive],
 *    [recenter], [releaseButtons], [close]) and answers ownership queries ([owns]).
 *    Ownership changes are reported to [onDevicesChanged] on main.
 */
class JoyConVr(private val context: Context, private val path: File, private val onDevicesChanged: (adopt: List<Int>, release: List<Int>) -> Unit) {

    // Whether VR control of the Joy-Cons is requested.
    private var wanted   = false

    private val thread   = HandlerThread("joycon-vr", Process.THREAD_PRIORITY_DISPLAY).apply { start() }
    private val worker   = Handler(thread.looper)
    private val main     = Handler(Looper.getMainLooper())
    // Only the worker touches these.
    private var shm: JoyConShm?    = null
    private var closed             = false
    private var retries            = 0
    // Lets Main test membership without touching [hands] (worker-owned); written on the
    // worker in apply(), read by Main in owns().
    @Volatile private var owned    = IntArray(0)
    // Worker only. Null until that Joy-Con is claimed.
    private val hands          = arrayOfNulls<Hand>(2)
    // Re-runs apply() after a delay while a Joy-Con's motion is not ready.
    private val retry = Runnable { apply() }

    /**
     * Turn VR control of the Joy-Cons on or off. Off, they go back to being normal game pads.
     */
    fun setActive(on: Boolean) {
        worker.post {
            // Repeating the current state does nothing. A real change resets the retry budget.
            if (closed || wanted == on) return@post
            wanted = on; retries = 0; apply()
        }
    }

    /**
     * Re-evaluate which Joy-Cons are claimed, e.g. after input devices changed.
     */
    fun refresh() {
        worker.post {
            if (closed) return@post
            retries = 0
            apply()
        }
    }

    /**
     * Whether [deviceId] is one of the Joy-Cons claimed as a VR controller. Main-safe.
     */
    fun owns(deviceId: Int): Boolean = deviceId in owned

    /**
     * Whether any Joy-Con is currently claimed. Main-safe.
     */
    val holding: Boolean
        get() = owned.isNotEmpty()

    /**
     * A button event: consumed if it comes from a claimed Joy-Con. Repeats are swallowed;
     * presses and releases are forwarded to that Joy-Con's hand.
     */
    fun onKeyEvent(event: KeyEvent): Boolean {
        if (!owns(event.deviceId)) return false
        // Repeats are consumed but not forwarded; the held state already lives in the hand.
        if (event.repeatCount > 0) return true
        // Other actions from a claimed Joy-Con are consumed and dropped.
        val down = when (event.action) { KeyEvent.ACTION_DOWN -> true; KeyEvent.ACTION_UP -> false; else -> return true }
        val id = event.deviceId
        val scanCode = event.scanCode
        // Values are read on Main so the worker never touches the event object.
        worker.post { hand(id)?.key(scanCode, down) }
        return true
    }

    /**
     * A motion event: consumed if it comes from a claimed Joy-Con; joystick moves drive
     * that hand's stick.
     */
    fun onMotionEvent(event: MotionEvent): Boolean {
        if (!owns(event.deviceId)) return false
        // Non-joystick or non-move events from a claimed Joy-Con are still consumed, so they never
        // reach the game pad path.
        if (!event.isFromSource(InputDevice.SOURCE_JOYSTICK) || event.actionMasked != MotionEvent.ACTION_MOVE) return true
        val device = event.device ?: return true
        val side = JoyCon.side(device)
        if (side < 0) return true
        val (ax, ay) = JoyCon.stickAxes(side, device, event.getSource())
        val x = event.getAxisValue(ax)
        val y = event.getAxisValue(ay)
        val id = event.deviceId
        // Android joystick Y is positive downward; it is published with up as positive.
        worker.post { hand(id)?.stick(x, -y) }
        return true
    }

    /**
     * Drop every held button and the stick on both hands.
     */
    fun releaseButtons() {
        worker.post {
            hands.forEach { it?.release() }
        }
    }

    /**
     * Recenter both hands. Main-safe.
     */
    fun recenter() {
        worker.post {
            hands.forEach { it?.recenter() }
        }
    }

    /**
     * Release everything: on the worker, stop both hands and close the shared mapping; then
     * quit the worker thread once that has run.
     */
    fun close() {
        worker.post {
            closed = true
            wanted = false
            apply()
            shm?.close()
            shm = null
        }
        // quitSafely() still runs the close post queued above, but drops delayed retries and
        // flushes. Posts made after this are not run.
        thread.quitSafely()
    }

    /**
     * The hand for an Android input device, or null. Worker only.
     */
    private fun hand(id: Int): Hand? = hands.firstOrNull { it?.device?.id == id }

    /**
     * Match the connected Joy-Cons that have motion sensors to the two sides, starting and
     * stopping hands as needed, then publish ownership and report changes to the caller on
     * main. Worker only.
     */
    private fun apply() {
        // Cancel any queued retry first; this run re-evaluates everything and schedules a new
        // retry at the end if a Joy-Con is still not ready.
        worker.removeCallbacks(retry)
        // Keyed by side.
        val found = arrayOfNulls<InputDevice>(2)
        var pending = false
        if (wanted && !closed) for (id in InputDevice.getDeviceIds()) {
            val device = InputDevice.getDevice(id) ?: continue
            val side = JoyCon.side(device)
            // The first device found for a side wins; later devices for the same side are skipped.
            if (side < 0 || found[side] != null) continue
            // A Joy-Con without both sensors is not claimed, but it marks the run as pending so it
            // is tried again.
            if (device.hasMotion()) found[side] = device else pending = true
        }
        val before = owned
        for (i in 0 until 2) {
            val hand = hands[i]
            val device = found[i]
            // The same device on the same side keeps its running hand, along with its filter,
            // motion and calibration state.
            if (hand != null && device != null && hand.device.id == device.id) continue
            // Stop the old hand before starting a new one, so its listener is unregistered and its
            // side is written inactive first.
            hand?.stop()
            hands[i] = null
            if (device != null) {
                hands[i] = start(i, device)
                // start() also returns null when the shared mapping cannot be opened, so that case
                // is retried as well.
                if (hands[i] == null) pending = true // motion not live yet — try again shortly
            }
        }
        val after = hands.mapNotNull { it?.device?.id }.toIntArray()
        // A fresh array is assigned each time and never changed in place, so Main always reads a
        // whole snapshot through the volatile field.
        owned = after
        // Publish the per-side device ids (-1 for none), or clear them once closed.
        if (closed) JoyCon.clearVrDevices(this) else JoyCon.setVrDevices(this, IntArray(2) { hands[it]?.device?.id ?: -1 })
        // Once closed, the released devices are not reported to the caller.
        if (!closed) {
            val adopt = after.filterNot { it in before }
            val release = before.filterNot { it in after }
            if (adopt.isNotEmpty() || release.isNotEmpty()) main.post { onDevicesChanged(adopt, release) }
        }
        // Retry a limited number of times while a Joy-Con's motion is not ready.
        if (wanted && pending && retries < MAX_RETRIES) {
            retries++; worker.postDelayed(retry, RETRY_MS)
        }
    }

    /**
     * Any failure while reading the sensors counts as no motion.
     */
    private fun InputDevice.hasMotion(): Boolean = runCatching {
        sensorManager.run { getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null && getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null }
    }.getOrDefault(false)

    /**
     * Start listening to [device]'s IMU, or return null if its motion sensors are not there.
     * Worker only; the shared mapping is opened on first use.
     */
    private fun start(side: Int, device: InputDevice): Hand? {
        val out = shm ?: JoyConShm.open(path)?.also { shm = it } ?: return null
        val sensors = runCatching { device.sensorManager }.getOrNull() ?: return null
        // Both the gyro and the accelerometer are required.
        val gyro  = runCatching { sensors.getDefaultSensor(Sensor.TYPE_GYROSCOPE)     }.getOrNull() ?: return null
        val accel = runCatching { sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) }.getOrNull() ?: return null
        val hand = Hand(side, device, sensors, out)
        runCatching {
            // Accelerometer first, then gyro; both must register.
            sensors.registerListener(hand, accel, SensorManager.SENSOR_DELAY_FASTEST, worker) &&
                sensors.registerListener(hand, gyro, SensorManager.SENSOR_DELAY_FASTEST, worker)
        }
            .onFailure { Log.w(TAG, "Joy-Con motion unavailable for \"${device.name}\"", it) }
            .getOrDefault(false)
            .also { ok -> if (!ok) { runCatching { sensors.unregisterListener(hand) }; return null } }
        Log.i(TAG, "${SIDES[side]} Joy-Con \"${device.name}\" (id ${device.id}) is a VR controller")
        return hand
    }

    /**
     * Worker-thread state for one claimed Joy-Con.
     */
    private inner class Hand(
        val side: Int,
        val device: InputDevice,
        private val sensors: SensorManager,
        private val out: JoyConShm,
    ) : SensorEventListener {
        // Worker-thread state.
        private var live = true
        private val filter = JoyConOrientation()
        private val motion = JoyConMotion()
        private val calibration = JoyConAccelCalibration().apply { restore(JoyConCalibrations.load(context, device.descriptor)) }
        private val reports = JoyConReports()
        private val accel = FloatArray(3)
        // Keyed by scan code.
        private val pressed = hashSetOf<Int>()
        private var stickX = 0f
        private var stickY = 0f
        private var systemDown = false
        private var systemTap = false
        private var held = false
        private var recenterCount = 0
        // Battery is polled every BATTERY_NS. -1 = unknown.
        private var batteryAt = 0L
        private var battery = -1f
        private var charging = false
        // The latest accelerometer sample, paired with each gyro sample.
        private var haveAccel = false
        private var accelStamp = 0L
        /** Nanosecond stamp of the newest published sample. */
        private var sampleAt = 0L

        private val hold = Runnable { if (systemDown && !held) { held = true; recenter() } }
        private val tapEnd = Runnable { systemTap = false; publish() }
        private val flush = Runnable { flushReport() }

        override fun onSensorChanged(event: SensorEvent) {
            if (!live) return
            when (event.sensor.type) {
                Sensor.TYPE_ACCELEROMETER -> {
                    // An accelerometer sample with a repeated timestamp is ignored.
                    if (event.timestamp == accelStamp) return
                    accelStamp = event.timestamp
                    event.values.copyInto(accel, 0, 0, 3)
                    haveAccel = true
                }
                Sensor.TYPE_GYROSCOPE -> {
                    // Gyro samples are dropped until the first accelerometer sample arrives,
                    // because each gyro sample is paired with the latest one.
                    if (!haveAccel) return
                    reports.add(accel, event.values, System.nanoTime())
                    worker.removeCallbacks(flush)
                    // Batches flush at 3 pairs. Otherwise the timer restarts on each gyro sample
                    // and flushes FLUSH_MS (3 ms) after the last one.
                    if (reports.size >= 3) flushReport() else worker.postDelayed(flush, FLUSH_MS)
                }
            }
        }

        private fun flushReport() {
            val pending = reports.flush()
            // The batch is drained even when the hand is no longer live, so nothing stale is left.
            if (pending.isEmpty() || !live) return
            pending.forEach { report ->
                    val acceleration = JoyConOrientation.axes(report.accel)
                    val corrected = calibration.correct(acceleration)
                    filter.update(corrected, JoyConOrientation.axes(report.gyro), report.dt)
                // Motion and resting calibration only advance once the orientation filter is
                // ready.
                if (filter.ready) {
                    motion.update(filter.rotation, corrected, filter.rate, calibration.ready, report.dt)
                    // Calibration is saved only when addResting() returns true.
                    if (motion.resting && calibration.addResting(acceleration)) JoyConCalibrations.save(context, device.descriptor, calibration.saved())
                }
            }
            val now = System.nanoTime()
            sampleAt = now
            // The battery state is re-read at most once every BATTERY_NS (30 s).
            if (now - batteryAt > BATTERY_NS) refreshBattery(now)
            publish()
        }

        /** A button press or release from this Joy-Con. */
        fun key(scanCode: Int, down: Boolean) {
            if (!live) return
            val button = JoyCon.vrButton(side, scanCode)
            if (button == 0) return
            // 32 is the system button bit.
            if (button == 32) return system(down)
            // Pressed buttons are kept by scan code and mapped to bits in buttons(), so a bit
            // stays set until every scan code mapped to it is released.
            if (down) pressed += scanCode else pressed -= scanCode
            publish()
        }

        /**
         * The stick position, radially dead-zoned and rescaled to the remaining range.
         */
        fun stick(x: Float, y: Float) {
            if (!live) return
            val mag = sqrt(x * x + y * y)
            if (mag < STICK_DEADZONE) { stickX = 0f; stickY = 0f }
            else {
                // Rescales so the dead-zone edge maps to 0 and full tilt to 1. For example, mag
                // 0.56 gives (0.56 − 0.12) / 0.88 = 0.5, so the output has length 0.5. Magnitudes
                // above 1 are clamped to 1.
                val out = (min((mag - STICK_DEADZONE) / (1f - STICK_DEADZONE), 1f)) / mag
                stickX = x * out; stickY = y * out
            }
            publish()
        }

        /** Release all buttons and the stick. Orientation keeps running. */
        fun release() {
            if (!live) return
            pressed.clear(); stickX = 0f; stickY = 0f
            systemDown = false; systemTap = false; held = false
            worker.removeCallbacks(hold); worker.removeCallbacks(tapEnd)
            publish()
        }

        /** Count a recenter and confirm it with a short rumble. */
        fun recenter() {
            if (!live) return
            recenterCount++
            confirm()
            publish()
        }

        fun stop() {
            live = false
            runCatching { sensors.unregisterListener(this) }
            worker.removeCallbacks(hold); worker.removeCallbacks(tapEnd); worker.removeCallbacks(flush)
            // Readers see this side as inactive once the hand is stopped.
            out.write(side, JoyConShm.Hand(connected = false))
            Log.i(TAG, "${SIDES[side]} Joy-Con \"${device.name}\" (id ${device.id}) is a game pad again")
        }

        private fun system(down: Boolean) {
            // Repeated edges in the same direction are ignored.
            if (down == systemDown) return
            systemDown = down
            // Holding for HOLD_MS (800 ms) recenters once. A release before that counts as a tap.
            if (down) { held = false; worker.postDelayed(hold, HOLD_MS) }
            else {
                worker.removeCallbacks(hold)
                // A tap sets the system bit for TAP_MS (120 ms); re-tapping restarts that window.
                if (!held) { systemTap = true; publish(); worker.removeCallbacks(tapEnd); worker.postDelayed(tapEnd, TAP_MS) }
            }
        }

        private fun buttons(): Int {
            // The system bit only ever comes from a tap, never from holding the button down.
            var bits = if (systemTap) 32 else 0
            pressed.forEach { bits = bits or JoyCon.vrButton(side, it) }
            return bits
        }

        private fun publish() {
            out.write(side, JoyConShm.Hand(
                connected = filter.ready,
                charging = charging,
                buttons = buttons(),
                rotation = filter.rotation,
                rate = filter.rate,
                displacement = motion.displacement,
                velocity = motion.velocity,
                inertial = motion.inertial,
                stickX = stickX, stickY = stickY,
                battery = battery, recenter = recenterCount,
                timeNs = sampleAt,
            ))
        }

        private fun refreshBattery(now: Long) {
            batteryAt = now
            val state = runCatching { device.batteryState }.getOrNull() ?: return
            // −1 means no battery is present or its capacity is unknown.
            battery = if (state.isPresent && !state.capacity.isNaN()) state.capacity else -1f
            charging = state.isPresent && state.status == BatteryState.STATUS_CHARGING
        }

        private fun confirm() {
            // The rumble can be turned off in preferences, and vibration failures are ignored.
            if (!ControllerPrefs.rumbleEnabled(context)) return
            runCatching {
                device.vibratorManager.vibrate(
                    CombinedVibration.createParallel(VibrationEffect.createOneShot(CONFIRM_MS, VibrationEffect.DEFAULT_AMPLITUDE)),
                )
            }
        }

        override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) = Unit
    }

    companion object {
        private const val TAG = "JoyConVr"
        const val FILE = "taldevik-joycon"
        /** Press-and-hold that recenters rather than being a SYSTEM tap. */
        private const val HOLD_MS = 800L
        private const val TAP_MS = 120L
        /** Radial stick dead zone. */
        private const val STICK_DEADZONE = 0.12f
        private const val CONFIRM_MS = 80L
        /** Names of the two sides, indexed by side. */
        private val SIDES = arrayOf("left", "right")
        /** How often the battery state is re-read. */
        private const val BATTERY_NS = 30_000_000_000L
        /** How long to wait for more gyro samples before flushing a partial batch. */
        private const val FLUSH_MS = 3L
        /** Delay before retrying a Joy-Con whose motion sensors were not ready. */
        private const val RETRY_MS = 500L
        private const val MAX_RETRIES = 6
    }
}
