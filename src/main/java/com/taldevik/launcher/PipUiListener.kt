/*
 * Passes each boolean PiP UI flag on to SessionActivity.showPipUi.
 */
package com.taldevik.launcher

internal class PipUiListener(val activity: SessionActivity) : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) = activity.showPipUi(p1)
}
