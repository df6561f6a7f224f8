/*
 * Forwards the string, air trigger and two boolean flags to SessionActivity.holdOnScreen and
 * returns its boolean result.
 */
package com.taldevik.launcher

import com.taldevik.launcher.input.AirTrigger

internal class HoldOnScreenHandler(val activity: SessionActivity) : (String, AirTrigger, Boolean, Boolean) -> Boolean {
    override fun invoke(p1: String, p2: AirTrigger, p3: Boolean, p4: Boolean) = activity.holdOnScreen(p1, p2, p3, p4)
}
