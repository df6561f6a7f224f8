package com.taldevik.launcher.stores.xbox

import android.os.SystemClock

/** The Xbox games running now: one launch lease per running game ([XboxLaunchLeases]). */
object XboxRuntime {
    val leases = XboxLaunchLeases { SystemClock.elapsedRealtime() }

    /** True while the Xbox product [id] is running. */
    fun isActive(id: String): Boolean = leases.active(id)
}
