/*
 * Renders the telemetry-output settings: an auto switch, one switch per game output, text lines
 * for menu games, a note and a failure message. A per-game toggle writes the setting on the IO
 * dispatcher, records or clears the failed game's name in outputFailed, then bumps rescan. All
 * state lives in holders passed in by the caller, so changes here recompose it.
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R
import com.taldevik.launcher.session.TelemetryOutput
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun BottomTelemetryContent(
    scope: CoroutineScope,
    context: Context,
    colors: ColorScheme,
    outputs: MutableState<List<TelemetryOutput.Game>>,
    auto: MutableState<Boolean>,
    running: MutableState<String?>,
    rescan: MutableIntState,
    outputFailed: MutableState<String?>,
    menuGames: MutableState<List<TelemetryOutput.MenuGame>>,
) {
    // The auto switch and the note below are only shown while there is at least one output.
    if (outputs.value.isNotEmpty()) {
        // The switch shows auto.value; toggling only launches toggleTelemetry without waiting
        // for it.
        SwitchRow(
            title = stringResource(R.string.bottom_telemetry_send_auto),
            subtitle = stringResource(R.string.bottom_telemetry_send_auto_hint),
            checked = auto.value,
            enabled = true,
        ) { on -> scope.launch { toggleTelemetry(context, on, running, outputs, auto, rescan) } }
    }
    for (game in outputs.value) {
        // A game for which TelemetryOutput.isRunning holds against running.value gets a disabled
        // switch and a subtitle naming it.
        val forcedOff = TelemetryOutput.isRunning(game.prefixId, running.value)
        SwitchRow(
            game.name,
            if (forcedOff) stringResource(R.string.bottom_telemetry_send_close, game.name) else null,
            game.on,
            enabled = !forcedOff,
        ) { on ->
            scope.launch {
                val ok = withContext(Dispatchers.IO) { setGameTelemetry(game, context, on) }
                // A success clears any earlier failure message, even one left by a different game.
                outputFailed.value = if (ok) null else game.name
                // rescan is bumped whether the write succeeded or not, and game.on is not changed
                // here.
                rescan.intValue++
            }
        }
    }
    // Menu games get text only, no switch, and are listed even when outputs is empty.
    for (menu in menuGames.value) {
        Text(
            stringResource(R.string.bottom_telemetry_send_menu, menu.name, menu.setting, menu.port),
            color = colors.onSurfaceVariant, fontSize = 13.sp,
        )
    }
    if (outputs.value.isNotEmpty()) {
        Text(
            stringResource(R.string.bottom_telemetry_send_note),
            color = colors.onSurfaceVariant, fontSize = 12.sp,
        )
    }
    // The message stays until a later per-game toggle succeeds.
    outputFailed.value?.let { name ->
        Text(
            stringResource(R.string.bottom_telemetry_send_failed, name),
            color = colors.error, fontSize = 12.sp,
        )
    }
}
