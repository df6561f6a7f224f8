/*
 * Stores each glasses settings value emitted by a flow on the activity, then refreshes glasses,
 * Joy-Con tracking and hand-camera state, in that order.
 */
package com.taldevik.launcher

import com.taldevik.launcher.glasses.GlassesSettings

import kotlinx.coroutines.flow.FlowCollector

/** Applies glasses settings changes to the activity. */
internal class SessionGlassesSettingsCollector(private val activity: SessionActivity) :
  FlowCollector<GlassesSettings> {
  override suspend fun emit(value: GlassesSettings) {
    activity.glassesSettings = value
    activity.onGlassesChanged()
    activity.updateJoyConTracking()
    activity.updateHandCamera()
  }
}
