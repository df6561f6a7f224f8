/*
 * Wraps a SessionActivity as a function that hands each mode string to
 * chooseDualScreenSessionMode.
 */
package com.taldevik.launcher

import kotlin.Unit

internal class SessionActivityChooseDualScreenSessionModeRef(@JvmField val activity: SessionActivity) :
    Function1<String, Unit> {
    override fun invoke(mode: String) {
        activity.chooseDualScreenSessionMode(mode)
    }
}
