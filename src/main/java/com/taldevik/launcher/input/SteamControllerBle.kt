package com.taldevik.launcher.input

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import com.taldevik.launcher.session.SessionState
import java.util.UUID

/**
 * A Steam Controller paired over Bluetooth LE. Its input reports arrive over GATT in Valve's own
 * format rather than as an Android gamepad, so the session connects to it itself. [connected]
 * tells whether one is connected now; the listener hears every change.
 */
class SteamControllerBle(private val context: Context, private val router: InputRouter) {
    private var pad: InputRouter.PadSource? = null
    private val report = PadState()

    /** Connects to the first bonded Steam Controller, if Bluetooth may be used. */
    @SuppressLint("MissingPermission")
    fun start() {
        // A relaunched session makes a new instance: the previous session's connection is closed
        // here, so it no longer routes input, and reads as disconnected until this one connects.
        gatt?.let { it.disconnect(); it.close() }
        gatt = null
        connected = false
        if (Build.VERSION.SDK_INT >= 31 &&
            context.checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
        ) return
        val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter ?: return
        val device = runCatching { adapter.bondedDevices }.getOrNull()
            ?.firstOrNull { it.type != BluetoothDevice.DEVICE_TYPE_CLASSIC && isSteamController(it.name) }
            ?: return
        Log.i(TAG, "connecting to ${device.name}")
        gatt = device.connectGatt(context.applicationContext, true, callback, BluetoothDevice.TRANSPORT_LE)
    }

    private val callback = object : BluetoothGattCallback() {
        @SuppressLint("MissingPermission")
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            val now = newState == BluetoothProfile.STATE_CONNECTED
            if (now) {
                pad = pad ?: router.pad(InputRole.PHYSICAL)
                g.discoverServices()
            } else {
                pad?.close()
                pad = null
            }
            if (connected != now) {
                connected = now
                Log.i(TAG, if (now) "connected" else "disconnected")
                listener?.invoke()
            }
        }

        /** Asks the controller for its input reports: notifications on the input characteristic. */
        @SuppressLint("MissingPermission")
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            val input = g.getService(SERVICE)?.getCharacteristic(INPUT) ?: return
            g.setCharacteristicNotification(input, true)
            input.getDescriptor(NOTIFY)?.let { d ->
                if (Build.VERSION.SDK_INT >= 33) g.writeDescriptor(d, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                else @Suppress("DEPRECATION") { d.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE; g.writeDescriptor(d) }
            }
        }

        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray) {
            if (c.uuid == INPUT) onReport(value)
        }

        @Deprecated("Before API 33")
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) {
            @Suppress("DEPRECATION")
            if (c.uuid == INPUT) c.value?.let(::onReport)
        }
    }

    /** Decodes one input report into [report] and hands it, through the bindings, to player one's pad. */
    private fun onReport(bytes: ByteArray) {
        val source = pad ?: return
        if (!decode(bytes, report)) return
        val out = source.route(report)
        SessionState.padBridge?.applyTouch(this, InputRole.PHYSICAL, 0) { it.copyFrom(out) }
    }

    companion object {
        private const val TAG = "SteamControllerBle"
        // The open connection, shared by every instance so a new session's start() closes it.
        private var gatt: BluetoothGatt? = null
        private val SERVICE = UUID.fromString("100f6c32-1735-4313-b402-38567131e5f3")
        private val INPUT = UUID.fromString("100f6c33-1735-4313-b402-38567131e5f3")
        private val NOTIFY = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        /** Report chunks, flagged in the first two bytes: buttons, triggers, more buttons, stick, pads. */
        private const val BUTTONS = 0x10
        private const val TRIGGERS = 0x20
        private const val BUTTONS_2 = 0x40
        private const val STICK = 0x80
        private const val LEFT_PAD = 0x100
        private const val RIGHT_PAD = 0x200

        /** Button bits of the first chunk (three bytes, little endian) to pad buttons. */
        private val BUTTON_BITS = listOf(
            0x000080 to PadState.A, 0x000020 to PadState.B, 0x000040 to PadState.X, 0x000010 to PadState.Y,
            0x000008 to PadState.LB, 0x000004 to PadState.RB, 0x001000 to PadState.SELECT,
            0x004000 to PadState.START, 0x002000 to PadState.GUIDE, 0x400000 to PadState.L3,
            0x040000 to PadState.R3,
        )

        /**
         * Reads a report: a byte whose high nibble and a byte after it flag the chunks that follow,
         * in order; buttons (three bytes), triggers (two, 0..255), more buttons (three), the stick
         * (x, y as little-endian shorts, y up), the left and the right trackpad (the same). The
         * d-pad comes from the buttons' direction bits, the right stick from the right trackpad.
         * False for a report too short for what it flags.
         */
        internal fun decode(bytes: ByteArray, into: PadState): Boolean {
            if (bytes.size < 2) return false
            val chunks = (bytes[0].toInt() and 0xf0) or ((bytes[1].toInt() and 0xff) shl 8)
            var at = 2
            fun u8(i: Int) = bytes[i].toInt() and 0xff
            fun axis(i: Int) = ((u8(i) or (u8(i + 1) shl 8)).toShort() / 32767f).coerceIn(-1f, 1f)
            fun take(flag: Int, size: Int): Int? {
                if (chunks and flag == 0) return null
                if (at + size > bytes.size) throw IndexOutOfBoundsException()
                return at.also { at += size }
            }
            return runCatching {
                take(BUTTONS, 3)?.let { i ->
                    val bits = u8(i) or (u8(i + 1) shl 8) or (u8(i + 2) shl 16)
                    BUTTON_BITS.forEach { (bit, code) -> into.press(code, bits and bit != 0) }
                    into.up = bits and 0x000100 != 0
                    into.right = bits and 0x000200 != 0
                    into.left = bits and 0x000400 != 0
                    into.down = bits and 0x000800 != 0
                }
                take(TRIGGERS, 2)?.let { i ->
                    into.leftTrigger = u8(i) / 255f
                    into.rightTrigger = u8(i + 1) / 255f
                }
                take(BUTTONS_2, 3)
                take(STICK, 4)?.let { i -> into.leftX = axis(i); into.leftY = -axis(i + 2) }
                take(LEFT_PAD, 4)
                take(RIGHT_PAD, 4)?.let { i -> into.rightX = axis(i); into.rightY = -axis(i + 2) }
                true
            }.getOrDefault(false)
        }

        @Volatile var connected = false
            private set

        @Volatile private var listener: (() -> Unit)? = null

        fun setListener(l: (() -> Unit)?) {
            listener = l
        }

        private fun isSteamController(name: String?): Boolean =
            name != null && (name.startsWith("SteamController") || name.startsWith("Steam Controller") ||
                name.startsWith("SteamCtrl"))
    }
}
