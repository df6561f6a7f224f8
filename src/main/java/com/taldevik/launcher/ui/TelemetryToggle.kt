/*
 * Turns automatic telemetry on or off by saving the setting, then either applying automatic
 * outputs for the running game or disabling each restore target, before updating UI state.
 */
package com.taldevik.launcher.ui

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.taldevik.launcher.session.SessionPrefs
import com.taldevik.launcher.session.TelemetryOutput

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Applies the preference and output changes on the IO dispatcher, then triggers a rescan.
internal suspend fun toggleTelemetry(
    context: Context,
    want: Boolean,
    runningState: MutableState<String?>,
    outputsState: MutableState<List<TelemetryOutput.Game>>,
    autoState: MutableState<Boolean>,
    rescanState: MutableIntState,
) {
    withContext(Dispatchers.IO) {
        SessionPrefs.setTelemetryAuto(context, want)
        if (want) {
            // runningState.value is read here, on the IO thread, and may be null.
            TelemetryOutput.applyAutomatic(context, runningState.value)
        } else {
            for (game in TelemetryOutput.restoreTargets(outputsState.value, runningState.value)) {
                TelemetryOutput.set(game, false)
            }
        }
    }
    // UI state changes only after the IO work finishes, back on the caller's dispatcher.
    autoState.value = want
    rescanState.intValue = rescanState.intValue + 1
}
