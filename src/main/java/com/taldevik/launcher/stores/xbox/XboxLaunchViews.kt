package com.taldevik.launcher.stores.xbox

import com.taldevik.launcher.stores.StoreInstalls
import java.io.File

/** The per-launch folders a running Xbox game's backend works in. */
object XboxLaunchViews {
    /** Removes a launch's folder once its backend has ended. */
    fun remove(dir: File) {
        StoreInstalls.deleteTree(dir)
    }
}
