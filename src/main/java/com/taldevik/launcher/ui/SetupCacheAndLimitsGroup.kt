/*
 * Builds the memory settings rows. Two of them depend on wireless debugging being paired, one is a
 * memory HUD choice, and a pairing prompt appears while unpaired. Each row reads one FrontEndState
 * field and reports changes through FrontEndActions, so no state is kept here. MemoryGroup puts
 * these rows under a titled group.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R

@Composable
internal fun ColumnScope.SetupCacheAndLimitsGroup(
    host: MenuHost,
    state: FrontEndState,
    actions: FrontEndActions,
    onPairWirelessDebugging: () -> Unit,
) {
    // While unpaired, the toggle stays enabled only if it is already on, so it can be turned off
    // but not on. For example, adbPaired false with clearCachedApps true leaves it enabled.
    ToggleRow(
        host = host,
        key = "clear-cached-apps",
        label = stringResource(R.string.setup_clear_cached),
        hint = stringResource(
            if (state.adbPaired) R.string.setup_clear_cached_hint
            else R.string.setup_clear_cached_unpaired,
        ),
        checked = state.clearCachedApps,
        enabled = state.adbPaired || state.clearCachedApps,
        onChange = remember(actions) { { checked: Boolean -> actions.onClearCachedApps(checked) } },
    )
    // The same rule applies with -1 meaning off. Unpaired with a limit of 4 stays enabled so it
    // can be reset, while unpaired with -1 is disabled. The unpaired hint reuses the clear-cached
    // string.
    ChoiceRow(
        host = host,
        key = "background-app-limit",
        title = stringResource(R.string.setup_bg_limit),
        hint = stringResource(
            if (state.adbPaired) R.string.setup_bg_limit_hint
            else R.string.setup_clear_cached_unpaired,
        ),
        options = listOf(
            -1 to stringResource(R.string.game_env_off),
            4 to stringResource(R.string.setup_bg_limit_4),
            1 to stringResource(R.string.setup_bg_limit_1),
            0 to stringResource(R.string.setup_bg_limit_0),
        ),
        selected = state.backgroundAppLimit,
        enabled = state.adbPaired || state.backgroundAppLimit != -1,
        onChange = actions.onBackgroundAppLimit,
    )
    // Unlike the two rows above, this one has no pairing gate. Its options are keyed by the
    // strings off, simple and advanced.
    ChoiceRow(
        host = host,
        key = "memory-hud",
        title = stringResource(R.string.setup_memory_hud),
        hint = stringResource(R.string.setup_memory_hud_hint),
        options = listOf(
            "off" to stringResource(R.string.game_env_off),
            "simple" to stringResource(R.string.setup_memory_hud_simple),
            "advanced" to stringResource(R.string.setup_memory_hud_advanced),
        ),
        selected = state.memoryHud,
        onChange = actions.onMemoryHud,
    )
    // Appears only while unpaired and offers the path that enables the gated rows above.
    if (!state.adbPaired) ActionRow(
        title = stringResource(R.string.setup_adb_pair),
        hint = stringResource(R.string.setup_adb_pair_hint),
        actionLabel = stringResource(R.string.setup_adb_pair_button),
        onClick = onPairWirelessDebugging,
    )
}

/** The memory group: cached apps, the background limit and the memory HUD. */
@Composable
internal fun MemoryGroup(s: FrontEndState, a: FrontEndActions, host: MenuHost, onPairWirelessDebugging: () -> Unit) {
    SettingsGroup(stringResource(R.string.setup_group_memory)) {
        SetupCacheAndLimitsGroup(host, s, a, onPairWirelessDebugging)
    }
}
