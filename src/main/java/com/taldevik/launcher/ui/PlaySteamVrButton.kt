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
import com.taldevik.launcher.glasses.GlassesState

/**
 * The "Play SteamVR" button. When [ready], a press closes the drop sheet and then calls
 * [FrontEndActions.onPlaySteamVr]; otherwise the press does nothing.
 */
@Composable
fun PlaySteamVrButton(
    ready: Boolean,
    state: FrontEndState,
    glasses: GlassesState,
    drop: DropSheetState,
    actions: FrontEndActions,
) {
    // The button stays enabled whatever [ready] is, so a press can be a no-op while it looks
    // active.
    PrimaryButton(
        text = stringResource(R.string.games_play_steamvr),
        // Disabled while an action runs or the glasses aren't usable.
        enabled = !state.busy && glasses.usable,
        showArrow = true,
        icon = Icons.Filled.PlayArrow,
        compact = true,
        modifier = Modifier.fillMaxWidth().testTag("play-steamvr"),
        onClick =
            remember(ready, drop, actions) {
                {
                    // [ready] is a remember key, so the lambda is rebuilt when it changes and
                    // never acts on a stale value.
                    if (ready) {
                        // Close the drop sheet, then play.
                        drop.open = false
                        // Runs only after the sheet has been asked to close.
                        actions.onPlaySteamVr()
                    }
                }
            },
    )
}
