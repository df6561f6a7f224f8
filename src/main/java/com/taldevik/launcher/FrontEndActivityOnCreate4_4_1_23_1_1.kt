/*
 * Function object that calls cancelCompatLaunch on the held activity when invoked.
 */
package com.taldevik.launcher

internal class FrontEndActivityOnCreate4_4_1_23_1_1(private val that: FrontEndActivity) : () -> Unit {
    override fun invoke() = that.cancelCompatLaunch()
}
