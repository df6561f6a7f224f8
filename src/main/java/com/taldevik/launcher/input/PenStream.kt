package com.taldevik.launcher.input

import android.graphics.RectF
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent

// Turns pen motion events and barrel button keys into samples for the sink.
internal class PenStream(private val sink: Sink) {

    fun interface Sink {
        fun sample(flags: Int, x: Int, y: Int)
    }

    private val handler = Handler(Looper.getMainLooper())
    private var deviceId = Int.MIN_VALUE
    private var contact = false
    private var keyDown = false
    private var keyDevice = Int.MIN_VALUE
    private var keyCode = KeyEvent.KEYCODE_UNKNOWN
    var sideButton = "right"
    private var barrel = 0
    private var x = 0
    private var y = 0
    private var sampleTime = 0L
    private var watching = false
    // A short grace after a lift or hover exit lets the stroke resume instead
    // of ending it.
    private var exitPending = false
    private var exitTime = 0L

    private val exitLater = Runnable { if (exitPending) leave() }
    private val hoverWatchdog = Runnable { checkHover() }

    var inProximity = false
        private set

    // Samples are clamped to the surface, so a pen leaving its edge holds the
    // border instead of being dropped mid stroke.
    fun onMotion(event: MotionEvent, pointer: Int, area: RectF, width: Int, height: Int): Boolean {
        val eventTime = event.eventTime
        val penAction = isPenAction(event, pointer)
        // A hover idle for HOVER_TIMEOUT_MS or longer is ended before this event is handled, so
        // the event starts a fresh proximity after a zero-flag sample.
        expire(eventTime)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN,
            MotionEvent.ACTION_POINTER_DOWN ->
                if (penAction) {
                    // Runs before enter: inside the grace the pending exit is dropped and the
                    // stroke resumes; past it, leave() runs first and enter() records the new
                    // device.
                    continueAt(eventTime)
                    enter(event)
                    contact = true
                    samples(event, pointer, area, width, height)
                } else if (contact) {
                    samples(event, pointer, area, width, height)
                }
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_POINTER_UP ->
                if (!penAction) {
                    if (contact) samples(event, pointer, area, width, height)
                } else if (contact) {
                    // A canceled lift emits no lift sample and ends proximity at once, skipping
                    // the grace.
                    if (event.flags and MotionEvent.FLAG_CANCELED != 0) cancel()
                    else {
                        barrel = event.buttonState
                        samples(event, pointer, area, width, height, lift = true)
                        // The stroke ends where it lifts; proximity ends after the grace.
                        pendExit(eventTime)
                    }
                }
            MotionEvent.ACTION_MOVE ->
                if (contact) {
                    barrel = event.buttonState
                    samples(event, pointer, area, width, height)
                }
            MotionEvent.ACTION_CANCEL -> cancel()
            MotionEvent.ACTION_HOVER_MOVE,
            MotionEvent.ACTION_HOVER_ENTER -> {
                continueAt(eventTime)
                contact = false
                enter(event)
                samples(event, pointer, area, width, height)
            }
            MotionEvent.ACTION_HOVER_EXIT ->
                if (inProximity && !exitPending && !contact) pendExit(eventTime)
            MotionEvent.ACTION_BUTTON_PRESS,
            MotionEvent.ACTION_BUTTON_RELEASE -> {
                continueAt(eventTime)
                // A button change out of proximity is consumed without emitting.
                if (!inProximity) return true
                barrel = event.buttonState
                samples(event, pointer, area, width, height)
            }
            else -> return false
        }
        return true
    }

    // A missing HOVER_EXIT would strand the stream on a pen that left; the
    // watchdog ends it HOVER_TIMEOUT_MS after the last sample.
    private fun watchHover(delayMs: Long = HOVER_TIMEOUT_MS) {
        // At most one watchdog is posted, and none while the tip is down.
        if (watching || contact) return
        watching = true
        handler.postDelayed(hoverWatchdog, delayMs)
    }

    private fun checkHover() {
        watching = false
        if (!inProximity || contact || exitPending) return
        val idle = SystemClock.uptimeMillis() - sampleTime
        // Reposts for the remaining time; e.g. idle 500 ms reposts after 1500 ms.
        if (idle >= HOVER_TIMEOUT_MS) leave() else watchHover(HOVER_TIMEOUT_MS - idle)
    }

    fun onKey(event: KeyEvent): Boolean {
        expire(event.eventTime)
        val button = event.action == KeyEvent.ACTION_DOWN
        val repeat = event.repeatCount > 0
        // Any new key press while an exit is pending ends proximity now rather than after the
        // grace.
        if (exitPending && !repeat) leave()
        return if (inProximity && !exitPending) {
            // Repeats of a held DOWN, or an UP with nothing held, change nothing and are
            // swallowed.
            if (button == keyDown) return true
            val before = state()
            keyDown = button
            if (button) {
                keyDevice = event.deviceId
                keyCode = event.keyCode
            }
            // Emits only on a real change; e.g. with the barrel primary already down, the key adds
            // nothing.
            if (state() != before) emit(state())
            true
        } else {
            // Out of proximity there is nothing to emit to; the key is still
            // claimed and its hold tracked so the matching UP clears it.
            if (!repeat && event.deviceId == keyDevice && event.keyCode == keyCode) keyDown = button
            true
        }
    }

    fun cancel(releaseKey: Boolean = false) {
        if (releaseKey) keyDown = false
        leave()
    }

    // Whether this key event belongs to the barrel button currently held.
    fun holdsKey(event: KeyEvent): Boolean =
        keyDown && event.deviceId == keyDevice && event.keyCode == keyCode

    // Ends the stroke when its pen is removed and releases a key held on a
    // removed device.
    fun deviceRemoved(deviceId: Int) {
        if (deviceId == this.deviceId) cancel()
        if (keyDown && deviceId == keyDevice) {
            val before = state()
            keyDown = false
            // Out of proximity the release is recorded without emitting.
            if (inProximity && state() != before) emit(state())
        }
    }

    private fun enter(e: MotionEvent) {
        barrel = e.buttonState
        // The device id is kept from the first entry, so a second pen inside the same proximity
        // does not replace it.
        if (inProximity) return
        inProximity = true
        deviceId = e.deviceId
    }

    private fun continueAt(time: Long) {
        if (!exitPending) return
        // e.g. exitTime 1000 and time 1060: 60 > EXIT_GRACE_MS, so the proximity ends.
        if (time - exitTime > EXIT_GRACE_MS) leave() else {
            exitPending = false
            handler.removeCallbacks(exitLater)
        }
    }

    private fun pendExit(time: Long) {
        exitPending = true
        exitTime = time
        // Removing first keeps a single exit callback pending.
        handler.removeCallbacks(exitLater)
        handler.postDelayed(exitLater, EXIT_GRACE_MS)
    }

    // Ends a hover whose last sample is older than HOVER_TIMEOUT_MS.
    private fun expire(time: Long) {
        if (inProximity && !contact && time - sampleTime >= HOVER_TIMEOUT_MS) leave()
    }

    private fun leave() {
        if (!inProximity) return
        // The zero-flag sample reuses the last position, and is sent before the state is cleared.
        emit(0)
        handler.removeCallbacks(exitLater)
        handler.removeCallbacks(hoverWatchdog)
        watching = false
        inProximity = false
        contact = false
        exitPending = false
        barrel = 0
    }

    private fun samples(
        e: MotionEvent, hardware: Int, surface: RectF, width: Int, height: Int,
        lift: Boolean = false,
    ) {
        // Historical samples come first; on a lift the tip is cleared only for
        // the final sample.
        for (i in 0 until e.historySize) sample(e, hardware, i, surface, width, height)
        // Historical samples keep PEN_TIP; only the final one reports the lift.
        if (lift) contact = false
        sample(e, hardware, -1, surface, width, height)
    }

    private fun sample(
        e: MotionEvent, hardware: Int, history: Int, surface: RectF, width: Int, height: Int,
    ) {
        x = InputSpace.fixedX(axis(e, MotionEvent.AXIS_X, hardware, history).coerceIn(surface.left, surface.right), width)
        y = InputSpace.fixedY(axis(e, MotionEvent.AXIS_Y, hardware, history).coerceIn(surface.top, surface.bottom), height)
        // Watchdog idle time is measured from this event time, which shares the uptimeMillis
        // clock.
        sampleTime = if (history < 0) e.eventTime else e.getHistoricalEventTime(history)
        emit(state())
        watchHover()
    }

    private fun emit(flags: Int) = sink.sample(flags, x, y)

    private fun state(): Int =
        PEN_IN or (if (contact) PEN_TIP else 0) or buttonFlags(
            keyDown || barrel and MotionEvent.BUTTON_STYLUS_PRIMARY != 0,
            barrel and MotionEvent.BUTTON_STYLUS_SECONDARY != 0,
            sideButton,
        )

    private fun axis(e: MotionEvent, id: Int, hardware: Int, history: Int): Float =
        if (history < 0) e.getAxisValue(id, hardware)
        else e.getHistoricalAxisValue(id, hardware, history)

    companion object {
        const val PEN_IN = 0x01
        const val PEN_TIP = 0x02
        const val PEN_RIGHT = 0x04
        const val PEN_MIDDLE = 0x08
        const val EXIT_GRACE_MS = 50L

        fun penIndex(event: MotionEvent): Int {
            for (i in 0 until event.pointerCount) if (isPen(event, i)) return i
            return MotionEvent.INVALID_POINTER_ID
        }

        fun isPenAction(event: MotionEvent, index: Int): Boolean =
            when (event.actionMasked) {
                // DOWN, UP and CANCEL count as pen edges whatever pointer is passed.
                MotionEvent.ACTION_DOWN,
                MotionEvent.ACTION_UP,
                MotionEvent.ACTION_CANCEL -> true
                MotionEvent.ACTION_POINTER_DOWN,
                MotionEvent.ACTION_POINTER_UP ->
                    // Only the pen's own edges bound the stroke; a finger
                    // touching down or lifting must not create, end or cancel
                    // a pen that is still on glass.
                    event.actionIndex == index
                else -> false
            }

        // Pen buttons come from an external, non-alphabetic keyboard device
        // whose name marks it as a pen or stylus.
        fun isPenKey(event: KeyEvent): Boolean {
            val d = event.device ?: return false
            return isPenKeyboard(
                d.name,
                d.sources,
                Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || d.isExternal,
                d.keyboardType == InputDevice.KEYBOARD_TYPE_ALPHABETIC,
            )
        }

        fun isPenKeyboard(name: String?, sources: Int, external: Boolean, alphabetic: Boolean): Boolean =
            external && !alphabetic &&
                sources == InputDevice.SOURCE_KEYBOARD &&
                name != null && PEN_NAME.containsMatchIn(name)

        // The secondary barrel button reports middle when the side button is
        // right, otherwise right.
        fun buttonFlags(primary: Boolean, secondary: Boolean, sideButton: String): Int =
            (if (primary) (if (sideButton == "right") PEN_RIGHT else if (sideButton == "middle") PEN_MIDDLE else 0) else 0) or
                (if (secondary) (if (sideButton == "right") PEN_MIDDLE else PEN_RIGHT) else 0)

        const val HOVER_TIMEOUT_MS = 2000L

        // Only the word start is anchored: "Pencil" matches, "Open" does not.
        private val PEN_NAME = Regex("\\b(pen|stylus)", RegexOption.IGNORE_CASE)

        // A stylus or eraser tool is a pen; an unknown tool counts only when the
        // event comes from SOURCE_STYLUS.
        fun isPen(event: MotionEvent, index: Int): Boolean =
            when (event.getToolType(index)) {
                MotionEvent.TOOL_TYPE_STYLUS,
                MotionEvent.TOOL_TYPE_ERASER -> true
                MotionEvent.TOOL_TYPE_UNKNOWN -> event.isFromSource(InputDevice.SOURCE_STYLUS)
                else -> false
            }

        // A stylus device counts; one that is also a touchscreen only from API 34.
        fun isPenDevice(sources: Int, sdk: Int = Build.VERSION.SDK_INT): Boolean {
            // Every bit of SOURCE_STYLUS must be present, not just any overlap.
            if (sources and InputDevice.SOURCE_STYLUS != InputDevice.SOURCE_STYLUS) return false
            val touchscreen = sources and InputDevice.SOURCE_TOUCHSCREEN ==
                InputDevice.SOURCE_TOUCHSCREEN
            // e.g. stylus plus touchscreen on API 33 is false, on API 34 true.
            return !touchscreen || sdk >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
        }

        fun penConnected(): Boolean =
            InputDevice.getDeviceIds().any {
                // A device can vanish between listing its id and looking it up.
                val d = InputDevice.getDevice(it) ?: return@any false
                isPenDevice(d.sources)
            }
    }
}
