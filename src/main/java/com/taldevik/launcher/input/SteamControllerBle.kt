package com.taldevik.launcher.input

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log

/**
 * A Steam Controller paired over Bluetooth LE. Its input reports arrive over GATT in Valve's own
 * format rather than as an Android gamepad, so the session connects to it itself. [connected]
 * tells whether one is connected now; the listener hears every change.
 */
class SteamControllerBle(private val context: Context, private val router: InputRouter) {
    private var gatt: BluetoothGatt? = null
    private var pad: InputRouter.PadSource? = null

    /** Connects to the first bonded Steam Controller, if Bluetooth may be used. */
    @SuppressLint("MissingPermission")
    fun start() {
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
    }

    companion object {
        private const val TAG = "SteamControllerBle"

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
