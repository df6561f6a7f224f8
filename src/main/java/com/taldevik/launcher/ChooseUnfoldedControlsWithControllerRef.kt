/*
 * Wraps a SessionActivity as a (Boolean) -> Unit, so each call hands the flag unchanged to the
 * activity.
 */
package com.taldevik.launcher

// a `::chooseUnfoldedControlsWithController` bound reference.
internal class ChooseUnfoldedControlsWithControllerRef(
    private val activity: SessionActivity,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) = activity.chooseUnfoldedControlsWithController(enabled)
}
