/*
 * Renders the glasses section of the setup screen as one column: a scope note, a group with a
 * single toggle that writes the shortcut preference through SessionPrefs, and then either a
 * connect note or segmented tabs above GlassesGroups for the active tab. The chosen tab survives
 * recreation through rememberSaveable, but each composition checks it against the tabs that
 * glassesTabs(state) offers. One menu host is shared by the toggle and the groups, and it is
 * cleared whenever the active tab changes or the glasses' presence, control ability or model
 * changes.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.saveable.rememberSaveable

import com.taldevik.launcher.R
import com.taldevik.launcher.glasses.GlassesMenuMirror
import com.taldevik.launcher.session.SessionPrefs

/**
 * The glasses panel of the Setup hub: a shortcut toggle, then either a
 * connect hint or the tabbed glasses settings groups.
 */
@Composable
fun GlassesSetupPanel() {
    val (state, settings) = rememberGlasses()
    val menuHost = rememberMenuHost()
    val tabs = glassesTabs(state)
    val ctx = LocalContext.current
    val showShortcut = rememberShowGlassesShortcut()
    // The tab is held as a plain string id from GlassesTab, so rememberSaveable can store it
    // without a custom saver.
    var tab by rememberSaveable { mutableStateOf(GlassesTab.DISPLAY) }
    // Fall back to the display tab when the saved one isn't offered.
    val activeTab = if (tabs.any { it.first == tab }) tab else GlassesTab.DISPLAY
    // Close any open menu when the tab or the glasses' state changes.
    LaunchedEffect(activeTab, state.present, state.canControl, state.model) { menuHost.open = null }
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Note(stringResource(R.string.setup_glasses_scope))
        SettingsGroup(stringResource(R.string.glasses_shortcut_group), id = "glasses-shortcut") {
            ToggleRow(
                menuHost,
                "glasses-shortcut",
                stringResource(R.string.glasses_show_shortcut),
                stringResource(R.string.glasses_show_shortcut_hint),
                showShortcut,
                onChange = remember(ctx) {
                    { v -> SessionPrefs.setShowGlassesShortcut(ctx, v) }
                },
            )
        }
        // The connect note appears only when all three flags are false; with any one of them true,
        // for example hasDisplay true while present is false, the tabs are shown instead.
        if (!state.present && !state.hasDisplay && !state.canControl) {
            Note(stringResource(R.string.setup_glasses_connect))
        } else {
            // A click stores the raw tab id, and the lambda builds a per-tab test tag such as
            // "setup-glasses-tab-vr".
            SegmentedTabs(tabs, activeTab, Modifier.fillMaxWidth(), { Modifier.testTag("setup-glasses-tab-$it") }) { tab = it }
            GlassesGroups(
                host = menuHost,
                g = state,
                s = settings,
                onRecenter = GlassesMenuMirror::recenter,
                inSession = false,
                tab = activeTab,
            )
        }
    }
}
