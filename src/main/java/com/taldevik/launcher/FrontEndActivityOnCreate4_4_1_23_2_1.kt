/*
 * Invoking this object only cancels the activity's compat launch, returning nothing.
 */
package com.taldevik.launcher

internal class FrontEndActivityOnCreate4_4_1_23_2_1(private val that: FrontEndActivity) : () -> Unit {
    override fun invoke() = that.cancelCompatLaunch()
}
