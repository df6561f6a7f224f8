/*
 * Adapts a two-argument callback so air-trigger events reach SessionActivity.airTriggerTouched
 * unchanged.
 */
package com.taldevik.launcher

import com.taldevik.launcher.input.AirTrigger

internal class AirTriggerListener(val activity: SessionActivity) : (AirTrigger, Boolean) -> Unit {
    override fun invoke(p1: AirTrigger, p2: Boolean) = activity.airTriggerTouched(p1, p2)
}
