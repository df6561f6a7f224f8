/*
 * Applies automatic telemetry output for the next game and drops any exception it throws.
 */
package com.taldevik.launcher

import com.taldevik.launcher.session.TelemetryOutput

suspend fun applyNextGameTelemetry(activity: SessionActivity, nextGame: String) {
    runCatching { TelemetryOutput.applyAutomatic(activity, nextGame) }
}
