package com.taldevik.launcher.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

import com.taldevik.launcher.R
import com.taldevik.launcher.session.ComponentUpdater

// Detail area of the components page for the selected page.
private class ComponentsPageDetailBox(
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
    private val moded: (String) -> Boolean,
    private val automatic: (String) -> Boolean,
    private val protonActions: ProtonsActions,
    private val protonOptions: @Composable () -> Unit,
    private val travel: MutableIntState,
    private val onCompMode: (String, String) -> Unit,
    private val compAuto: Map<String, List<ComponentUpdater.Status>>,
    private val compAutoChecking: Boolean,
    private val installedTitle: @Composable (String) -> String,
    private val installedRows: @Composable ColumnScope.(String, Boolean) -> Unit,
    private val availableTitle: @Composable (String) -> String,
    private val availableRows: @Composable ColumnScope.(String) -> Unit,
    private val actions: @Composable (String) -> Unit,
    private val generalFexPreset: String,
    private val onGeneralFexPreset: (String) -> Unit,
    private val fexMenu: MutableState<Boolean>,
) : @Composable (BoxWithConstraintsScope) -> Unit {
    @Composable
    override fun invoke(boxScope: BoxWithConstraintsScope) {
        // Stacked single-column layout on a narrow page or when the box is under 600dp wide;
        // otherwise the installed and available lists sit side by side.
        val two = narrowPage || boxScope.maxWidth < 600.dp
        if (page == "gpu") {
            GpuDriversBody(gpu, gpuActions, two, firstRow, slotFocus) { slot, at ->
                driverFrom.value = Origin(at.translate(-pageAt.value), with(density) { 10.dp.toPx() })
                driverPage.value = slot
            }
        } else {
            Column(Modifier.fillMaxSize()) {
                val COMP_PAD = 12.dp
                // The bar only fades when the page changes; the sections below also slide.
                AnimatedContent(
                    page,
                    transitionSpec = {
                        fadeIn(Motion.tw(240)) togetherWith
                            fadeOut(Motion.tw(160))
                    },
                    label = "inUse",
                ) { key -> bar(key) }

                // Keyed per page: a fresh scroll state every time the group changes, so a
                // leftover offset from before can't leave the new page scrolled down.
                val pageScroll = key(page) { rememberScrollState() }
                // weight(1f) gives the scrolling column the height left under the bar, so
                // verticalScroll gets a bounded height.
                Column(
                    Modifier.weight(1f).fillMaxWidth()
                        .verticalScroll(pageScroll)
                        .padding(top = COMP_PAD, bottom = 16.dp),
                ) {
                    // Both notices can show together. The shared Proton options still follow them
                    // even when the runtime isn't ready or a session is running.
                    if (page == "proton") {
                        if (!protons.runtimeReady) EmptyLine(stringResource(R.string.content_needs_runtime))
                        if (protons.sessionRunning) {
                            EmptyLine(stringResource(R.string.proton_stop_first))
                        }
                        SettingsGroup(stringResource(R.string.comp_for_every_proton)) { protonOptions() }
                        Spacer(Modifier.height(COMP_PAD))
                    }
                    // Slides each section in as the selected page changes.
                    val slide: @Composable (@Composable (String) -> Unit) -> Unit = { content ->
                        AnimatedContent(
                            page,
                            transitionSpec = {
                                val shift = with(density) { travel.intValue.dp.roundToPx() }
                                (fadeIn(Motion.tw(240)) + slideInHorizontally { shift }) togetherWith
                                    fadeOut(Motion.tw(160))
                            },
                            label = "slide",
                        ) { p -> content(p) }
                    }
                    // Every slide reads travel when its transition starts. A positive value enters
                    // from the right, a negative one from the left, and 0 only fades.
                    if (moded(page)) {
                        slide { p ->
                            TwoPaneComponentModes(p, moded, automatic, two, firstRow, onCompMode, compAuto, compAutoChecking)
                        }
                    }
                    // Pages that are automatic show no installed or available lists and no action
                    // bar.
                    if (!automatic(page)) {
                        if (two) {
                            // The second argument tells installedRows which layout it is in: true
                            // when stacked, false when side by side.
                            slide { p -> SettingsGroup(installedTitle(p)) { installedRows(p, true) } }
                            Spacer(Modifier.height(COMP_PAD))
                            slide { p -> SettingsGroup(availableTitle(p)) { availableRows(p) } }
                        } else {
                            Row(
                                Modifier,
                                horizontalArrangement = Arrangement.spacedBy(14.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                // Equal weights split the row width evenly between the two lists,
                                // less the 14dp gap.
                                Column(Modifier.weight(1f)) {
                                    slide { p -> SettingsGroup(installedTitle(p)) { installedRows(p, false) } }
                                }
                                Column(Modifier.weight(1f)) {
                                    slide { p -> SettingsGroup(availableTitle(p)) { availableRows(p) } }
                                }
                            }
                        }
                        // Action bar below the lists.
                        Box(
                            Modifier
                                .padding(top = 14.dp),
                        ) { slide { p -> actions(p) } }
                    }
                    // The FEX preset group comes after the lists and actions, so it also shows
                    // when the page is automatic.
                    if (page == "fex") SettingsGroup(stringResource(R.string.fex_preset_title)) {
                        TwoPaneFexPresets(generalFexPreset, onGeneralFexPreset, fexMenu)
                    }
                    // The experimental group and the about note always close the Proton page.
                    if (page == "proton") {
                        Spacer(Modifier.height(COMP_PAD))
                        ExperimentalProtonGroup(protons, protonActions)
                        Spacer(Modifier.height(COMP_PAD))
                        Note(stringResource(R.string.comp_about_text))
                    }
                }
            }
        }
    }
}
