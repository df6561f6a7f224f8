/*
 * Wraps a SessionActivity as a function that passes each display id to selectSecondScreenDisplay.
 */
package com.taldevik.launcher

import kotlin.Unit

internal class SessionActivitySelectSecondScreenDisplayRef(@JvmField val activity: SessionActivity) :
    Function1<Int, Unit> {
    override fun invoke(displayId: Int) {
        activity.selectSecondScreenDisplay(displayId)
    }
}
