/*
 * Renders a card of lab builds taken from LabOverlay: the current build, a pending one and the
 * saved ones, each drawn as a row with a status line, an optional age and action buttons.
 * LabBuilds reads the three sources and queues one row lambda per entry, then draws the rows with
 * dividers between them. Saved builds sit behind a KeptToggle whenever a current or pending build
 * is shown. Restart buttons call restart, which sets the shared busy flag to disable every control
 * and runs the optional recompile on a background thread. It then posts the outcome to the main
 * looper, which either restarts LabOverlay or shows an error under the card.
 */
package com.taldevik.launcher.ui

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.format.DateUtils
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Code
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R
import com.taldevik.launcher.core.WirelessAdbFix
import com.taldevik.launcher.lab.LabOverlay

/**
 * collapsed disables every button without hiding anything. A non-null section replaces the default
 * uppercase header and removes the 18dp top padding. onRebuild, when given, adds a Rebuild button
 * to each saved row and receives that build's info.
 */
@Composable
fun LabBuilds(
    collapsed: Boolean = false,
    section: (@Composable () -> Unit)? = null,
    onRebuild: ((LabOverlay.Info) -> Unit)? = null,
) {
    val context = LocalContext.current
    // epoch is the key for the three reads below, so LabOverlay is queried again only when epoch
    // takes a new value; until then recompositions reuse the cached results.
    var epoch by remember { mutableIntStateOf(0) }
    // One busy flag serves every Restart button, so while one restart is running all controls in
    // the card are disabled.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val current = remember(epoch) { LabOverlay.current(context) }
    val pending = remember(epoch) { LabOverlay.pending(context) }
    val saved = remember(epoch) { LabOverlay.saved(context) }
    // With no current, pending or saved build, nothing is emitted, not even the header.
    if (current == null && pending == null && saved.isEmpty()) return
    // active is read on every recomposition, unlike the three remembered reads above.
    val active = LabOverlay.active
    // Paused only when a current build exists, none is active and the skipped reason is exactly
    // "app image present"; any other reason shows the not-loaded status instead.
    val paused = active == null && current != null && LabOverlay.skipped == "app image present"
    // Resolved here because restart runs outside composition and cannot call stringResource; it is
    // later used as a format string around the failure message.
    val couldNotStart = stringResource(R.string.lab_restart_failed)
    val controlsEnabled = !busy && !collapsed
    // rememberSaveable keeps the kept-list expansion across configuration changes.
    var showKept by rememberSaveable { mutableStateOf(false) }
    val cardColors = MaterialTheme.colorScheme
    val p = LocalPalette.current

    Column(
        Modifier
            .fillMaxWidth()
            .padding(top = if (section != null) 0.dp else 18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        if (section != null) {
            section()
        } else {
            Text(
                stringResource(R.string.lab_builds).uppercase(),
                color = cardColors.onSurfaceVariant,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 1.5.sp,
                modifier = Modifier.padding(start = 2.dp, top = 2.dp, bottom = 10.dp),
            )
        }
        Column(
            Modifier
                .fillMaxWidth()
                .clip(Shape14)
                .background(cardColors.surface)
                .border(1.dp, p.line, Shape14),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Rows are gathered as lambdas first so the divider loop knows the total count; their
            // order is current, pending, toggle, then saved builds.
            val rows = mutableListOf<@Composable () -> Unit>()
            current?.let { info ->
                rows.add {
                    // The current row turns amber whenever its build isn't active, which includes
                    // the paused case.
                    val warn = active == null
                    val status = when {
                        active != null -> stringResource(R.string.lab_in_use)
                        paused -> stringResource(R.string.lab_paused_row)
                        else -> stringResource(R.string.lab_not_loaded, LabOverlay.skipped ?: "")
                    }
                    // active = true is passed even when the build isn't loaded, so the current
                    // row's icon is always highlighted.
                    BuildRow(info, active = true, status = status, warn = warn) {
                        if (paused) {
                            PrimaryButton(stringResource(R.string.lab_restart), enabled = controlsEnabled, compact = true) {
                                restart(
                                    setBusy = { busy = it },
                                    setError = { error = it },
                                    context = context,
                                    failureMessage = couldNotStart,
                                )
                            }
                        }
                        SecondaryButton(stringResource(R.string.lab_turn_off), controlsEnabled, true) {
                            LabOverlay.turnOff(context)
                        }
                    }
                }
            }
            // A pending build always offers Restart, whatever the current build's state.
            pending?.let { info ->
                rows.add {
                    BuildRow(
                        info,
                        active = false,
                        status = stringResource(R.string.lab_waiting),
                        warn = false,
                    ) {
                        PrimaryButton(stringResource(R.string.lab_restart), enabled = controlsEnabled, compact = true) {
                            restart(
                                setBusy = { busy = it },
                                setError = { error = it },
                                context = context,
                                failureMessage = couldNotStart,
                            )
                        }
                    }
                }
            }
            // The toggle appears only when something sits above the saved list; if saved builds
            // are the only content they are listed directly.
            val hasToggle = (current != null || pending != null) && saved.isNotEmpty()
            if (hasToggle) {
                rows.add {
                    KeptToggle(
                        expanded = showKept,
                        count = saved.size,
                        onToggle = { showKept = !showKept },
                    )
                }
            }
            // Example: one current build and three saved builds give a toggle with the count 3,
            // and the saved rows appear only after it is tapped; with no current or pending build
            // all saved rows show at once.
            if (!hasToggle || showKept) {
                saved.forEach { entry: LabOverlay.Saved ->
                    // A build whose info can't be read has nothing to show.
                    val info = entry.info ?: return@forEach
                    rows.add {
                        // Per-build flag: the row is asking to confirm deleting this build.
                        var confirming by remember(entry.dir) { mutableStateOf(false) }
                        BuildRow(
                            info,
                            active = false,
                            status = savedStatus(entry, confirming),
                            warn = confirming || !entry.usable || entry.reason == LabOverlay.Reason.DID_NOT_START,
                        ) {
                            onRebuild?.let { rebuild ->
                                SecondaryButton(stringResource(R.string.lab_rebuild), controlsEnabled, true) {
                                    rebuild(info)
                                }
                            }
                        }
                    }
                }
            }
            // Rows are separated by a thin divider line.
            rows.forEachIndexed { index, row ->
                row()
                // Only the last row has no divider after it, so a single row gets none.
                if (index < rows.lastIndex) {
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .height(1.dp)
                            .background(p.line),
                    )
                }
            }
        }
        // The error stays below the card until the next restart clears it.
        error?.let {
            Text(
                it,
                color = attentionAmber,
                fontSize = 12.5.sp,
                modifier = Modifier.padding(start = 2.dp, top = 8.dp),
            )
        }
    }
}

/**
 * Picks the status by priority, with confirming first, then unusable, then did-not-start, else
 * kept. For example, an unusable entry whose reason is DID_NOT_START shows the other-install text.
 */
@Composable
private fun savedStatus(entry: LabOverlay.Saved, confirming: Boolean): String = when {
    confirming -> stringResource(R.string.lab_delete_warning)
    !entry.usable -> stringResource(R.string.lab_other_install)
    entry.reason == LabOverlay.Reason.DID_NOT_START -> stringResource(R.string.lab_off_did_not_start)
    else -> stringResource(R.string.lab_kept)
}

@Composable
private fun KeptToggle(expanded: Boolean, count: Int, onToggle: () -> Unit) {
    val cardColors = MaterialTheme.colorScheme
    val p = LocalPalette.current
    // One interaction source feeds both hoverable and clickable so that the hot state covers hover
    // and press; with indication = null, the background tint is the only feedback.
    val interaction = remember { MutableInteractionSource() }
    Row(
        Modifier
            .fillMaxWidth()
            .paneItem("lab:kept")
            .background(if (rememberHot(interaction)) p.signal.copy(alpha = 0.14f) else Color.Transparent)
            .hoverable(interaction)
            .clickable(interactionSource = interaction, indication = null, role = Role.Button, onClick = onToggle)
            .controllerConfirm { onToggle() }
            .padding(start = 14.dp, end = 14.dp, top = 12.dp, bottom = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // count is passed twice, once to choose the plural form and once to fill the placeholder.
        Text(
            pluralStringResource(R.plurals.lab_kept_count, count, count),
            color = cardColors.onSurfaceVariant,
            fontSize = 14.sp,
            modifier = Modifier.weight(1f),
        )
        Text(
            text = stringResource(
                if (expanded) R.string.common_hide else R.string.common_show,
            ),
            color = p.signal,
            fontSize = 13.5.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * A null info shows "?" as the label and no age.
 */
@Composable
private fun BuildRow(info: LabOverlay.Info?, active: Boolean, status: String, warn: Boolean, controls: @Composable () -> Unit) {
    val cardColors = MaterialTheme.colorScheme
    val p = LocalPalette.current
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 60.dp)
            .padding(start = 14.dp, end = 14.dp, top = 10.dp, bottom = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(34.dp)
                .clip(Shape12)
                .background(if (active) p.signal.copy(alpha = 0.18f) else cardColors.surfaceVariant),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Icons.Outlined.Code,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = if (active) p.signal else cardColors.onSurfaceVariant,
            )
        }
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                info?.label ?: "?",
                color = cardColors.onBackground,
                fontSize = 14.5.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // built is treated as seconds and multiplied to milliseconds, so built = 90 becomes
            // 90000 ms. A zero or negative value means no age, and the relative span is rounded to
            // minutes.
            val built = info?.built?.takeIf { it > 0 }
            val age = built?.let {
                DateUtils.getRelativeTimeSpanString(
                    it * 1000L,
                    System.currentTimeMillis(),
                    DateUtils.MINUTE_IN_MILLIS,
                ).toString()
            }
            // listOfNotNull drops a missing age, so the status then appears alone without the " ·
            // " separator.
            Text(
                listOfNotNull(status, age).joinToString(" · "),
                color = if (warn) attentionAmber else cardColors.onSurfaceVariant,
                fontSize = 12.5.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Controls sit at the row's right end, 8dp apart, in the order the caller emits them.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            controls()
        }
    }
}

/**
 * Restarts the lab build, recompiling first through a shell command when LabOverlay reports that
 * one is needed; progress and errors go only through the two setters.
 */
private fun restart(
    setBusy: (Boolean) -> Unit,
    setError: (String?) -> Unit,
    context: Context,
    failureMessage: String,
) {
    // busy is set and the old error cleared on the calling thread before the worker starts, so the
    // buttons disable at once.
    setBusy(true)
    setError(null)
    Thread({
        // runCatching captures any throwable from the check or the shell call; when no recompile
        // is needed the result is still a success.
        val recompile = runCatching {
            if (LabOverlay.needsRecompile(context)) {
                WirelessAdbFix.shell(context, LabOverlay.recompileCommand(context))
            }
        }
        // The outcome is handed back to the main thread, where busy is cleared and the restart or
        // error message runs.
        Handler(Looper.getMainLooper()).post {
            setBusy(false)
            // On success LabOverlay.restart runs; on failure the message, or an empty string if it
            // has none, is formatted into failureMessage and shown.
            recompile.fold(
                onSuccess = { LabOverlay.restart(context) },
                onFailure = { failure ->
                    setError(failureMessage.format(failure.message ?: ""))
                },
            )
        }
    }, "lab-restart").start()
}
