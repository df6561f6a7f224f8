/*
 * Lays out the logs and diagnostics toggles in a fixed order. Each row takes its checked value
 * from a FrontEndState field and calls a FrontEndActions callback that ignores the new Boolean, so
 * the action itself decides the next state. Rows gated on DeveloperTools.on are left out entirely
 * when it is off. The game debug logs row always appears and is only marked not enabled while logs
 * are off.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R
import com.taldevik.launcher.session.SessionPrefs

/**
 * Rows of the logs and diagnostics group; several of them only appear while developer tools are on.
 */
internal class LogsRows(
    private val host: MenuHost,
    private val state: FrontEndState,
    private val actions: FrontEndActions,
) {
    /**
     * Every row passes showDivider = true, including whichever row ends up last.
     */
    @Composable
    operator fun invoke(settingsGroup: ColumnScope) {
        // Each onChange is remembered with actions as key, so a new callback is built only when
        // the actions object changes.
        ToggleRow(
            host, "logs", stringResource(R.string.setup_logs), stringResource(R.string.setup_logs_hint),
            state.logsEnabled, showDivider = true, onChange = remember(actions) {
                { _: Boolean -> actions.onLogs() }
            })
        if (DeveloperTools.on) ToggleRow(
            host, "enhanced-diagnostics", stringResource(R.string.setup_enhanced_diagnostics),
            stringResource(R.string.setup_enhanced_diagnostics_hint),
            state.enhancedDiagnosticsArmed, showDivider = true, onChange = remember(actions) {
                { _: Boolean -> actions.onEnhancedDiagnostics() }
            })
        // The hint switches to the restart text while state.gameDebugLogsNeedsRestart is true. The
        // row's enabled flag follows state.logsEnabled, so its checked value still shows when logs
        // are off.
        ToggleRow(
            host, "game-debug-logs", stringResource(R.string.setup_game_debug_logs),
            stringResource(
                if (state.gameDebugLogsNeedsRestart) R.string.setup_game_debug_logs_restart
                else R.string.setup_game_debug_logs_hint
            ),
            checked = state.gameDebugLogsEnabled,
            enabled = state.logsEnabled,
            showDivider = true,
            onChange = remember(actions) {
                { _: Boolean -> actions.onGameDebugLogs() }
            },
        )
        if (DeveloperTools.on) ToggleRow(
            host, "vacdiag", stringResource(R.string.setup_vac_diag), stringResource(R.string.setup_vac_diag_hint),
            state.vacDiagnostics, showDivider = true, onChange = remember(actions) {
                { _: Boolean -> actions.onVacDiagnostics() }
            })
        if (DeveloperTools.on) ToggleRow(
            host, "graphics-logs", stringResource(R.string.setup_graphics_logs),
            stringResource(R.string.setup_graphics_logs_hint),
            state.graphicsLogs, showDivider = true, onChange = remember(actions) {
                { _: Boolean -> actions.onGraphicsLogs() }
            })
        // All three checks must hold. For example, on an Adreno device the row stays hidden even
        // with developer tools on.
        if (DeveloperTools.on && !state.adreno && SessionPrefs.steamGpuCompositingAllowed()) {
            // Only offered off Adreno and where Steam GPU compositing is allowed.
            ToggleRow(
                host, "steam-gpu-drawing", stringResource(R.string.setup_steam_gpu_drawing),
                stringResource(R.string.setup_steam_gpu_drawing_hint),
                state.steamGpuDrawing, showDivider = true, onChange = remember(actions) {
                    { _: Boolean -> actions.onSteamGpuDrawing() }
                },
            )
        }
    }
}
