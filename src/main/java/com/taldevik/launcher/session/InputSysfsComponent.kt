package com.taldevik.launcher.session

/**
 * The guest's view of the virtual pad under /sys/class/input: which pad it presents (the
 * [SessionPrefs.padType] code), so the guest sees the controller the user picked.
 */
object InputSysfsComponent {
    @Volatile
    var padType: Int = 0
        private set

    /** The user picked another controller type; the guest's entries follow it. */
    fun padTypeChanged(type: Int) {
        padType = type
    }
}
