/*
 * Renders the GOG maintenance controls for one installed game and drives each action from a
 * choice, through a priced proposal, to a queued operation. A status slot shows one of three
 * things, checked in order: the active download session with pause or resume, a resume button for
 * an unfinished install, or an update button when the last check found one. A menu, a patch list
 * dialog and a confirmation dialog share state made with remember: menuOpen, availablePatches,
 * pending, busy and error. Each action sets busy before it launches its coroutine, and the helper
 * clears busy once it is done. Proposals come from prepareProposal, run on the IO dispatcher by
 * startMaintenanceAction or resumeGame, and a confirmed one goes to applyProposal.
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Build
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R
import com.taldevik.launcher.stores.InstalledStoreGame
import com.taldevik.launcher.stores.StoresState
import com.taldevik.launcher.stores.download.DownloadQueue
import com.taldevik.launcher.stores.download.DownloadState
import com.taldevik.launcher.stores.formatBytes
import com.taldevik.launcher.stores.gog.GogFiles
import com.taldevik.launcher.stores.download.DownloadEntry
import com.taldevik.launcher.stores.gog.GogMaintenance
import com.taldevik.launcher.stores.gog.GogOfflineDownload
import com.taldevik.launcher.stores.gog.GogOperation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Both forms of the menu trigger, the icon and the button, carry this tag, so a test finds the
 * menu whichever form LocalPillButtons picks.
 */
private const val GOG_MAINTENANCE_MENU_TEST_TAG = "gog-maintenance"

private const val GOG_REPAIR_ACTION_TEST_TAG = "gog-repair"

private const val GOG_APPLY_ACTION_TEST_TAG = "gog-apply"

/** GOG's actions are one coherent maintenance workflow. */
@Composable
fun GogMaintenanceActions(
    game: InstalledStoreGame,
) {
    val context = LocalContext.current
    val scheme = MaterialTheme.colorScheme
    val scope = rememberCoroutineScope()
    val menuOpen = remember { mutableStateOf(false) }
    // A null value keeps the patch dialog hidden. An empty list still opens the dialog, which then
    // shows the no-patches text.
    val availablePatches = remember { mutableStateOf<List<GogOfflineDownload>?>(null) }
    // A non-null proposal opens the confirmation dialog. Its rememberShown callback sets it back
    // to null.
    val pending = remember { mutableStateOf<GogMaintenance.Proposal?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // When true, this disables the menu trigger, the update button and the apply button, and
    // switches the trigger label to the checking text.
    val busy = remember { mutableStateOf(false) }
    // Set only by the effect below, from whether the game's journal file exists. It decides
    // whether the menu offers the recover item.
    var recoverablePatch by remember { mutableStateOf(false) }

    // The same key is used to look up the session and to pause or resume it through DownloadQueue,
    // so the three calls must build it the same way.
    val key = "gog:${game.sidecar.id}"
    val session = StoresState.download(key)
    // True only when a session exists and isActive is true, so a missing session counts as idle.
    val sessionBusy = session?.isActive == true
    val check = GogMaintenance.checks[game.sidecar.id]
    // Keyed on the folder path, so the update check runs once when this enters the composition and
    // again only when the game moves to another folder.
    LaunchedEffect(game.folder.path) { GogMaintenance.check(context, game) }
    // This reruns when the menu opens or closes, or when the session's activity changes. It resets
    // the flag first so that a stale true from an earlier opening never offers recover, and it
    // checks the file on the IO dispatcher. A failed check puts its message on the error line.
    LaunchedEffect(menuOpen.value, sessionBusy) {
        if (!menuOpen.value) return@LaunchedEffect
        recoverablePatch = false
        withContext(Dispatchers.IO) { runCatching { checkRecoverablePatch(game) } }
            .onSuccess { recoverablePatch = it }
            .onFailure { error.value = it.message }
    }
    if (sessionBusy) {
        // sessionBusy is true only when session is non-null, so the assertion holds in this
        // branch.
        val active = session!!
        // A negative stageFraction is passed as null, so only fractions of zero or more reach the
        // chip.
        ActionChip(
            downloadLabel(active),
            false,
            active.stageFraction?.takeIf { it >= 0f },
            active.stage,
        )
        // An interruptible session gets one button that toggles between pause and resume according
        // to its current state. Any other session only gets an explanatory line.
        if (active.interruptible) {
            SecondaryButton(
                stringResource(
                    if (active.state == DownloadState.PAUSED) R.string.stores_dl_resume
                    else R.string.stores_dl_pause,
                ),
                onClick = {
                    if (active.state == DownloadState.PAUSED) DownloadQueue.resume(context, key)
                    else DownloadQueue.pause(key)
                },
            )
        } else {
            Text(
                stringResource(R.string.gog_patch_in_session),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    } else if (!game.sidecar.isInstalled || GogFiles.journal(game.folder).exists()) {
        SecondaryButton(
            stringResource(R.string.gog_resume),
            modifier = Modifier.testTag("gog-resume"),
            onClick = {
                busy.value = true
                scope.launch { resumeGame(context, game, pending, error, busy) }
            },
        )
    } else if (check?.state == GogMaintenance.State.AVAILABLE) {
        // Falls back to the game title when the check reports a blank version.
        val target = check.version.ifBlank { game.sidecar.title }
        SecondaryButton(
            stringResource(R.string.gog_update, target),
            modifier = Modifier.testTag("gog-update"),
            enabled = !busy.value,
            onClick = {
                startMaintenanceAction(
                    scope,
                    menuOpen,
                    availablePatches,
                    busy,
                    error,
                    context,
                    game,
                    pending,
                    GogOperation.UPDATE,
                )
            },
        )
    }
    // The Box holds the trigger and the AnchoredMenu together, so the menu opens beside whichever
    // trigger is drawn.
    Box {
        if (LocalPillButtons.current) {
            Box(modifier = Modifier.testTag(GOG_MAINTENANCE_MENU_TEST_TAG)) {
                IconAction(
                    icon = Icons.Outlined.Build,
                    label = stringResource(
                        if (busy.value) R.string.common_checking else R.string.gog_maintenance,
                    ),
                    tag = "game:gog-maintenance",
                    enabled = !busy.value && !sessionBusy,
                    onClick = { menuOpen.value = !menuOpen.value },
                )
            }
        } else {
            SecondaryButton(
                label = stringResource(
                    if (busy.value) R.string.common_checking else R.string.gog_maintenance,
                ),
                modifier = Modifier.testTag(GOG_MAINTENANCE_MENU_TEST_TAG),
                enabled = !busy.value && !sessionBusy,
                onClick = { menuOpen.value = !menuOpen.value },
            )
        }
        // The focus requester goes to the check item, not to the first item listed.
        AnchoredMenu(
            expanded = menuOpen.value,
            onDismiss = { menuOpen.value = false },
            title = stringResource(R.string.gog_maintenance),
            alignEnd = true,
        ) { first ->
            MenuItem(stringResource(R.string.common_update), false, onClick = {
                startMaintenanceAction(
                    scope,
                    menuOpen,
                    availablePatches,
                    busy,
                    error,
                    context,
                    game,
                    pending,
                    GogOperation.UPDATE,
                )
            })
            // Closes the menu and forces a fresh check. Busy is not touched, so the result arrives
            // through GogMaintenance.checks on a later recomposition.
            MenuItem(stringResource(R.string.gog_check), false, focusRequester = first, onClick = {
                menuOpen.value = false
                GogMaintenance.check(context, game, force = true)
            })
            MenuItem(
                stringResource(R.string.gog_repair),
                false,
                modifier = Modifier.testTag(GOG_REPAIR_ACTION_TEST_TAG),
                onClick = {
                    startMaintenanceAction(
                        scope,
                        menuOpen,
                        availablePatches,
                        busy,
                        error,
                        context,
                        game,
                        pending,
                        GogOperation.REPAIR,
                    )
                },
            )
            // Closes the menu and marks busy. loadPatches receives availablePatches, the error
            // state and busy, and availablePatches is the state that opens the patch dialog.
            MenuItem(
                stringResource(R.string.gog_patches),
                false,
                modifier = Modifier.testTag("gog-patches"),
                onClick = {
                    menuOpen.value = false
                    busy.value = true
                    scope.launch { loadPatches(context, game, availablePatches, error, busy) }
                },
            )
            MenuItem(stringResource(R.string.gog_refresh), false, onClick = {
                startMaintenanceAction(
                    scope,
                    menuOpen,
                    availablePatches,
                    busy,
                    error,
                    context,
                    game,
                    pending,
                    GogOperation.REFRESH,
                )
            })
            if (recoverablePatch) {
                MenuItem(
                    stringResource(R.string.gog_recover),
                    false,
                    modifier = Modifier.testTag("gog-recover"),
                    onClick = {
                        menuOpen.value = false
                        busy.value = true
                        scope.launch { recoverPatchAndReport(context, game, error, busy) }
                    },
                )
            }
        }
    }
    // check is non-null here because its state equalled a non-null enum constant. A reason is
    // shown only for FAILED or UNKNOWN, and only when it is not blank.
    if ((check?.state == GogMaintenance.State.FAILED || check?.state == GogMaintenance.State.UNKNOWN) &&
        !check.reason.isNullOrBlank()
    ) {
        Text(check.reason.orEmpty(), color = scheme.onSurfaceVariant, fontSize = 12.sp)
    }
    // The dialog exists while availablePatches is non-null. close only sets targetState to false,
    // and the lambda handed to rememberShown is what nulls availablePatches.
    availablePatches.value?.let { choices ->
        val shown = rememberShown { availablePatches.value = null }
        val close = { shown.targetState = false }
        AppDialog(shown, close, "gogPatches", false, width = 460.dp) {
            DialogTitleRow(stringResource(R.string.gog_patches), close)
            Text(
                game.sidecar.title,
                color = scheme.onSurfaceVariant,
                fontSize = 12.sp,
                lineHeight = 16.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                stringResource(R.string.gog_patch_requirements),
                color = scheme.onSurfaceVariant,
                fontSize = 12.sp,
                lineHeight = 18.sp,
            )
            if (choices.isEmpty()) {
                Text(
                    stringResource(R.string.gog_no_patches),
                    color = scheme.onSurfaceVariant,
                    fontSize = 13.sp,
                )
            }
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Choosing a patch closes this dialog and starts a PATCH proposal for that entry.
                // startMaintenanceAction also nulls availablePatches.
                choices.forEach { patch ->
                    ListRow(
                        onClick = {
                            close()
                            startMaintenanceAction(
                                scope,
                                menuOpen,
                                availablePatches,
                                busy,
                                error,
                                context,
                                game,
                                pending,
                                GogOperation.PATCH,
                                patch,
                            )
                        },
                    ) {
                        Text(patch.name.orEmpty(), color = scheme.onBackground)
                    }
                }
            }
            // A refresh started from here goes through startMaintenanceAction, which nulls
            // availablePatches, so the patch dialog goes away as the REFRESH proposal is prepared.
            SecondaryButton(
                stringResource(R.string.gog_refresh),
                onClick = {
                    startMaintenanceAction(
                        scope,
                        menuOpen,
                        availablePatches,
                        busy,
                        error,
                        context,
                        game,
                        pending,
                        GogOperation.REFRESH,
                    )
                },
            )
        }
    }
    pending.value?.let { proposal ->
        val shown = rememberShown { pending.value = null }
        val close = { shown.targetState = false }
        // As an expression, this when must cover every GogOperation value, so adding a new
        // operation will not compile until it is given a title and button string here.
        val action = when (proposal.operation) {
            GogOperation.UPDATE -> R.string.common_update
            GogOperation.REPAIR -> R.string.gog_repair_action
            GogOperation.PATCH -> R.string.gog_open_patch
            GogOperation.REFRESH -> R.string.gog_refresh_action
        }
        AppDialog(shown, close, "gogMaintenance", false, width = 460.dp) {
            DialogTitleRow(stringResource(action), close)
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Blank parts are dropped before joining. For example, title "Game" with version
                // "1.2" reads "Game · 1.2", and with a blank version it reads just "Game".
                Text(
                    listOf(
                        game.sidecar.title,
                        proposal.before.version,
                    )
                        .filterNot { it.isBlank() }
                        .joinToString(" · "),
                    color = scheme.onSurfaceVariant,
                    fontSize = 12.sp,
                    lineHeight = 16.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // A repair has no distinct target, so the heading is skipped. For other operations
                // it shows the patch name, or else the target version, or else the target build
                // when the version is blank.
                if (proposal.operation != GogOperation.REPAIR) {
                    Text(
                        proposal.patch?.name
                            ?: proposal.target.version.ifBlank { proposal.target.build },
                        color = scheme.onBackground,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 20.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(Shape12)
                    .background(scheme.surface.copy(alpha = 0.65f))
                    .padding(12.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                GogMetric(
                    stringResource(R.string.gog_download_label),
                    formatBytes(proposal.downloadBytes),
                    modifier = Modifier.weight(1f),
                )
                // PATCH and REFRESH proposals get the estimate label for disk space, while UPDATE
                // and REPAIR get the plain label.
                GogMetric(
                    stringResource(
                        if (proposal.operation == GogOperation.PATCH ||
                            proposal.operation == GogOperation.REFRESH
                        ) {
                            R.string.gog_space_estimate_label
                        } else {
                            R.string.gog_space_label
                        },
                    ),
                    formatBytes(proposal.diskBytes),
                    modifier = Modifier.weight(1f),
                )
            }
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(
                    stringResource(R.string.gog_managed_files),
                    color = scheme.onSurfaceVariant,
                    fontSize = 12.sp,
                    lineHeight = 18.sp,
                )
                if (proposal.fullFiles) {
                    Text(
                        stringResource(R.string.gog_full_files),
                        color = scheme.onSurfaceVariant,
                        fontSize = 12.sp,
                        lineHeight = 18.sp,
                    )
                }
                if (proposal.operation == GogOperation.PATCH) {
                    Text(
                        stringResource(R.string.gog_patch_installer_note),
                        color = scheme.onSurfaceVariant,
                        fontSize = 12.sp,
                        lineHeight = 18.sp,
                    )
                }
            }
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The dialog closes before the coroutine starts. busy stays true until
                // applyProposal returns, so a second tap on this button cannot queue the same
                // proposal twice.
                PrimaryButton(
                    text = stringResource(action),
                    modifier = Modifier.testTag(GOG_APPLY_ACTION_TEST_TAG),
                    enabled = !busy.value,
                    onClick = {
                        busy.value = true
                        close()
                        scope.launch { applyProposal(context, game, proposal, error, busy) }
                    },
                )
                SecondaryButton(stringResource(R.string.common_cancel), onClick = close)
            }
        }
    }
    // startMaintenanceAction clears the message at the start of each action. resumeGame and
    // applyProposal only write it on failure.
    error.value?.let { message ->
        Text(message, color = scheme.error, fontSize = 12.sp)
    }
}

/**
 * Stacks a small label over a bold value. The caller passes weight(1f) for each metric, so the two
 * metrics split the row evenly.
 */
@Composable
private fun GogMetric(label: String, value: String, modifier: Modifier) {
    val scheme = MaterialTheme.colorScheme
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(label, color = scheme.onSurfaceVariant, fontSize = 11.sp, lineHeight = 15.sp)
        Text(
            value,
            color = scheme.onBackground,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 20.sp,
        )
    }
}

/**
 * Each maintenance action starts here. It closes the menu and the patch dialog, marks busy, clears
 * the old error, then builds the proposal for the operation, and for the patch when there is one,
 * on the IO dispatcher.
 */
private fun startMaintenanceAction(
    scope: CoroutineScope,
    menuOpen: MutableState<Boolean>,
    availablePatches: MutableState<List<GogOfflineDownload>?>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    context: Context,
    game: InstalledStoreGame,
    pending: MutableState<GogMaintenance.Proposal?>,
    operation: GogOperation,
    patch: GogOfflineDownload? = null,
) {
    menuOpen.value = false
    availablePatches.value = null
    busy.value = true
    error.value = null
    scope.launch {
        runCatching {
            // Success stores the proposal in pending, which opens the confirmation dialog. Failure
            // stores the exception message, and an exception with a null message leaves the error
            // line empty.
            withContext(Dispatchers.IO) { prepareProposal(context, game, operation, patch) }
        }.onSuccess {
            pending.value = it
        }.onFailure {
            error.value = it.message
        }
        // This runs after either outcome, so busy is cleared whether or not a proposal was made.
        busy.value = false
    }
}

/** The session's stage line with its progress, as the maintenance chip shows it. */
private fun downloadLabel(download: DownloadEntry): String = "${download.percent}%"

/** Whether an operation a restart cut short left its journal in the game's folder. */
private fun checkRecoverablePatch(game: InstalledStoreGame): Boolean = GogFiles.journal(game.folder).exists()

/**
 * Resumes an install or operation that did not finish: a repair runs over the folder, once the
 * user confirms its proposal.
 */
private suspend fun resumeGame(
    context: Context,
    game: InstalledStoreGame,
    pending: MutableState<GogMaintenance.Proposal?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    // Resuming is always prepared as a REPAIR with no patch. The repair runs only after the user
    // confirms its proposal in the confirmation dialog.
    runCatching { withContext(Dispatchers.IO) { prepareProposal(context, game, GogOperation.REPAIR, null) } }
        .onSuccess { pending.value = it }
        .onFailure { error.value = it.message }
    busy.value = false
}

/** Queues a confirmed proposal; a failure is shown as the error line. */
private suspend fun applyProposal(
    context: Context,
    game: InstalledStoreGame,
    proposal: GogMaintenance.Proposal,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    // On success pending is already null from the dialog closing and error stays as it was. Only a
    // failure writes the error line, and busy is cleared in either case.
    runCatching { withContext(Dispatchers.IO) { GogMaintenance.apply(context, game, proposal) } }
        .onFailure { error.value = it.message }
    busy.value = false
}
