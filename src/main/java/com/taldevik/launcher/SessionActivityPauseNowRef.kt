/*
 * Wraps a SessionActivity as a no-argument function that calls pauseNow.
 */
package com.taldevik.launcher

import kotlin.Unit

internal class SessionActivityPauseNowRef(@JvmField val activity: SessionActivity) : Function0<Unit> {
    override fun invoke() {
        activity.pauseNow()
    }
}
