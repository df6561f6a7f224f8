/*
 * Assigns each glasses state emitted by a flow to the activity, then calls its glasses-changed,
 * Joy-Con tracking and hand-camera updates in order.
 */
package com.taldevik.launcher

import com.taldevik.launcher.glasses.GlassesState

import kotlinx.coroutines.flow.FlowCollector

/** Applies glasses state changes to the activity. */
internal class SessionGlassesStateCollector(private val activity: SessionActivity) :
  FlowCollector<GlassesState> {
  override suspend fun emit(value: GlassesState) {
    activity.glasses = value
    activity.onGlassesChanged()
    activity.updateJoyConTracking()
    activity.updateHandCamera()
  }
}
