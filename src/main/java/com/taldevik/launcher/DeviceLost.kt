/*
 * Exposes SteamVrHealth.deviceLost as a package-level suspend function in this package.
 */
package com.taldevik.launcher

import com.taldevik.launcher.gpu.SteamVrHealth

internal suspend fun deviceLost() = SteamVrHealth.deviceLost()
