/*
 * Wraps a SessionActivity as a (String) -> Unit that forwards each version string unchanged.
 */
package com.taldevik.launcher

// a `::chooseDrawerDefaultProton` bound reference.
internal class ChooseDrawerDefaultProtonRef(private val activity: SessionActivity) :
    (String) -> Unit {
    override fun invoke(version: String) = activity.chooseDrawerDefaultProton(version)
}
