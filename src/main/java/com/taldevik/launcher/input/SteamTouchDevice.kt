package com.taldevik.launcher.input

/**
 * The virtual controller Steam's touch controls drive in the guest: a pad device that is
 * plugged in while the touch controls are wanted. [current] is the one of the running session.
 */
class SteamTouchDevice(private val writer: FakeInputWriter) {
    /** Whether the device is connected to the guest. Unplugging releases everything. */
    var plugged = false
        set(value) {
            if (field == value) return
            field = value
            if (value) writer.open() else writer.destroy()
        }

    /** Sends the controls' state; ignored while unplugged. */
    fun write(state: PadState) {
        if (plugged) writer.writePad(state)
    }

    companion object {
        @Volatile var current: SteamTouchDevice? = null
    }
}
