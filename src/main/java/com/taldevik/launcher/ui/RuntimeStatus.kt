package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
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
                state = state.integration,
                onOpen = remember(actions) { { actions.onSteamIntegration(null) } },
                onLater = actions.onDismissIntegration,
            )
    }
}

/** The runtime's state beside Play: the running action with its progress, or an update waiting. */
@Composable
internal fun RuntimeChip(state: FrontEndState) {
    val p = LocalPalette.current
    val text = when {
        state.busy && state.percent >= 0 -> stringResource(R.string.setup_runtime_progress, state.stage, state.percent)
        state.busy -> state.stage
        else -> stringResource(R.string.setup_runtime_update, state.installed ?: stringResource(R.string.setup_installed))
    }
    androidx.compose.foundation.layout.Row(
        Modifier
            .testTag("runtime-chip")
            .clip(androidx.compose.foundation.shape.CircleShape)
            .background(p.signal.copy(alpha = 0.14f))
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
        horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp),
    ) {
        if (state.busy) {
            androidx.compose.material3.CircularProgressIndicator(
                modifier = Modifier.size(12.dp), strokeWidth = 1.5.dp, color = p.signal,
            )
        }
        androidx.compose.material3.Text(
            text, color = androidx.compose.material3.MaterialTheme.colorScheme.onBackground, fontSize = 12.sp,
            maxLines = 1, overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
        )
    }
}
