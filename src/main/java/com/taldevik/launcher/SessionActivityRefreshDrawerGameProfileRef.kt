/*
 * Wraps a SessionActivity as a no-argument function that calls refreshDrawerGameProfile.
 */
package com.taldevik.launcher

import kotlin.Unit

internal class SessionActivityRefreshDrawerGameProfileRef(@JvmField val activity: SessionActivity) : Function0<Unit> {
    override fun invoke() {
        activity.refreshDrawerGameProfile()
    }
}
