package com.taldevik.launcher.ui

import androidx.compose.runtime.MutableState

/**
 * Fetches the community-store listing unless the zip tab is shown,
 * the listing is already loaded, or the last fetch failed.
 */
internal fun refreshStoreIfNeeded(
    settings: ModeSettings,
    actions: ModeSettingsActions,
    tab: MutableState<DeckyTab>,
) {
    if (tab.value == DeckyTab.ZIP) return
    // A failed fetch is not retried here, so a failing listing is not refetched on every call
    // until the failure flag clears.
    if (settings.deckyStore == null && !settings.deckyStoreFailed) {
        actions.onDeckyStoreRefresh()
    }
}
