/*
 * Private shortcut that passes this activity to SteamVr.status and returns its result.
 */
package com.taldevik.launcher

import com.taldevik.launcher.gpu.SteamVr

private fun SessionActivity.steamVrStatus() = SteamVr.status(this)
