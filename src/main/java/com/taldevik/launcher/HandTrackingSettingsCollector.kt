/*
 * Collects HandTracking.Settings emissions; each one makes the activity recompute its hand-camera
 * state through updateHandCamera.
 */
package com.taldevik.launcher

import com.taldevik.launcher.handtracking.HandTracking
import kotlinx.coroutines.flow.FlowCollector

private class HandTrackingSettingsCollector(val activity: SessionActivity) : FlowCollector<HandTracking.Settings> {
    override suspend fun emit(value: HandTracking.Settings) = activity.updateHandCamera()
}
