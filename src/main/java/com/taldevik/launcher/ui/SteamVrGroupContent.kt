package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R

internal class SteamVrGroupContent(
    private val track: (String) -> Modifier,
    private val a: DrawerActions,
) {
    @Composable
    fun Content() {
        val stopLabel = stringResource(R.string.cardboard_steamvr_stop)
        // Only the tracking tag depends on immersiveSteamVr; the label and the "stop" action stay
        // the same.
        val stopModifier =
            track(if (a.immersiveSteamVr) "steamvr-stop" else "steamvr")
        SecondaryButton(stopLabel, onClick = { a.onSteamVr("stop") }, modifier = stopModifier)
    }
}
