package com.taldevik.launcher.runtime

import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.os.Parcel
import android.os.ParcelFileDescriptor
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The pool of [GuestWorker] service slots (GuestWorker0 … GuestWorker127, each in its own
 * process). A guest process is started by binding a free slot and sending its worker a
 * [GuestWorker.RUN] transaction; the slot is free again once its worker is gone.
 */
object GuestWorkers {
    const val SLOTS = 128
    private const val BIND_TIMEOUT_MS = 10_000L

    class Slot internal constructor(val index: Int) {
        @Volatile var service: IBinder? = null
        val connected = CountDownLatch(1)
        internal var connection: GuestWorkersBindConnection? = null
    }

    private val used = arrayOfNulls<Slot>(SLOTS)

    /** Binds a free slot and waits for its worker; null when every slot is busy or binding fails. */
    fun acquire(context: Context): Slot? {
        val app = context.applicationContext
        val slot = synchronized(used) {
            val index = used.indexOfFirst { it == null }.takeIf { it >= 0 } ?: return null
            Slot(index).also { used[index] = it }
        }
        val connection = GuestWorkersBindConnection(slot, app)
        slot.connection = connection
        val intent = Intent().setClassName(app, "${GuestWorker::class.java.name}${slot.index}")
        val bound = runCatching { app.bindService(intent, connection, Context.BIND_AUTO_CREATE) }.getOrDefault(false)
        if (!bound || !slot.connected.await(BIND_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
            release(app, slot)
            return null
        }
        return slot
    }

    /**
     * Sends the RUN transaction in the order [GuestWorker] reads it and returns the worker's pid.
     * The worker execs only after the launcher writes to [gate] (see GuestWorker).
     */
    fun run(
        slot: Slot,
        argv: Array<String>,
        envp: Array<String>,
        fds: List<ParcelFileDescriptor>,
        targets: IntArray?,
        fillBinderFd: Boolean,
        gate: ParcelFileDescriptor,
        nice: Int,
    ): Int {
        val binder = slot.service ?: return -1
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        try {
            data.writeStringArray(argv)
            data.writeStringArray(envp)
            data.writeInt(fds.size)
            fds.forEach { data.writeFileDescriptor(it.fileDescriptor) }
            data.writeIntArray(targets)
            data.writeInt(if (fillBinderFd) 1 else 0)
            data.writeFileDescriptor(gate.fileDescriptor)
            data.writeInt(nice)
            if (!binder.transact(GuestWorker.RUN, data, reply, 0)) return -1
            return reply.readInt()
        } finally {
            data.recycle()
            reply.recycle()
        }
    }

    /** Unbinds [slot] and frees it. Safe to call more than once. */
    fun release(context: Context, slot: Slot) {
        val connection = synchronized(used) {
            if (used[slot.index] !== slot) return
            used[slot.index] = null
            slot.connection.also { slot.connection = null }
        }
        slot.service = null
        slot.connected.countDown()
        connection?.let { runCatching { context.applicationContext.unbindService(it) } }
    }
}
