/*
 * Supplies two composable lambdas for the Steam home screen: a status slot showing either the
 * runtime chip or the integration suggestion, and the Play SteamVR button. Both read FrontEndState
 * and send user input to FrontEndActions. The play button also closes the drop sheet before
 * starting.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R
import com.taldevik.launcher.core.PhantomProcessLimit
import com.taldevik.launcher.glasses.GlassesState

/**
 * Shows the runtime chip while busy or when the available runtime differs from the installed one;
 * otherwise suggests the Steam integration when it applies.
 */
@Composable
internal fun steamRuntimeContent(state: FrontEndState, signedIn: Boolean, actions: FrontEndActions): @Composable () -> Unit {
    return {
        // The chip takes priority: it shows while busy or when the available runtime differs from
        // the installed one, for example when available is set and installed is null.
        if (state.busy || (state.available != null && state.available != state.installed)) {
            RuntimeChip(state)
        } else if (state.integration.suggested && signedIn && !PhantomProcessLimit.blocksSteam(state.phantomProcessStatus)) {
            IntegrationSuggestion(state.integration, remember(actions) { { actions.onSteamIntegration(null) } }, actions.onDismissIntegration)
        }
    }
}

@Composable
internal fun steamPlayContent(state: FrontEndState, glasses: GlassesState, drop: DropSheetState, actions: FrontEndActions): @Composable (Boolean) -> Unit {
    // canPlay arrives per call rather than from state, which is why it is a key of the remembered
    // click handler.
    return { canPlay: Boolean ->
        PrimaryButton(
            stringResource(R.string.games_play_steamvr),
            onClick = remember(drop, canPlay, actions) {
                {
                    // With canPlay false the click does nothing, even though the button stays
                    // enabled; enabling depends only on busy and glasses.usable.
                    if (canPlay) {
                        drop.open = false
                        actions.onPlaySteamVr()
                    }
                }
            }, enabled = !state.busy && glasses.usable, icon = Icons.Filled.PlayArrow, modifier = Modifier.fillMaxWidth().testTag("play-steamvr"),
            fillWidth = true
        )
    }
}
