/*
 * Outline button labelled by drawer_open_steam_qam and tracked as fps-limit-steam. A click first
 * sets host.open to null and then calls actions.onQam when one is set.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R

@Composable
internal fun DrawerPerformanceQamButton(track: (String) -> Modifier, host: MenuHost, actions: DrawerActions) {
    DrawerOutlineButton(
        stringResource(R.string.drawer_open_steam_qam),
        track("fps-limit-steam"),
    ) {
        host.open = null
        actions.onQam?.invoke()
    }
}
