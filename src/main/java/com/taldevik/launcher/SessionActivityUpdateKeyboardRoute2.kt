/*
 * Reports whether DualScreen.taken holds for a given input device id.
 */
package com.taldevik.launcher

import com.taldevik.launcher.input.DualScreen

internal class SessionActivityUpdateKeyboardRoute2(
    private val dualScreen: DualScreen,
) : Function1<Int, Boolean> {
    override fun invoke(deviceId: Int): Boolean = dualScreen.taken(deviceId)
}
