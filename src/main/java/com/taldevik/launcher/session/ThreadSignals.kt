package com.taldevik.launcher.session

import kotlin.jvm.JvmStatic

/** Sends a signal to a single thread of a process through the native `tgkill`. */
object ThreadSignals {
    /**
     * The library loads on first use of this object, before tgkill can be called.
     */
    init {
        System.loadLibrary("sdnative")
    }

    /** Sends [signal] to thread [tid] of thread group [tgid]. */
    @JvmStatic
    external fun tgkill(tgid: Int, tid: Int, signal: Int): Int
}
