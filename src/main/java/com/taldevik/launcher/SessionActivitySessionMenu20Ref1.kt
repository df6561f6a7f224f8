package com.taldevik.launcher

import kotlin.Unit

/**
 * Forwards the Boolean unchanged to chooseUnfoldedControlsWithController.
 */
internal class SessionActivitySessionMenu20Ref1(@JvmField val activity: SessionActivity) :
    Function1<Boolean, Unit> {
    override fun invoke(p0: Boolean) {
        activity.chooseUnfoldedControlsWithController(p0)
    }
}
