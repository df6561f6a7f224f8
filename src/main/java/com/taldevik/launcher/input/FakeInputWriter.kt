package com.taldevik.launcher.input

import android.util.Log
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteOrder
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import kotlin.math.roundToInt

/**
 * One virtual input device the guest reads: a memory-mapped file `taldevik-input<slot>` in the
 * session's dev/input folder holding a header and a ring of evdev events (type, code, value).
 * Slots 0..3 are players' gamepads, slot 4 the raw mouse, slot 5 the pad of Steam's touch
 * controls ([SteamTouchDevice]). The guest's input shim turns each file
 * into an evdev device.
 *
 * Layout (little endian): magic, version, kind (0 pad, 1 mouse), pad type, connected, low latency,
 * head (events written so far); then [RING] events of 8 bytes: type u16, code u16, value s32.
 * An event is stored before head moves past it, with a store fence between.
 */
class FakeInputWriter(private val dir: String, private val slot: Int) {
    private var map: MappedByteBuffer? = null
    private var head = 0
    private val keys = HashSet<Int>()
    private var restX = 0f
    private var restY = 0f
    private val last = PadState()
    private var lastValid = false

    private val file: File get() = File(dir, "taldevik-input$slot")

    /** Maps the device file; false when that fails. */
    @Synchronized
    fun open(): Boolean {
        if (map != null) {
            map!!.putInt(CONNECTED, 1)
            return true
        }
        return runCatching {
            File(dir).mkdirs()
            RandomAccessFile(file, "rw").use { raf ->
                raf.setLength(SIZE.toLong())
                val m = raf.channel.map(FileChannel.MapMode.READ_WRITE, 0, SIZE.toLong())
                m.order(ByteOrder.LITTLE_ENDIAN)
                m.putInt(MAGIC_AT, MAGIC)
                m.putInt(VERSION_AT, VERSION)
                m.putInt(KIND, if (slot == MOUSE_SLOT) 1 else 0)
                m.putInt(PAD_TYPE, padType)
                m.putInt(LOW_LATENCY, if (lowLatency) 1 else 0)
                head = m.getInt(HEAD)
                storeFence()
                m.putInt(CONNECTED, 1)
                map = m
            }
            synchronized(open) { open.add(this) }
            true
        }.getOrElse {
            Log.w(TAG, "could not open ${file.path}: $it")
            false
        }
    }

    /** Releases every held key and button and centres the axes, keeping the device. */
    @Synchronized
    fun softRelease() {
        if (map == null) return
        keys.toList().forEach { event(EV_KEY, it, 0) }
        keys.clear()
        if (slot != MOUSE_SLOT) {
            last.clear()
            writeAxes(last)
            lastValid = true
        }
        syn()
    }

    /** Releases everything and removes the device. */
    @Synchronized
    fun destroy() {
        softRelease()
        map?.putInt(CONNECTED, 0)
        map = null
        synchronized(open) { open.remove(this) }
        file.delete()
    }

    @Synchronized
    fun writeMouseDelta(dx: Float, dy: Float) {
        if (map == null) return
        restX += dx; restY += dy
        val x = restX.toInt(); val y = restY.toInt()
        restX -= x; restY -= y
        if (x == 0 && y == 0) return
        if (x != 0) event(EV_REL, REL_X, x)
        if (y != 0) event(EV_REL, REL_Y, y)
        syn()
    }

    /** [code] is an evdev button code (272 left, 273 right, 274 middle). */
    @Synchronized
    fun writeMouseButton(code: Short, down: Boolean) {
        if (map == null) return
        val c = code.toInt()
        if (down) keys.add(c) else keys.remove(c)
        event(EV_KEY, c, if (down) 1 else 0)
        syn()
    }

    /** Wheel steps, with the high-resolution values at [hiRes] units a step. */
    @Synchronized
    fun writeMouseWheel(vertical: Int, horizontal: Int, hiRes: Int) {
        if (map == null) return
        if (vertical != 0) {
            event(EV_REL, REL_WHEEL, vertical)
            event(EV_REL, REL_WHEEL_HI_RES, vertical * hiRes)
        }
        if (horizontal != 0) {
            event(EV_REL, REL_HWHEEL, horizontal)
            event(EV_REL, REL_HWHEEL_HI_RES, horizontal * hiRes)
        }
        syn()
    }

    /** Writes what changed since the last report of this pad. */
    @Synchronized
    fun writePad(state: PadState) {
        if (map == null) return
        if (lastValid && state == last) return
        for ((code, key) in PAD_KEYS) {
            val down = state.isDown(code)
            if (!lastValid || down != last.isDown(code)) {
                if (down) keys.add(key) else keys.remove(key)
                event(EV_KEY, key, if (down) 1 else 0)
            }
        }
        writeAxes(state)
        last.copyFrom(state)
        lastValid = true
        syn()
    }

    /**
     * Writes the Deck-only controls: the back paddles and trackpad clicks as keys, each trackpad
     * as a second and third hat (-1..1, y down; 0 while not touched).
     */
    @Synchronized
    fun writeDeck(values: Map<InputControl, FloatArray>) {
        if (map == null) return
        for ((control, key) in DECK_KEYS) {
            val down = (values[control]?.get(0) ?: 0f) > 0.5f
            if (down != (key in keys)) {
                if (down) keys.add(key) else keys.remove(key)
                event(EV_KEY, key, if (down) 1 else 0)
            }
        }
        for ((control, axes) in DECK_PADS) {
            val v = values[control]
            val touching = v != null && v[2] > 0f
            event(EV_ABS, axes.first, if (touching) stick(v!![0]) else 0)
            event(EV_ABS, axes.second, if (touching) stick(v!![1]) else 0)
        }
        syn()
    }

    private fun writeAxes(s: PadState) {
        val hatX = (if (s.right) 1 else 0) - (if (s.left) 1 else 0)
        val hatY = (if (s.down) 1 else 0) - (if (s.up) 1 else 0)
        event(EV_ABS, ABS_HAT0X, hatX)
        event(EV_ABS, ABS_HAT0Y, hatY)
        event(EV_ABS, ABS_X, stick(s.leftX))
        event(EV_ABS, ABS_Y, stick(s.leftY))
        event(EV_ABS, ABS_RX, stick(s.rightX))
        event(EV_ABS, ABS_RY, stick(s.rightY))
        event(EV_ABS, ABS_Z, trigger(s.leftTrigger))
        event(EV_ABS, ABS_RZ, trigger(s.rightTrigger))
    }

    private fun stick(v: Float) = (v.coerceIn(-1f, 1f) * 32767f).roundToInt()
    private fun trigger(v: Float) = (v.coerceIn(0f, 1f) * 255f).roundToInt()

    private fun syn() = event(EV_SYN, 0, 0)

    private fun event(type: Int, code: Int, value: Int) {
        val m = map ?: return
        val at = EVENTS + (head % RING) * EVENT_SIZE
        m.putShort(at, type.toShort())
        m.putShort(at + 2, code.toShort())
        m.putInt(at + 4, value)
        storeFence()
        head++
        m.putInt(HEAD, head)
    }

    companion object {
        private const val TAG = "FakeInputWriter"
        private const val MAGIC = 0x4e494454 // "TDIN"
        private const val VERSION = 1
        private const val MAGIC_AT = 0
        private const val VERSION_AT = 4
        private const val KIND = 8
        private const val PAD_TYPE = 12
        private const val CONNECTED = 16
        private const val LOW_LATENCY = 20
        private const val HEAD = 24
        private const val EVENTS = 64
        private const val EVENT_SIZE = 8
        private const val RING = 1024
        private const val SIZE = EVENTS + RING * EVENT_SIZE
        const val MOUSE_SLOT = 4
        const val STEAM_TOUCH_SLOT = 5

        private const val EV_SYN = 0
        private const val EV_KEY = 1
        private const val EV_REL = 2
        private const val EV_ABS = 3
        private const val REL_X = 0
        private const val REL_Y = 1
        private const val REL_HWHEEL = 6
        private const val REL_WHEEL = 8
        private const val REL_WHEEL_HI_RES = 11
        private const val REL_HWHEEL_HI_RES = 12
        private const val ABS_X = 0
        private const val ABS_Y = 1
        private const val ABS_Z = 2
        private const val ABS_RX = 3
        private const val ABS_RY = 4
        private const val ABS_RZ = 5
        private const val ABS_HAT0X = 16
        private const val ABS_HAT0Y = 17

        /** Pad button codes to evdev keys (BTN_SOUTH ... BTN_MODE, QAM as BTN_TRIGGER_HAPPY1). */
        private val PAD_KEYS = listOf(
            PadState.A to 0x130, PadState.B to 0x131, PadState.X to 0x133, PadState.Y to 0x134,
            PadState.LB to 0x136, PadState.RB to 0x137, PadState.SELECT to 0x13a,
            PadState.START to 0x13b, PadState.L3 to 0x13d, PadState.R3 to 0x13e,
            PadState.GUIDE to 0x13c, PadState.QAM to 0x2c0,
        )

        /** Deck-only keys: paddles as BTN_TRIGGER_HAPPY2..5, trackpad clicks as BTN_THUMB/BTN_THUMB2. */
        private val DECK_KEYS = listOf(
            InputControl.L4 to 0x2c1, InputControl.R4 to 0x2c2, InputControl.L5 to 0x2c3,
            InputControl.R5 to 0x2c4, InputControl.LEFT_CLICK to 0x121, InputControl.RIGHT_CLICK to 0x122,
        )

        /** Trackpads as ABS_HAT1X/Y (left) and ABS_HAT2X/Y (right). */
        private val DECK_PADS = listOf(
            InputControl.LEFT_PAD to (0x12 to 0x13), InputControl.RIGHT_PAD to (0x14 to 0x15),
        )

        private val open = HashSet<FakeInputWriter>()

        @Volatile private var fence = 0
        @Volatile private var padType = 0
        @Volatile private var lowLatency = false

        /** Orders the stores before it ahead of the stores after it. */
        @JvmStatic
        fun storeFence() {
            fence++
        }

        /** The pad model the guest should present (see SessionPrefs.padType). */
        fun setPadType(type: Int) {
            padType = type
            synchronized(open) { open.toList() }.forEach { w -> synchronized(w) { w.map?.putInt(PAD_TYPE, type) } }
        }

        /** Asks the guest to poll the devices without batching. */
        fun setLowLatency(on: Boolean) {
            lowLatency = on
            synchronized(open) { open.toList() }.forEach { w ->
                synchronized(w) { w.map?.putInt(LOW_LATENCY, if (on) 1 else 0) }
            }
        }
    }
}
