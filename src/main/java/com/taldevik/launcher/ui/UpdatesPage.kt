/*
 * Builds the Updates tab as one scrolling column: a header, then the channel, installed-build and
 * testers sections. Each section is called with the shared front-end state and actions, and its
 * result is invoked at once. The channel section can use `ChannelPicker`, which turns a tab tap
 * into a new `Follow` sent through `actions.onFollow`. `StatusPanel` compares the manifest's
 * release for that `Follow` with the installed build and shows one of progress, a permission
 * prompt or the install row. `InstalledCard` and `CheckRow` show this build and the state of the
 * manifest read.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.taldevik.launcher.R
import com.taldevik.launcher.agent.AgentAccess
import com.taldevik.launcher.update.AppUpdates

/** The Updates tab: the followed channel and its offer, this build, and the testers' options. */
@Composable
fun UpdatesPage(s: FrontEndState, a: FrontEndActions, modifier: Modifier) {
    val context = LocalContext.current
    val host = rememberMenuHost()
    // `remember` reads the installed build once, while the page stays in the composition;
    // recomposition does not read it again.
    val installed = remember { AppUpdates.installed() }
    // Also read once. A change to this setting made while the page is shown is not seen until the
    // page is composed again.
    val agentReady = remember { AgentAccess.commandsEnabled(context) }
    Column(
        modifier.verticalScroll(rememberScrollState()).padding(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        PageHeader(stringResource(R.string.upd_title), null)
        // These helpers return composables that are invoked immediately with `()`.
        UpdatesChannelContent(s, s.updates, a.updates, installed)()
        UpdatesInstalledContent(s, s.updates, installed, a.updates, agentReady, context)()
        UpdatesTestersContent(host, s, a)()
    }
}

/** The channel tabs (stable, tests, preview); [content] shows the chosen line's status. */
@Composable
internal fun ChannelPicker(
    state: UpdatesState,
    actions: UpdatesActions,
    content: @Composable (AppUpdates.Follow) -> Unit,
) {
    // The order of the pairs is the order of the tabs.
    val channels = listOf(
        AppUpdates.Channel.STABLE to stringResource(R.string.upd_stable),
        AppUpdates.Channel.TEST to stringResource(R.string.upd_tests),
        AppUpdates.Channel.NIGHTLY to stringResource(R.string.upd_preview),
    )
    Column(Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Picking a different channel resets the PR to 0. For example, while following TEST with
        // PR 42, tapping TEST sends Follow(TEST, 42) and tapping STABLE sends Follow(STABLE, 0).
        SegmentedTabs(channels, state.follow.channel, Modifier.fillMaxWidth()) { channel ->
            // A test build keeps the PR it follows when the test channel is picked again.
            actions.onFollow(AppUpdates.Follow(channel, if (channel == state.follow.channel) state.follow.pr else 0))
        }
        // Gets the followed line from state, so it shows a newly picked channel only once
        // `onFollow` has updated `state.follow`.
        content(state.follow)
    }
}

/** What the followed line offers against this build, and the install (or switch) button. */
@Composable
internal fun StatusPanel(
    frontEndState: FrontEndState,
    state: UpdatesState,
    actions: UpdatesActions,
    installed: AppUpdates.Installed,
    follow: AppUpdates.Follow,
) {
    // Null both when no manifest has been read and when the manifest has no release for `follow`.
    val release = state.manifest?.let { AppUpdates.release(it, follow) }
    SettingsGroup {
        // The order matters: a missing manifest is checked first, then a missing release, then the
        // offer. `Offer.NONE` falls through to the up-to-date headline.
        val headline = when {
            state.manifest == null -> stringResource(if (state.checkFailed) R.string.upd_couldnt_check else R.string.upd_not_checked)
            release == null -> stringResource(R.string.upd_not_offered)
            state.offer == AppUpdates.Offer.UPDATE -> stringResource(R.string.upd_available)
            state.offer == AppUpdates.Offer.SWITCH -> stringResource(R.string.upd_switch)
            state.offer == AppUpdates.Offer.OLDER -> stringResource(R.string.upd_older_than_installed)
            else -> stringResource(R.string.upd_current_headline)
        }
        // The subtitle is the version plus the release title, or the first 7 characters of the
        // commit when the title is blank, for example "1.4.0 · abc1234".
        SettingsRow(headline, release?.let { "${it.versionName} · ${it.title.ifBlank { it.commit.take(7) }}" })
        // With no release, or with nothing offered, only the headline row shows.
        if (release != null && state.offer != AppUpdates.Offer.NONE) {
            // A non-null block is text that serves as the install row's hint and disables its
            // button.
            val block = AppUpdates.installBlock(release, installed)
            // A running install (`installPercent` 0..100) wins over the permission prompt, which
            // wins over the install row. The row's hint prefers `installError`, then `block`, then
            // the session message.
            when {
                state.installPercent >= 0 -> {
                    SettingsRow(stringResource(R.string.upd_stage_downloading), "${state.installPercent}%")
                    LinearProgressIndicator(
                        progress = { state.installPercent / 100f },
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
                    )
                }
                state.needsPermission -> {
                    SettingsRow(stringResource(R.string.upd_perm_title), stringResource(R.string.upd_perm_text))
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                    ) {
                        SecondaryButton(stringResource(R.string.upd_not_now), compact = true, onClick = actions.onDismissPermission)
                        PrimaryButton(stringResource(R.string.upd_open_settings), compact = true, onClick = actions.onAllowInstalls)
                    }
                }
                else -> ActionRow(
                    title = stringResource(
                        when (state.offer) {
                            // The button title follows the offer: switch, roll back, or update for
                            // `UPDATE` and any other value.
                            AppUpdates.Offer.SWITCH -> R.string.upd_switch_to_button
                            AppUpdates.Offer.OLDER -> R.string.upd_rollback_this
                            else -> R.string.upd_update_button
                        },
                    ),
                    // An install can't replace the app under a running session.
                    hint = state.installError ?: block
                        ?: if (frontEndState.sessionRunning) stringResource(R.string.upd_stop_session) else stringResource(R.string.upd_data_stays),
                    actionLabel = stringResource(R.string.upd_install_button),
                    enabled = block == null && !frontEndState.sessionRunning,
                    onClick = {
                        actions.onSeen(release)
                        actions.onInstall(release)
                    },
                )
            }
        }
    }
}

/** This build: version, code, pull request and commit. */
@Composable
internal fun InstalledCard(frontEndState: FrontEndState, state: UpdatesState, installed: AppUpdates.Installed) {
    SettingsGroup {
        SettingsRow(
            stringResource(R.string.upd_taldevik_version) + " " + installed.versionName,
            buildString {
                append(stringResource(R.string.upd_version_code)).append(' ').append(installed.versionCode)
                // The PR appears only when it is above 0, and the commit only when non-empty, cut
                // to 7 characters.
                if (installed.pr > 0) append(" · ").append(stringResource(R.string.upd_pr)).append(" #").append(installed.pr)
                if (installed.commit.isNotEmpty()) append(" · ").append(installed.commit.take(7))
            },
        )
    }
}

/** Reads the manifest again; shows whether the last read worked. */
@Composable
internal fun CheckRow(state: UpdatesState, actions: UpdatesActions) {
    ActionRow(
        title = stringResource(R.string.upd_check_now),
        hint = stringResource(
            when {
                // A running read wins, so the hint shows work in progress even right after a
                // failure.
                state.checking -> R.string.common_working
                state.checkFailed -> R.string.upd_couldnt_check
                // `checkFailed` is tested before this, so a failed read with a cached manifest
                // still shows the failure text.
                state.manifest != null -> R.string.upd_checked
                else -> R.string.upd_not_checked
            },
        ),
        actionLabel = stringResource(R.string.upd_check_now),
        enabled = !state.checking,
        onClick = actions.onCheck,
    )
}
