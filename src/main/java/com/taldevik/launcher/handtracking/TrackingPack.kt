package com.taldevik.launcher.handtracking

import android.content.Context
import com.taldevik.launcher.core.AddonPack

/** The downloadable hand-tracking models, an add-on pack. */
object TrackingPack {
    fun installed(context: Context): Boolean = AddonPack.TRACKING.installed(context)

    /** Re-reads the pack's state; null when it can't be told. */
    fun refresh(context: Context): AddonPack.State? = runCatching { AddonPack.TRACKING.refresh(context) }.getOrNull()

    /** Fetches the pack unless it is present. */
    fun ensure(context: Context) = AddonPack.TRACKING.ensure(context)
}
