package com.taldevik.launcher

import com.taldevik.launcher.gpu.SteamVrHealth

/** Checks whether the SteamVR device was lost. */
internal class SessionDeviceLostCheck {
  /**
   * Queried on every call; the result is never cached here.
   */
  fun run(): Boolean = SteamVrHealth.deviceLost()
}
