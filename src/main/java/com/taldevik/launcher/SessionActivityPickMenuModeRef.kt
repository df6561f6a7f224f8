/*
 * Wraps a SessionActivity as a no-argument function that calls pickMenuMode.
 */
package com.taldevik.launcher

import kotlin.Unit

internal class SessionActivityPickMenuModeRef(@JvmField val activity: SessionActivity) : Function0<Unit> {
    override fun invoke() {
        activity.pickMenuMode()
    }
}
