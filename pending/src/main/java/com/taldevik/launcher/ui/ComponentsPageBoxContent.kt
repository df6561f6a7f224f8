package com.taldevik.launcher.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.taldevik.launcher.R

class ComponentsPageBoxContent(
    private val narrowPage: Boolean,
    private val page: String,
    private val gpu: GpuDriversState,
    private val gpuActions: GpuDriversActions,
    private val firstRow: FocusRequester,
    private val slotFocus: Map<String, FocusRequester>,
    private val density: Density,
    private val pageAt: MutableState<Offset>,
    private val driverFrom: MutableState<Origin?>,
    private val driverPage: MutableState<String?>,
    private val bar: @Composable (String) -> Unit,
    private val protons: ProtonsState,
    private val protonOptions: @Composable () -> Unit,
    private val travel: MutableIntState,
    private val installedTitle: @Composable (String) -> String,
    private val installedRows: @Composable ColumnScope.(String, Boolean) -> Unit,
    private val availableTitle: @Composable (String) -> String,
    private val availableRows: @Composable ColumnScope.(String) -> Unit,
    private val actions: @Composable (String) -> Unit,
    private val generalFexPreset: String,
    private val onGeneralFexPreset: (String) -> Unit,
    private val fexMenu: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(boxScope: BoxWithConstraintsScope) {
        val narrow =
            narrowPage || boxScope.maxWidth < 600.dp // Stack the sections on narrow pages
        if (page == "gpu") {
            GpuDriversBody(
                state = gpu,
                actions = gpuActions,
                narrow = narrow,
                firstRow = firstRow,
                slotFocus = slotFocus,
                onSelectSlot = remember(density) {
                    { slot: String, at: Rect ->
                        onSlotPicked(density, pageAt, driverFrom, driverPage, slot, at)
                    }
                },
            )
            // Returning here skips the animated bar, the scrolling column and every slide section
            // below.
            return // GPU-en komponerer sine egne seksjoner
        }
        val gap = 12.dp
        Column(Modifier.fillMaxSize()) {
            // The bar fades in over 240 ms and out over 160 ms, so the outgoing title is gone
            // before the new one is fully shown.
            AnimatedContent(
                targetState = page,
                transitionSpec = {
                    fadeIn(Motion.tw(240))
                        .togetherWith(fadeOut(Motion.tw(160)))
                },
                label = "inUse",
                content = AnimatedPageContent(bar),
            )
            // Without the key, one scroll state would be shared, and a new page would open at the
            // previous page's offset.
            val scrollState =
                key(page) {
                    rememberScrollState()
                } // tilbakestill scrolling ved sidebytte
            Column(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(scrollState)
                    .padding(top = gap, bottom = 16.dp),
            ) {
                if (page == "proton") {
                    // Both notices are independent, so either, both or neither can show.
                    if (!protons.runtimeReady) {
                        EmptyLine(stringResource(R.string.content_needs_runtime))
                    }
                    if (protons.sessionRunning) {
                        EmptyLine(stringResource(R.string.proton_stop_first))
                    }
                    // Alternativer som gjelder hvert Proton
                    SettingsGroup(stringResource(R.string.comp_for_every_proton)) {
                        protonOptions()
                    }
                    Spacer(Modifier.height(gap))
                }
                // One slide wrapper is built from page, density and travel, and every section
                // below uses it.
                val slide =
                    PageSlideContent(
                        page,
                        density,
                        travel,
                    )
                if (narrow) {
                    slide(InstalledSection(installedTitle, installedRows))
                    Spacer(Modifier.height(gap))
                    slide(AvailableSection(availableTitle, availableRows))
                } else { // Side om side når det er rom nok
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(14.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Equal weights split the width evenly between the installed and available
                        // columns.
                        Column(Modifier.weight(1f)) {
                            slide(InstalledSectionInRow(installedTitle, installedRows))
                        }
                        Column(Modifier.weight(1f)) {
                            slide(AvailableSectionInRow(availableTitle, availableRows))
                        }
                    }
                }
                // Actions show on every non-GPU page in both layouts.
                Box(Modifier.padding(top = 14.dp)) { slide(ActionsSection(actions)) }
                if (page == "fex") {
                    SettingsGroup(
                        stringResource(R.string.fex_preset_title),
                    ) {
                        FexPresetContent(generalFexPreset, onGeneralFexPreset, fexMenu)
                    }
                }
                if (page == "proton") {
                    Spacer(Modifier.height(gap))
                    Note(stringResource(R.string.comp_about_text))
                }
            }
        }
    }

    private fun onSlotPicked(
        density: Density,
        pageAt: MutableState<Offset>,
        driverFrom: MutableState<Origin?>,
        driverPage: MutableState<String?>,
        slot: String,
        at: Rect,
    ) { // Origin of the slot panel, relative to the page
        // Stores the slot rectangle relative to the page rather than to the coordinates it was
        // reported in. For example, a slot at left 300 on a page at x 100 gives left 200. The
        // second value is 10 dp in pixels, so 27.5 at density 2.75.
        driverFrom.value = Origin(at.translate(-pageAt.value), density.density * 10f)
        driverPage.value = slot
    }
}
