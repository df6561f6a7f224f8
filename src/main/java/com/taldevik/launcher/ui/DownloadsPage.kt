/*
 * Renders the store download queue page and the settings step that opens from its gear.
 * DownloadsPage records the gear's root bounds and its own root position, registers itself with
 * StoresMotion as the step host, and draws the step StoresMotion currently holds, shifted into
 * page coordinates; back presses fold an open step. StoresDownloadsPane lists
 * StoresState.downloads with one StoreDownloadRow per entry, and each row's buttons call
 * DownloadQueue directly. The step built by downloadsSettingsStep reads front-end state through a
 * State holder so its marked tier stays current, and a choice reports through FrontEndActions and
 * then folds the step.
 */
package com.taldevik.launcher.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R
import com.taldevik.launcher.stores.StoresState
import com.taldevik.launcher.stores.download.DownloadEntry
import com.taldevik.launcher.stores.download.DownloadQueue
import com.taldevik.launcher.stores.download.DownloadState
import com.taldevik.launcher.stores.formatBytes
import com.taldevik.launcher.stores.download.StoreDownloadTier
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color

/**
 * Download Queue page: a thin wrapper over [StoresDownloadsPane] with a settings gear in its header.
 */
@Composable
fun DownloadsPage(state: FrontEndState, actions: FrontEndActions, modifier: Modifier) {
    // Anchored settings step, opened from the gear, or from a pending DownloadsNav request once
    // the gear has been measured.
    val palette = LocalPalette.current
    // The step body is stored in StoresMotion and outlives this call's parameter, so it reads
    // state through this holder; the marked tier then follows later recompositions instead of the
    // state captured when the step opened.
    val liveState = rememberUpdatedState(state)
    // Root-space bounds of the gear; null until the first layout pass, so a tap or a pending
    // request before then cannot open the step.
    var gearAt by remember { mutableStateOf<Rect?>(null) }

    // A tap that arrives while gearAt is still null does nothing and is not queued.
    val openSettings = {
        // Only possible once the gear's bounds are known.
        gearAt?.let { StoresMotion.ask(downloadsSettingsStep(it, liveState, actions, palette.signal)) }
    }

    // Keyed on whether the gear is measured, not on its bounds, so this runs again only when the
    // key flips, not on every layout move; on the first composition the key is false and nothing
    // happens.
    LaunchedEffect(gearAt != null) {
        if (gearAt != null && DownloadsNav.showSettings) {
            // The flag is cleared before opening, so a later flip of the key does not open the
            // step a second time.
            DownloadsNav.showSettings = false
            openSettings()
        }
    }

    // Root position of this page, used to map the step's root-space anchor into the page.
    var pageAt by remember { mutableStateOf(Offset.Zero) }

    // Register this page as the step host while it is composed.
    DisposableEffect(Unit) {
        // A fresh token for this page instance; release hands back the same object that hosting
        // received.
        val page = Any()
        StoresMotion.hosting(page)
        onDispose { StoresMotion.release(page) }
    }

    // Enabled only while a step is open, so at other times back presses go to whatever handler
    // lies below this page.
    BackHandler(StoresMotion.stepOpen) { StoresMotion.fold() }

    // Records the page's root offset on every layout. Step anchors are in root space: with the
    // gear at root (300, 120) and the page at root (0, 80), the anchor lands at (300, 40) inside
    // the page.
    Box(Modifier.fillMaxSize().onGloballyPositioned { pageAt = it.positionInRoot() }) {
        Column(
            modifier.verticalScroll(rememberScrollState()).padding(bottom = 24.dp),
        ) {
            PageHeader(stringResource(R.string.stores_tab_downloads)) {
                // The wrapper Box is what gets measured; its root bounds become the step anchor.
                Box(Modifier.onGloballyPositioned { gearAt = it.boundsInRoot() }) {
                    SmallIconButton(
                        Icons.Filled.Settings,
                        stringResource(R.string.downloads_settings),
                        MaterialTheme.colorScheme.onSurfaceVariant,
                        { openSettings() },
                    )
                }
            }
            StoresDownloadsPane(state, actions)
        }
        // Render the open step, offset into this page's coordinates.
        StoresMotion.step?.let { step ->
            key(step) {
                // key(step) gives each new step its own StepOut composition, so remembered state
                // from a previous step is not reused. Dismissing calls fold, while closed receives
                // this exact step instance.
                StepOut(
                    StoresMotion.stepOpen,
                    step.anchor.translate(-pageAt),
                    step.side,
                    step.accent,
                    { StoresMotion.fold() },
                    { StoresMotion.closed(step) },
                    step.pillCorner,
                    step.maxWidth,
                    step.items,
                    step.header,
                    step.body,
                )
            }
        }
    }
}

/**
 * The store download queue: one row per queued, running, paused or failed install, each with
 * its progress and the actions its state allows. Nothing is shown while the queue is empty
 * beyond a single note.
 */
@Composable
fun StoresDownloadsPane(state: FrontEndState, actions: FrontEndActions) {
    val downloads = StoresState.downloads
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The note sits before the loop, which simply draws nothing for an empty list.
        if (downloads.isEmpty()) {
            Note(stringResource(R.string.bottom_downloads_none))
        }
        // Keyed by entry.key so each row's composition stays with its download when entries are
        // added, removed or reordered.
        downloads.forEach { entry ->
            key(entry.key) { StoreDownloadRow(entry) }
        }
    }
}

/** One install of the queue: name, store, status line, progress bar and its actions. */
@Composable
private fun StoreDownloadRow(entry: DownloadEntry) {
    val ctx = LocalContext.current
    val palette = LocalPalette.current
    val colors = MaterialTheme.colorScheme
    // The when is an expression, so it covers every DownloadState; an empty result hides the
    // status line further down.
    val status = when (entry.state) {
        DownloadState.PAUSED -> stringResource(R.string.bottom_downloads_paused)
        DownloadState.QUEUED -> stringResource(R.string.bottom_downloads_queued)
        // A failure with no error message yields an empty status, so the row shows no status text
        // at all.
        DownloadState.FAILED -> entry.error ?: ""
        // Parts are dropped when null or empty and joined with a middle dot: bytesTotal 0 and
        // speedBps 0 leave only the detail; a null detail with both counts positive gives the byte
        // pair and the rate.
        DownloadState.RUNNING -> listOfNotNull(
            entry.detail,
            if (entry.bytesTotal > 0) "${formatBytes(entry.bytesDone)} / ${formatBytes(entry.bytesTotal)}" else null,
            if (entry.speedBps > 0) "${formatBytes(entry.speedBps)}/s" else null,
        ).filter { it.isNotEmpty() }.joinToString(" · ")
    }
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(palette.surface)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                entry.name,
                modifier = Modifier.weight(1f),
                color = colors.onBackground,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                entry.store.label,
                modifier = Modifier.padding(start = 8.dp),
                color = colors.onSurfaceVariant,
                fontSize = 12.sp,
                maxLines = 1,
            )
        }
        // Only running entries get a bar; queued, paused and failed rows show status text alone.
        if (entry.state == DownloadState.RUNNING) {
            // A stage of unknown size runs the bar indeterminate.
            val stage = entry.stageFraction
            // A negative stageFraction means indeterminate; null or non-negative falls through to
            // the determinate bar, which draws entry.fraction rather than stageFraction.
            if (stage != null && stage < 0f) {
                LinearProgressIndicator(Modifier.fillMaxWidth().height(4.dp))
            } else {
                // The progress lambda is read at draw time, so fraction changes repaint the bar.
                LinearProgressIndicator(progress = { entry.fraction }, modifier = Modifier.fillMaxWidth().height(4.dp))
            }
        }
        if (status.isNotEmpty()) {
            // Failed entries show in the error color; longer text is cut after two lines.
            Text(
                status,
                color = if (entry.state == DownloadState.FAILED) colors.error else colors.onSurfaceVariant,
                fontSize = 12.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            when (entry.state) {
                DownloadState.FAILED -> {
                    // Retry and resume take the context; dismiss, pause and cancel need only the
                    // key.
                    SecondaryButton(stringResource(R.string.stores_dl_retry), small = true) { DownloadQueue.retry(ctx, entry.key) }
                    // Close calls dismiss, not cancel, for an entry that has already failed.
                    SecondaryButton(stringResource(R.string.common_close), small = true) { DownloadQueue.dismiss(entry.key) }
                }
                DownloadState.PAUSED -> {
                    SecondaryButton(stringResource(R.string.stores_dl_resume), small = true) { DownloadQueue.resume(ctx, entry.key) }
                    SecondaryButton(stringResource(R.string.common_cancel), small = true) { DownloadQueue.cancel(entry.key) }
                }
                else -> {
                    // A job that can't be stopped now offers neither pause nor cancel.
                    SecondaryButton(stringResource(R.string.stores_dl_pause), small = true, enabled = entry.interruptible) {
                        // This branch covers QUEUED and RUNNING; both buttons are disabled
                        // together when entry.interruptible is false.
                        DownloadQueue.pause(entry.key)
                    }
                    SecondaryButton(stringResource(R.string.common_cancel), small = true, enabled = entry.interruptible) {
                        DownloadQueue.cancel(entry.key)
                    }
                }
            }
        }
    }
}

/**
 * The step that opens from the downloads gear at [at]: how hard store downloads push
 * ([StoreDownloadTier]), the tier in force marked.
 */
private fun downloadsSettingsStep(
    at: Rect,
    state: State<FrontEndState>,
    actions: FrontEndActions,
    accent: Color,
): StepAsk = StepAsk(
    anchor = at,
    side = StepSide.Left,
    accent = accent,
    pillCorner = 18.dp,
    items = StoreDownloadTier.entries.size + 1,
    body = {
        StepTitle(stringResource(R.string.setup_stores_speed))
        StoreDownloadTier.entries.forEachIndexed { i, tier ->
            StepChoice(
                stringResource(
                    when (tier) {
                        // The when has no else, so every StoreDownloadTier needs a string here,
                        // and a new tier will not compile until one is mapped.
                        StoreDownloadTier.GENTLE -> R.string.downloads_tier_gentle
                        StoreDownloadTier.BALANCED -> R.string.downloads_tier_balanced
                        StoreDownloadTier.FAST -> R.string.downloads_tier_fast
                    },
                ),
                modifier = stepItem(Modifier, i + 1),
                selected = state.value.gameStoresSpeedTier == tier.id,
                open = open,
            ) {
                // The tier id, not the enum, is reported, matching the selected check against
                // gameStoresSpeedTier. items counts the title plus one choice per tier, which is
                // why choices pass i + 1 to stepItem.
                actions.onGameStoresSpeedTier(tier.id)
                // Folding right after the action lets one tap both apply the tier and close the
                // step.
                StoresMotion.fold()
            }
        }
    },
)
