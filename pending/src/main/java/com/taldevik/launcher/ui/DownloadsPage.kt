package com.taldevik.launcher.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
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
import com.taldevik.launcher.R

/**
 * Download Queue page: a thin wrapper over [StoresDownloadsPane] with a settings gear in its header.
 */
@Composable
fun DownloadsPage(state: FrontEndState, actions: FrontEndActions, modifier: Modifier) {
    // Anchored settings step, opened from the gear, or from a pending DownloadsNav request once
    // the gear has been measured.
    val palette = LocalPalette.current
    // The step is built once but reads state through this holder, so it sees the latest state
    // after recompositions.
    val liveState = rememberUpdatedState(state)
    var gearAt by remember { mutableStateOf<Rect?>(null) }

    val openSettings = {
        // Only possible once the gear's bounds are known.
        gearAt?.let { StoresMotion.ask(downloadsSettingsStep(it, liveState, actions, palette.signal)) }
    }

    // Keyed on whether the gear is measured, not on its bounds, so a pending request runs once
    // when the gear first gets bounds and not on every later move.
    LaunchedEffect(gearAt != null) {
        if (gearAt != null && DownloadsNav.showSettings) {
            // The request flag is cleared before opening so it is consumed once and a rerun of
            // this effect cannot reopen the step.
            DownloadsNav.showSettings = false
            openSettings()
        }
    }

    // Root position of this page, used to map the step's root-space anchor into the page.
    var pageAt by remember { mutableStateOf(Offset.Zero) }

    // Register this page as the step host while it is composed.
    DisposableEffect(Unit) {
        // A fresh object per composition is the token passed to both hosting and release.
        val page = Any()
        StoresMotion.hosting(page)
        onDispose { StoresMotion.release(page) }
    }

    // Back is intercepted only while a step is open.
    BackHandler(StoresMotion.stepOpen) { StoresMotion.fold() }

    Box(Modifier.fillMaxSize().onGloballyPositioned { pageAt = it.positionInRoot() }) {
        Column(
            modifier.verticalScroll(rememberScrollState()).padding(bottom = 24.dp),
        ) {
            PageHeader(stringResource(R.string.stores_tab_downloads)) {
                Spacer(Modifier.weight(1f))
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
                // The step's anchor is in root coordinates, so subtracting the page's root
                // position places it inside this Box; for example, an anchor at (300, 500) with
                // the page at (0, 120) draws at (300, 380).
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
                    step.handle,
                    step.content,
                )
            }
        }
    }
}
