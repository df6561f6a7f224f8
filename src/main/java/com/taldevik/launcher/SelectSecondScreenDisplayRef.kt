/*
 * Wraps a SessionActivity as an (Int) -> Unit, forwarding each display index unchanged.
 */
package com.taldevik.launcher

// a `::selectSecondScreenDisplay` bound reference.
internal class SelectSecondScreenDisplayRef(
    private val activity: SessionActivity,
) : (Int) -> Unit {
    override fun invoke(index: Int) = activity.selectSecondScreenDisplay(index)
}
