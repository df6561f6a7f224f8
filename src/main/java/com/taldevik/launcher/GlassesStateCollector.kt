/*
 * Collects GlassesState emissions into activity.glasses, then re-runs glasses, Joy-Con tracking
 * and hand-camera updates in that order.
 */
package com.taldevik.launcher

import com.taldevik.launcher.glasses.GlassesState
import kotlinx.coroutines.flow.FlowCollector

private class GlassesStateCollector(val activity: SessionActivity) : FlowCollector<GlassesState> {
    override suspend fun emit(value: GlassesState) {
        activity.glasses = value
        activity.onGlassesChanged()
        activity.updateJoyConTracking()
        activity.updateHandCamera()
    }
}
