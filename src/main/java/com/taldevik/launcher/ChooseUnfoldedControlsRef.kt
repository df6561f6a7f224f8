/*
 * Wraps a SessionActivity as a (Boolean) -> Unit, passing each flag straight through.
 */
package com.taldevik.launcher

// a `::chooseUnfoldedControls` bound reference.
internal class ChooseUnfoldedControlsRef(private val activity: SessionActivity) :
    (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) = activity.chooseUnfoldedControls(enabled)
}
