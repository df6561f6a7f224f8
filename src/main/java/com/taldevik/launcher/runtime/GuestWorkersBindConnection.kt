package com.taldevik.launcher.runtime

import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.os.IBinder

/**
 * [ServiceConnection] for one [GuestWorkers.Slot]: stores the binder and signals
 * the slot once connected, and releases the slot when the worker goes away.
 */
class GuestWorkersBindConnection internal constructor(
    private val slot: GuestWorkers.Slot,
    private val app: Context,
) : ServiceConnection {
    override fun onServiceConnected(name: ComponentName, binder: IBinder) {
        slot.service = binder
        slot.connected.countDown()
    }

    override fun onServiceDisconnected(name: ComponentName) {
        // The worker is gone; drop the slot.
        GuestWorkers.release(app, slot)
    }

    override fun onBindingDied(name: ComponentName) {
        GuestWorkers.release(app, slot)
    }
}
