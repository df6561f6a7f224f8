package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource

import com.taldevik.launcher.R
import com.taldevik.launcher.core.SteamIntegration

/**
 * The status area beside Play: the runtime chip, the "needs you" button, or the Steam
 * integration suggestion. Nothing is shown while [settling].
 */
@Composable
fun RuntimeStatus(
    settling: Boolean,
    state: FrontEndState,
    signedIn: Boolean,
    limitBlocks: Boolean,
    actions: FrontEndActions,
) {
    // Branches are tried in order, so the chip beats the needs-you button, which beats the
    // suggestion; with none matching, or while settling, nothing is shown.
    when {
        // A running action or a runtime update that differs from the installed one.
        !settling && (state.busy || (state.available != null && state.available != state.installed)) ->
            RuntimeChip(state)
        // Setup needs attention: the button opens the overview section.
        !settling && setupNeedsAttention(state) ->
            SecondaryButton(
                stringResource(R.string.play_needs_you),
                rise = true,
                onClick =
                    remember {
                        {
                            // The lambda captures nothing, so remember needs no keys; it only
                            // selects the section to open.
                            SetupTabs.openSection = SettingsSection.OVERVIEW
                        }
                    },
                modifier = Modifier.testTag("play-needs-you"),
            )
        // A suggested Steam integration, only when signed in and not blocked by the limit.
        !settling && state.integration.suggested && signedIn && !limitBlocks ->
            IntegrationSuggestion(
                integration = state.integration,
                onIntegrate = remember(actions) { { actions.onSteamIntegration(null) } },
                onDismiss = actions.onDismissIntegration,
            )
    }
}
