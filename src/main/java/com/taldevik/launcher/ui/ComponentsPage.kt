package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.runtime.setValue
import androidx.compose.runtime.getValue
import androidx.compose.ui.draw.clip
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.session.ComponentsManager
import com.taldevik.launcher.session.ExperimentalProtons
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

/**
 * The compatibility layers and drivers manager: a list of pages (Proton, each swappable component,
 * the GPU drivers) beside the picked page, which shows what is in use, what is stored, what can
 * be fetched and the page's actions.
 */
@Composable
internal fun ComponentsPage(
    snapshot: ComponentsManager.Snapshot?,
    views: List<ComponentsManager.ProtonView>,
    view: ComponentsManager.ProtonView?,
    catalog: List<ComponentsManager.CatalogItem>,
    catalogAt: Long,
    downloads: Map<String, Int>,
    busy: String?,
    protons: ProtonsState,
    protonActions: ProtonsActions,
    gpu: GpuDriversState,
    gpuActions: GpuDriversActions,
    compAuto: Map<String, List<ComponentUpdater.Status>>,
    compAutoChecking: Boolean,
    moded: (String) -> Boolean,
    automatic: (String) -> Boolean,
    generalFexPreset: String,
    onGeneralFexPreset: (String) -> Unit,
    onCompMode: (String, String) -> Unit,
    onProton: (String) -> Unit,
    onSwap: (String) -> Unit,
    onRestore: (comp: String, version: String) -> Unit,
    onDeletePackage: (String) -> Unit,
    onDeleteOriginal: (comp: String, version: String) -> Unit,
    onDownload: (ComponentsManager.CatalogItem) -> Unit,
    onImport: () -> Unit,
    onRefresh: () -> Unit,
    protonOptions: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    narrowPage: Boolean = LocalNarrowPane.current,
) {
    val ctx = LocalContext.current
    val density = LocalDensity.current
    val colors = MaterialTheme.colorScheme
    val pal = LocalPalette.current
    // Proton first, then the swappable components, then the GPU drivers.
    val pages = remember { listOf("proton") + ComponentsManager.LABEL.keys + "gpu" }
    var page by rememberSaveable { mutableStateOf("proton") }
    // Which way the sections slide: +1 to a page further down the list, -1 up.
    val travel = remember { mutableIntStateOf(0) }
    val firstRow = remember { FocusRequester() }
    val slotFocus = remember { HashMap<String, FocusRequester>() }
    val pageAt = remember { mutableStateOf(Offset.Zero) }
    val driverFrom = remember { mutableStateOf<Origin?>(null) }
    val driverPage = remember { mutableStateOf<String?>(null) }
    val rowsAt = remember { HashMap<String, Rect>() }
    val landed = remember { mutableStateMapOf<String, Int>() }
    val rings = remember { mutableStateMapOf<String, Int>() }
    val cardsAt = remember { mutableStateMapOf<String, Rect>() }
    val nightlyPicked = remember { mutableStateMapOf<String, Boolean>() }
    val fexMenu = remember { mutableStateOf(false) }
    // A step left open on this page goes when the page does.
    DisposableEffect(Unit) { ComponentsPageDisposeResult() }
    val compState: (String) -> ComponentsManager.Component? = { k -> view?.components?.get(k) }
    val bar: @Composable (String) -> Unit = { k ->
        val inUse = if (k == "proton") view?.proton?.name
        else compState(k)?.activeFile?.removeSuffix(".wcp") ?: stringResource(R.string.comp_original)
        Row(
            Modifier
                .fillMaxWidth()
                .onGloballyPositioned { cardsAt[k] = it.boundsInRoot() }
                .padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            PanelHeading(stringResource(R.string.comp_in_use))
            Text(
                inUse ?: stringResource(R.string.comp_no_proton_short),
                color = pal.signal,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
    val installed = InstalledRows(
        views, snapshot, gpu, view, protons, moded, firstRow, rowsAt, onProton, ctx, colors, pal,
        protonActions, landed, rings, cardsAt, onSwap, onRestore, onDeletePackage, onDeleteOriginal,
    )
    val installedTitle: @Composable (String) -> String = { k ->
        stringResource(R.string.comp_installed_count, if (k == "proton") views.size else installedFor(k, view, snapshot).size)
    }
    val installedRows: @Composable ColumnScope.(String, Boolean) -> Unit = { k, stacked ->
        with(installed) { invoke(k, stacked) }
    }
    // Nothing is listed until the first read of the components has come back.
    if (snapshot == null) {
        EmptyLine(stringResource(R.string.comp_reading))
        return
    }
    val available = AvailableRowsContent(
        protons, protonActions, catalog, snapshot, view, catalogAt, nightlyPicked, downloads, busy, onDownload,
    )
    val availableTitle: @Composable (String) -> String = { k -> AvailableTitle(protons, catalog, snapshot)(k) }
    val availableRows: @Composable ColumnScope.(String) -> Unit = { k -> available(this, k) }
    val pageActions = ComponentsPageActions(
        protons, rowsAt, onImport, compState, view, pal, colors, ctx, protonActions, onRestore, landed, rings, cardsAt,
    )
    val actions: @Composable (String) -> Unit = { k -> pageActions(k) }
    Column(modifier.fillMaxSize().onGloballyPositioned { pageAt.value = it.positionInRoot() }) {
        Row(
            Modifier.fillMaxWidth().padding(bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                stringResource(R.string.comp_title),
                modifier = Modifier.weight(1f),
                color = colors.onBackground,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
            )
            ComponentDownloadsRefreshChip(compAutoChecking, { key -> Modifier.trackRow(key, rowsAt) }, onRefresh)()
        }
        Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            Column(
                Modifier.width(if (narrowPage) 120.dp else 180.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                pages.forEach { k ->
                    val label = when (k) {
                        "proton" -> stringResource(R.string.comp_proton)
                        "gpu" -> stringResource(R.string.comp_gpu_drivers)
                        else -> ComponentsManager.LABEL[k] ?: k
                    }
                    MenuItem(label, selected = k == page) {
                        // The sections slide from the side the new page lies on.
                        travel.intValue = (pages.indexOf(k) - pages.indexOf(page)).coerceIn(-1, 1)
                        page = k
                    }
                }
            }
            BoxWithConstraints(Modifier.weight(1f).fillMaxSize()) {
                ComponentsPageDetailBox(
                    narrowPage, page, gpu, gpuActions, firstRow, slotFocus, density, pageAt, driverFrom, driverPage,
                    bar, protons, moded, automatic, protonActions, protonOptions, travel, onCompMode, compAuto,
                    compAutoChecking, installedTitle, installedRows, availableTitle, availableRows, actions,
                    generalFexPreset, onGeneralFexPreset, fexMenu,
                )(this)
            }
        }
    }
}

/** A quiet line standing in for an empty list. */
@Composable
fun EmptyLine(text: String) {
    Text(
        text,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 12.5.sp,
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
    )
}

/** The small heading over a panel's section. */
@Composable
fun PanelHeading(text: String) {
    Text(
        text,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = 0.6.sp,
    )
}

/**
 * One fetchable build: its name ([icon]) and [title] line, its progress while it downloads, the
 * optional [action] beside it (the channel switch) and the get button. [onActionIcon] cancels a
 * queued fetch.
 */
@Composable
fun GetLine(
    icon: String,
    title: String,
    progressBytes: Int?,
    actionEnabled: Boolean,
    stage: String? = null,
    onActionIcon: (() -> Unit)? = null,
    actionLabel: String? = null,
    action: (@Composable () -> Unit)? = null,
    onAction: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    Column(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Column(Modifier.weight(1f)) {
                Text(icon, color = colors.onBackground, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(stage ?: title, color = colors.onSurfaceVariant, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            action?.invoke()
            if (onActionIcon != null) {
                SecondaryButton(stringResource(R.string.common_cancel), small = true, onClick = onActionIcon)
            } else if (progressBytes == null) {
                SecondaryButton(actionLabel ?: stringResource(R.string.comp_get), small = true, enabled = actionEnabled, onClick = onAction)
            }
        }
        if (progressBytes != null) {
            // A negative progress is a fetch of unknown size.
            if (progressBytes < 0) {
                LinearProgressIndicator(Modifier.fillMaxWidth().padding(top = 6.dp).height(3.dp))
            } else {
                LinearProgressIndicator(
                    progress = { progressBytes / 100f },
                    modifier = Modifier.fillMaxWidth().padding(top = 6.dp).height(3.dp),
                )
            }
        }
    }
}

/** The stable / nightly switch of a fetchable build; on while the nightly is shown. */
@Composable
fun ChannelToggle(nightly: Boolean, enabled: Boolean, onToggle: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
            stringResource(if (nightly) R.string.comp_channel_nightly else R.string.comp_channel_stable),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
        )
        Switch(checked = nightly, onCheckedChange = { onToggle() }, enabled = enabled)
    }
}

/**
 * One stored build or Proton: picking it ([onClick]) swaps it in, the remove button deletes it.
 * [tag] is the short state label after the name; [subtle] rows draw their name quieter.
 */
@Composable
fun ChoiceLine(
    name: String,
    detail: String,
    selected: Boolean,
    removable: Boolean,
    modifier: Modifier = Modifier,
    tag: String? = null,
    subtle: Boolean = false,
    onClick: () -> Unit,
    onRemove: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    val pal = LocalPalette.current
    val shape = RoundedCornerShape(10.dp)
    Row(
        modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .focusGlide(shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(
                    name,
                    color = if (selected) pal.signal else if (subtle) colors.onSurfaceVariant else colors.onBackground,
                    fontSize = 14.sp,
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (tag != null) StateChip(tag, if (selected) ChipTone.OK else ChipTone.PLAIN, compact = true)
            }
            Text(detail, color = colors.onSurfaceVariant, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        if (removable) {
            SmallIconButton(
                androidx.compose.material.icons.Icons.Outlined.Delete,
                stringResource(R.string.common_delete),
                colors.onSurfaceVariant,
                onRemove,
            )
        }
    }
}

/** A focusable text action in [color]. */
@Composable
fun FocusText(text: String, color: Color, onClick: () -> Unit) {
    val shape = RoundedCornerShape(8.dp)
    Text(
        text,
        color = color,
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium,
        modifier = Modifier
            .focusGlide(shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 6.dp),
    )
}

/** A compact secondary button. */
@Composable
fun SmallButton(text: String, onClick: () -> Unit) {
    SecondaryButton(text, small = true, onClick = onClick)
}

/** Records this row's bounds in root coordinates under [key], for the steps and flights. */
fun Modifier.trackRow(key: String, rowsAt: HashMap<String, Rect>): Modifier =
    onGloballyPositioned { rowsAt[key] = it.boundsInRoot() }

/**
 * A build was picked from row [rowKey]: it flies home to the in-use card of [col]. The card counts
 * the landing ([landed]) and rings ([rings]) when a flight had both ends to go from and to.
 */
fun flyHome(
    rowsAt: HashMap<String, Rect>,
    landed: SnapshotStateMap<String, Int>,
    rings: SnapshotStateMap<String, Int>,
    cardsAt: SnapshotStateMap<String, Rect>,
    rowKey: String,
    col: String,
) {
    landed[col] = (landed[col] ?: 0) + 1
    if (rowsAt[rowKey] != null && cardsAt[col] != null) rings[col] = (rings[col] ?: 0) + 1
}

/** [flyHome] as the page's actions call it. */
fun componentsPageFlyHome(
    rowsAt: HashMap<String, Rect>,
    landed: SnapshotStateMap<String, Int>,
    rings: SnapshotStateMap<String, Int>,
    cardsAt: SnapshotStateMap<String, Rect>,
    rowKey: String,
    col: String,
) = flyHome(rowsAt, landed, rings, cardsAt, rowKey, col)

/**
 * Asks before a change: a step opens from row [rowKey] with [title], [body] and the [confirm]
 * choice, drawn in the error colour when [danger]; [onConfirm] runs once it is taken. [stacked]
 * opens the step on the right (the stacked layout), else on the left.
 */
fun Context.ask(
    rowsAt: HashMap<String, Rect>,
    colors: ColorScheme,
    pal: Palette,
    rowKey: String,
    stacked: Boolean,
    title: String,
    body: String,
    confirm: String,
    danger: Boolean,
    category: String,
    onConfirm: () -> Unit,
) {
    val at = rowsAt[rowKey] ?: return
    Steps.ask(
        StepAsk(
            anchor = at,
            side = if (stacked) StepSide.Right else StepSide.Left,
            accent = if (danger) colors.error else pal.signal,
            pillCorner = 10.dp,
            items = 3,
            body = {
                StepTitle(title)
                Text(
                    body,
                    color = colors.onSurfaceVariant,
                    fontSize = 13.sp,
                    modifier = stepItem(Modifier, 1).padding(start = 4.dp, bottom = 8.dp),
                )
                StepChoice(confirm, modifier = stepItem(Modifier, 2).focusRequester(first), open = open, destructive = danger) {
                    Steps.fold()
                    onConfirm()
                }
            },
        ),
    )
}

/** [ask] as the page's actions call it, with the context first. */
fun componentsPageAsk(
    rowsAt: HashMap<String, Rect>,
    ctx: Context,
    colors: ColorScheme,
    pal: Palette,
    rowKey: String,
    stacked: Boolean,
    title: String,
    body: String,
    confirm: String,
    danger: Boolean,
    category: String,
    onConfirm: () -> Unit,
) = ctx.ask(rowsAt, colors, pal, rowKey, stacked, title, body, confirm, danger, category, onConfirm)

/** The experimental Proton builds: each release to fetch, and a build added from a file. */
@Composable
private fun ExperimentalProtonGroup(protons: ProtonsState, protonActions: ProtonsActions) {
    if (protons.experimentalReleases.isEmpty() && protons.experimental.isEmpty()) return
    SettingsGroup {
        protons.experimentalReleases.forEach { r: ExperimentalProtons.Release ->
            GetLine(
                icon = r.name,
                title = stringResource(R.string.common_size_mb, r.size / 1_048_576.0),
                progressBytes = null,
                actionEnabled = protons.busyId == null && protons.runtimeReady && !protons.sessionRunning,
                onAction = { protonActions.onExperimentalRelease(r) },
            )
        }
        Row(Modifier.padding(horizontal = 14.dp, vertical = 8.dp)) {
            SmallButton(stringResource(R.string.common_add_ellipsis), protonActions.onExperimentalFile)
        }
    }
}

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
) {
    @Composable
    operator fun invoke(boxScope: BoxWithConstraintsScope) {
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
                                val shift = travel.intValue
                                (fadeIn(Motion.tw(240)) + slideInHorizontally { w -> w * shift }) togetherWith
                                    fadeOut(Motion.tw(160))
                            },
                            label = "slide",
                        ) { p -> content(p) }
                    }
                    // Every slide reads travel when its transition starts. A positive value enters
                    // from the right, a negative one from the left, and 0 only fades.
                    if (moded(page)) {
                        slide { p ->
                            ModeContent(p, moded, automatic, two, firstRow, onCompMode, compAuto, compAutoChecking)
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
                        DetailFexPresetRow(generalFexPreset, onGeneralFexPreset, fexMenu)(this)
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

// Auto/manual mode picker, shown only for components that support modes.
@Composable
private fun ModeContent(
    k: String, moded: (String) -> Boolean, automatic: (String) -> Boolean,
    single: Boolean, firstRow: FocusRequester,
    onCompMode: (String, String) -> Unit,
    compAuto: Map<String, List<ComponentUpdater.Status>>,
    compAutoChecking: Boolean,
) {
    // Components without modes emit nothing, not even the heading or bottom padding.
    if (!moded(k)) return
    Column(Modifier.padding(bottom = 14.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        PanelHeading(stringResource(R.string.comp_mode_title))
        // The first value of each triple is the mode string passed to onCompMode.
        val opts = listOf(
            Triple("auto", R.string.common_auto, R.string.comp_mode_auto_detail),
            Triple("manual", R.string.drivers_manual, R.string.comp_mode_manual_detail),
        )
        ModeChoices(
            opts = opts, selected = if (automatic(k)) "auto" else "manual", single = single,
            first = firstRow, onSelect = { onCompMode(k, it) })
        // The status body shows only in automatic mode, using the same check as the selection.
        if (automatic(k)) {
            // Falls back to the raw key when LABEL has no entry; missing statuses become an empty
            // list.
            AutoComponentBody(
                name = ComponentsManager.LABEL[k] ?: k,
                statuses = compAuto[k].orEmpty(), checking = compAutoChecking)
        }
    }
}

/**
 * The choices of a mode picker, as (mode, title, detail) triples: side by side, or one above the
 * other when [single]. The first choice takes [first].
 */
@Composable
private fun ModeChoices(
    opts: List<Triple<String, Int, Int>>,
    selected: String,
    single: Boolean,
    first: FocusRequester,
    onSelect: (String) -> Unit,
) {
    val choice: @Composable (Int, Triple<String, Int, Int>, Modifier) -> Unit = { i, (mode, title, detail), mod ->
        val on = mode == selected
        val shape = RoundedCornerShape(12.dp)
        Column(
            mod
                .then(if (i == 0) Modifier.focusRequester(first) else Modifier)
                .clip(shape)
                .background(if (on) LocalPalette.current.signal.copy(alpha = 0.14f) else MaterialTheme.colorScheme.surfaceVariant)
                .focusGlide(shape)
                .clickable { onSelect(mode) }
                .padding(12.dp),
        ) {
            Text(
                stringResource(title),
                color = if (on) LocalPalette.current.signal else MaterialTheme.colorScheme.onBackground,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(stringResource(detail), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        }
    }
    if (single) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            opts.forEachIndexed { i, o -> choice(i, o, Modifier.fillMaxWidth()) }
        }
    } else {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            opts.forEachIndexed { i, o -> choice(i, o, Modifier.weight(1f)) }
        }
    }
}

/** What the automatic updates did for the component [name]: one row per line it follows. */
@Composable
private fun AutoComponentBody(name: String, statuses: List<ComponentUpdater.Status>, checking: Boolean) {
    val colors = MaterialTheme.colorScheme
    SettingsGroup(stringResource(R.string.comp_auto_title)) {
        if (checking) LinearProgressIndicator(Modifier.fillMaxWidth().height(2.dp))
        if (statuses.isEmpty()) EmptyLine(stringResource(R.string.comp_nothing_stored, name))
        statuses.forEach { st ->
            Column(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp)) {
                Text("${st.line} · ${st.current}", color = colors.onBackground, fontSize = 14.sp)
                if (st.protons.isNotEmpty()) {
                    Text(st.protons.joinToString(", "), color = colors.onSurfaceVariant, fontSize = 12.sp)
                }
                if (st.note.isNotEmpty()) Text(st.note, color = colors.onSurfaceVariant, fontSize = 12.sp)
            }
        }
    }
}

private class AvailableTitle(
    private val protons: ProtonsState,
    private val catalog: List<ComponentsManager.CatalogItem>,
    private val snapshot: ComponentsManager.Snapshot?,
) {
    @Composable
    operator fun invoke(l: String): String =
        if (l == "proton") {
            // Rows that are not installed yet or have an update pending.
            stringResource(R.string.comp_available_count, protons.rows.count { it.installed == null || it.update != null })
        } else {
            // An empty result still renders, with a count of 0.
            stringResource(R.string.comp_nightlies_count, availableRows(l, catalog, snapshot).size)
        }
}

/**
 * One stored build of a component as its installed list shows it: a package ([file]) or an
 * original kept from a Proton ([protonVersion]); [tag] is its short state label.
 */
class InstalledItem(
    val name: String,
    val detail: String,
    val selected: Boolean,
    val removable: Boolean,
    val tag: String?,
    val file: String?,
    val protonVersion: String?,
)

/**
 * The stored builds of component [col] for the Proton of [view]: the originals kept from it,
 * then the stored packages. The one in use is selected and can't be removed; nothing can be
 * removed from a [runtimeManaged] component.
 */
@Composable
internal fun installedFor(
    col: String,
    view: ComponentsManager.ProtonView?,
    snapshot: ComponentsManager.Snapshot?,
    runtimeManaged: Boolean = false,
): List<InstalledItem> {
    val active = view?.components?.get(col)
    val originals = view?.originals.orEmpty().filter { it.comp == col }.map { o ->
        val selected = active?.activeFile == null && o.protonVersion == ComponentsManager.safeName(view!!.proton.version)
        InstalledItem(
            name = stringResource(R.string.comp_original),
            detail = o.protonVersion,
            selected = selected,
            removable = !selected && !runtimeManaged,
            tag = stringResource(if (selected) R.string.comp_tag_in_use else R.string.comp_tag_original),
            file = null,
            protonVersion = o.protonVersion,
        )
    }
    val packages = snapshot?.packages.orEmpty().filter { it.comp == col }.map { p ->
        val selected = active?.activeFile != null && ComponentsManager.safeName(active.activeFile) == p.file
        InstalledItem(
            name = p.file.removeSuffix(".wcp"),
            detail = stringResource(R.string.common_size_mb, p.size / 1_048_576.0),
            selected = selected,
            removable = !selected && !runtimeManaged,
            tag = when {
                selected -> stringResource(R.string.comp_tag_in_use)
                active?.queued != null && ComponentsManager.safeName(active.queued) == p.file -> stringResource(R.string.comp_next_queued)
                else -> stringResource(R.string.comp_tag_stored)
            },
            file = p.file,
            protonVersion = null,
        )
    }
    return originals + packages
}

/**
 * The catalog builds of [kind] not stored yet, each with its nightly counterpart when it has one.
 * With a Proton folder name ([protonDir]), FEX builds are kept to that Proton's flavour.
 */
internal fun availableRows(
    kind: String,
    catalog: List<ComponentsManager.CatalogItem>,
    snapshot: ComponentsManager.Snapshot?,
    protonDir: String? = null,
): List<Pair<ComponentsManager.CatalogItem, ComponentsManager.CatalogItem?>> {
    val stored = snapshot?.packages.orEmpty().map { it.file }.toSet()
    val items = catalog.filter { it.comp == kind }.filter {
        protonDir == null || kind != "fex" || ComponentsManager.bionicFex(it.file) == ComponentsManager.bionicTool(protonDir)
    }
    val nightlies = ComponentsManager.nightlyPairs(items)
    return items.filter { !it.nightly && ComponentsManager.safeName(it.file) !in stored }.map { it to nightlies[it] }
}
