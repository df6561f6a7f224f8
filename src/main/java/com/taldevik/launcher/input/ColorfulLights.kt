package com.taldevik.launcher.input

import android.os.IBinder
import android.os.Parcel
import android.util.Log

// Drives the trigger lights through the vendor's colorful light service over raw binder calls.
internal object ColorfulLights : TriggerLights {
    private const val TAG = "AirTriggers"

    private const val SERVICE = "ColorfulLightService"
    private const val INTERFACE = "com.zte.hardware.IColorfulLightManager"
    /**
     * These codes must match the ones the service dispatches on.
     */
    private const val REQUEST_LIGHT = 1
    private const val SET_SHOULDER_EFFECT = 3

    /**
     * Looked up once; a missing service or wrong descriptor stays null, making every call a no-op.
     */
    private val binder: IBinder? by lazy {
        val b = runCatching {
            val sm = Class.forName("android.os.ServiceManager")
                .getMethod("getService", String::class.java)
            sm.invoke(null, SERVICE) as IBinder
        }.getOrNull()
        // Only use the service if it reports the expected interface.
        b?.takeIf { runCatching { it.interfaceDescriptor }.getOrNull() == INTERFACE }
    }

    override fun request(action: Int) = transact(REQUEST_LIGHT) { it.writeInt(action) }
    override fun setEffect(effect: String) = transact(SET_SHOULDER_EFFECT) { it.writeString(effect) }

    // Every call writes the interface token and its arguments, then checks the reply for an exception.
    private fun transact(code: Int, write: (Parcel) -> Unit) {
        val b = binder ?: return
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        try {
            data.writeInterfaceToken(INTERFACE)
            write(data)
            // Flags 0 make a two-way call that waits for the reply.
            b.transact(code, data, reply, 0)
            // Rethrows an exception the service wrote, which is logged below.
            reply.readException()
        } catch (e: Exception) {
            Log.w(TAG, "light call $code failed", e)
        } finally {
            // Both parcels go back to the pool on every path, including failure.
            data.recycle()
            reply.recycle()
        }
    }
}
