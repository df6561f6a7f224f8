/*
 * Maps bound physical keys onto router channels: a claimed DOWN sets a channel to 1 and the
 * matching UP sets it to 0. configure builds one entry per binding, and onKey matches events by
 * key code, scan code and device identity. Each entry remembers the device id holding it, so later
 * repeats and the UP are swallowed.
 */
package com.taldevik.launcher.input

import android.view.KeyEvent

internal class PhysicalInputBindings(private val router: InputRouter) {
    /**
     * Entries dropped by configure while their key was held; each swallows that key's events until
     * its UP removes it.
     */
    private val released = ArrayList<Entry>()
    /**
     * Caches the device identity for each device id; disconnected evicts the id, so a reused id is
     * looked up again.
     */
    private val devices = HashMap<Int, String>()
    private var entries = emptyList<Entry>()
    fun configure(bindings: List<PhysicalInputBinding>) {
        // An identical binding list keeps the existing channels and held state untouched.
        if (entries.map { it.binding } == bindings) return
        entries.forEach { entry ->
            entry.channel.close()
            // A key still held on a removed binding keeps being swallowed
            // until its UP arrives.
            if (entry.heldDevice != Entry.RELEASED) released += entry
        }
        entries = bindings.map { Entry(it, router.channel(InputRole.PHYSICAL, InputControl.A, it.action)) }
    }

    fun onKey(event: KeyEvent, enabled: Boolean): Boolean {
        if (event.action != KeyEvent.ACTION_DOWN && event.action != KeyEvent.ACTION_UP)
            return false
        // Walking backwards lets removeAt run without skipping the next entry.
        for (i in released.indices.reversed()) {
            val entry = released[i]
            val held = entry.heldDevice == event.deviceId &&
                entry.binding.key.keyCode == event.keyCode &&
                entry.binding.key.scanCode == event.scanCode
            if (held) {
                if (event.action == KeyEvent.ACTION_UP) released.removeAt(i)
                return true
            }
        }
        entries.forEach { entry ->
            val key = entry.binding.key
            if (key.keyCode != event.keyCode || key.scanCode != event.scanCode) return@forEach
            // A key held through this binding swallows its repeats and is
            // released by its UP.
            if (entry.heldDevice != Entry.RELEASED && entry.heldDevice == event.deviceId) {
                if (event.action == KeyEvent.ACTION_UP) {
                    if (!entry.suppressed) entry.channel.update(0f)
                    entry.heldDevice = Entry.RELEASED
                    entry.suppressed = false
                }
                return true
            }
            if (!enabled || event.action != KeyEvent.ACTION_DOWN ||
                entry.binding.action is InputAction.Native) return@forEach
            // Only a DOWN from the bound device is claimed; other devices with
            // the same codes pass through.
            val deviceIdentity = devices.getOrPut(event.deviceId) {
                // An unresolvable device is not cached and this binding is skipped, so a later
                // event retries the lookup.
                event.device?.let { PhysicalInputKey.identity(it) } ?: return@forEach
            }
            if (deviceIdentity == key.device) {
                entry.heldDevice = event.deviceId
                // A DOWN that is already a repeat, such as repeatCount 3, is claimed but
                // suppressed, so neither it nor its UP reaches the channel.
                entry.suppressed = event.repeatCount != 0
                if (!entry.suppressed) entry.channel.update(1f)
                return true
            }
        }
        return false
    }

    // Releases every channel; keys still held stay suppressed until their UP.
    fun release() = entries.forEach { entry ->
        entry.channel.release()
        if (entry.heldDevice != Entry.RELEASED) entry.suppressed = true
    }

    fun disconnected(id: Int) {
        devices.remove(id)
        // A removed device's holds are cleared here rather than waiting for its UP.
        released.removeAll { it.heldDevice == id }
        entries.forEach { entry ->
            if (entry.heldDevice == id) {
                entry.channel.release()
                entry.heldDevice = Entry.RELEASED
            }
        }
    }
    fun close() {
        entries.forEach { it.channel.close() }
        entries = emptyList()
        released.clear()
        devices.clear()
    }

    private class Entry(val binding: PhysicalInputBinding, val channel: InputRouter.Channel) {
        // RELEASED marks an entry that no key holds.
        var heldDevice = RELEASED
        /**
         * When set, the held key is still claimed, but its UP does not update the channel.
         */
        var suppressed = false
        companion object { const val RELEASED = -1 }
    }
}
