package com.taldevik.launcher

import com.taldevik.launcher.handtracking.HandTracking

import kotlinx.coroutines.flow.FlowCollector

/** Refreshes hand-camera state when hand tracking settings change. */
internal class SessionHandTrackingCollector(private val activity: SessionActivity) :
  FlowCollector<HandTracking.Settings> {
  /**
   * The emitted value is unused; any change just triggers updateHandCamera.
   */
  override suspend fun emit(value: HandTracking.Settings) {
    activity.updateHandCamera()
  }
}
