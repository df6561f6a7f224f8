package com.taldevik.launcher.ui

/** Keys held down right now, for focus moves that must wait until the press is over. */
object HeldKeys {
    /** The confirm key (controller A) is down. */
    @Volatile
    var confirm = false
}
