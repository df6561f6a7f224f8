/*
 * Wraps a SessionActivity as a function that passes the enabled flag straight to
 * chooseUnfoldedControls.
 */
package com.taldevik.launcher

import kotlin.Unit

internal class SessionActivityChooseUnfoldedControlsRef(@JvmField val activity: SessionActivity) :
    Function1<Boolean, Unit> {
    override fun invoke(enabled: Boolean) {
        activity.chooseUnfoldedControls(enabled)
    }
}
