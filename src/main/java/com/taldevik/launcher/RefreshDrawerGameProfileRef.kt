/*
 * Turns a SessionActivity into a () -> Unit, and each invocation forwards exactly once.
 */
package com.taldevik.launcher

// a `::refreshDrawerGameProfile` bound reference.
internal class RefreshDrawerGameProfileRef(private val activity: SessionActivity) :
    () -> Unit {
    override fun invoke() = activity.refreshDrawerGameProfile()
}
