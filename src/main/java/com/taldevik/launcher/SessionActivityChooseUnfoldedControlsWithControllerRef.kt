/*
 * Wraps the activity's chooseUnfoldedControlsWithController as a Function1 of Boolean, so it can
 * be passed wherever a (Boolean) -> Unit callback is taken.
 */
package com.taldevik.launcher

import kotlin.Unit

/**
 * Forwards the Boolean unchanged to chooseUnfoldedControlsWithController.
 */
internal class SessionActivityChooseUnfoldedControlsWithControllerRef(@JvmField val activity: SessionActivity) :
    Function1<Boolean, Unit> {
    override fun invoke(enabled: Boolean) {
        activity.chooseUnfoldedControlsWithController(enabled)
    }
}
