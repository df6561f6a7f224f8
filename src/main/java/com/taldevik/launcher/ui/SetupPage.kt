/*
 * Builds the Settings rail page: a section bar with search, above a scrolling column that shows
 * either search results or the groups of one section. The section index, the query and the search
 * mode are saved across recreation. Requests from other screens arrive as SetupTabs fields, which
 * are applied and then cleared. Each section is a private composable that reads its values from
 * FrontEndState or straight from the preference stores. It writes through FrontEndActions or those
 * stores, and uses remembered local state or a revision counter where no outer state holds the
 * value.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.taldevik.launcher.R
import com.taldevik.launcher.core.AppUiPrefs
import com.taldevik.launcher.core.PhantomProcessLimit
import com.taldevik.launcher.gpu.GpuInfo
import com.taldevik.launcher.gpu.SystemVulkanDriver
import com.taldevik.launcher.input.ControllerPrefs
import com.taldevik.launcher.session.SessionPrefs

/**
 * The Settings rail page: the section chips with the search pill, then the groups of the chosen
 * [SettingsSection]. [performance] draws the performance page (the activity's host) around the
 * memory rows it is given; [requestWirelessAdbFix] opens the wireless debugging fix (false: from
 * the settings, not the gate).
 */
@Composable
fun SetupPage(
    s: FrontEndState,
    a: FrontEndActions,
    modifier: Modifier,
    requestChildProcessToggle: () -> Unit = {},
    requestWirelessAdbFix: (Boolean) -> Unit = {},
    performance: @Composable (memory: @Composable () -> Unit) -> Unit = { it() },
) {
    val ctx = LocalContext.current
    val host = rememberMenuHost()
    val sections = SettingsSection.entries
    val tab = rememberSaveable { mutableStateOf(0) }
    val query = rememberSaveable { mutableStateOf("") }
    val searching = rememberSaveable { mutableStateOf(false) }
    val fromHistory = remember { mutableStateOf(false) }
    // One focus requester per section chip, created once and handed to the section bar.
    val chipFocus = remember { List(sections.size) { FocusRequester() } }
    // Other screens ask for a section through SetupTabs (the Play button's "needs you", the rail).
    LaunchedEffect(SetupTabs.openSection) {
        SetupTabs.openSection?.let {
            // indexOf gives -1 for a section missing from entries; the clamp at the section switch
            // then turns that into index 0.
            tab.value = sections.indexOf(it)
            searching.value = false
            SetupTabs.openSection = null
        }
    }
    // Runs once when the page enters composition: it loads the search history and applies the
    // one-shot overview and launcher requests. The launcher request is applied second, so with
    // both flags set the launcher section wins; both flags are cleared either way.
    LaunchedEffect(Unit) {
        SettingsSearchHistory.load(ctx)
        if (SetupTabs.openOverview) tab.value = sections.indexOf(SettingsSection.OVERVIEW)
        if (SetupTabs.openLauncher) tab.value = sections.indexOf(SettingsSection.LAUNCHER)
        SetupTabs.openOverview = false
        SetupTabs.openLauncher = false
    }
    val labels = sections.map { stringResource(it.title) }
    // A search that led somewhere is kept in the history.
    val keepSearch = { if (query.value.isNotBlank()) SettingsSearchHistory.add(ctx, query.value.trim()) }
    val bar = SectionBarContent(query, searching, keepSearch, fromHistory, labels, chipFocus, { tab.value = it }, tab)
    Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(Modifier.fillMaxWidth().padding(bottom = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            bar(Modifier.weight(1f))
        }
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Results replace the section only while searching with a non-blank query; a query of
            // only spaces shows the current section.
            if (searching.value && query.value.isNotBlank()) {
                // Hidden entries are listed only while developer tools are on. Opening a result
                // selects its section, leaves search and empties the query, so that section shows
                // at once.
                SettingsSearchResults(
                    query.value, includeHidden = DeveloperTools.on,
                    onSearched = keepSearch,
                    onOpen = { section ->
                        tab.value = sections.indexOf(section)
                        searching.value = false
                        query.value = ""
                    },
                )
            } else {
                // The index comes from restored state and may be -1 from indexOf, so it is
                // clamped: -1 becomes 0 and shows the first section.
                when (sections[tab.value.coerceIn(0, sections.lastIndex)]) {
                    SettingsSection.OVERVIEW -> OverviewSection(host, s, a, requestWirelessAdbFix)
                    // The performance page from the caller wraps the memory group. Its wireless
                    // debugging fix is opened with false, which marks the settings as the source
                    // rather than the gate.
                    SettingsSection.PERFORMANCE -> performance {
                        MemoryGroup(s, a, host) { requestWirelessAdbFix(false) }
                    }
                    SettingsSection.CONTROLLER -> ControllerSection(host)
                    SettingsSection.GLASSES -> GlassesSetupPanel()
                    SettingsSection.LAUNCHER -> LauncherSection(host, s, a)
                    SettingsSection.DEVELOPER -> DiagnosticsSection(host, s, a)
                }
            }
        }
    }
}

/** The checks (runtime, account, process limit, GPU) and the Steam integration. */
@Composable
private fun OverviewSection(host: MenuHost, s: FrontEndState, a: FrontEndActions, requestWirelessAdbFix: (Boolean) -> Unit) {
    val ctx = LocalContext.current
    val palette = LocalPalette.current
    val colors = MaterialTheme.colorScheme
    // The account check counts as signed in whenever an offline account is present.
    val signedIn = s.offlineAccount != null
    val limitBlocks = PhantomProcessLimit.blocksSteam(s.phantomProcessStatus)
    val showLimitDetails = rememberSaveable { mutableStateOf(false) }
    val limitBusy = remember { mutableStateOf(false) }
    val limitMessage = remember { mutableStateOf<String?>(null) }
    // Once the runtime is ready, the runtime row offers a repair instead of the setup.
    val runtimeLabel = stringResource(if (s.ready) R.string.runtime_repair else R.string.setup_runtime)
    // GPU detection runs once each time the section enters composition, not on every
    // recomposition.
    val gpu = remember { GpuInfo.detect() }
    SettingsGroup(stringResource(R.string.setup_tab_overview)) {
        // Each check receives a Boolean named more and is handed to SetupCheckedItems together
        // with the visibility list below, matched by position.
        val checks: List<@Composable (Boolean) -> Unit> = listOf(
            { more -> RuntimeCheckRow(s, palette, runtimeLabel, a, colors)(more) },
            { more -> SetupAccountCheck(s, signedIn, more) },
            { more ->
                LimitCheckBody(limitBlocks, s, ctx, this, palette, showLimitDetails, a, colors,
                    { gameplay ->
                        // Applied over the paired ADB link; the answer is text, empty on success.
                        limitBusy.value = true
                        // Busy is set and any old message is cleared before the call. The callback
                        // clears busy, turns an empty reply into no message and refreshes the
                        // process status, so the row shows the new state.
                        limitMessage.value = null
                        a.onSetPhantomProcessLimit(gameplay) { message ->
                            limitBusy.value = false
                            limitMessage.value = message.ifEmpty { null }
                            a.onRefreshPhantomStatus()
                        }
                    }, limitBusy, limitMessage)(more)
            },
            { more -> GpuCheckLambda(gpu.support != GpuInfo.Support.UNSUPPORTED || s.vkBridge, gpu, s, ctx, SystemVulkanDriver.gpuName(), s.vkBridge, a)(more) },
        )
        // The limit row is shown only where Android has the monitor at all.
        SetupCheckedItems(checks, listOf(true, true, PhantomProcessLimit.hasDeveloperToggle() || limitBlocks, true))
    }
    SteamIntegrationGroup(
        s.integration,
        s.integrationFocus,
        onFeature = a.onIntegration,
        onAppInfo = a.onIntegrationAppInfo,
        onLocation = a.onIntegrationLocation,
        collapsible = true,
    )
}

/** The controller options and the stylus. */
@Composable
private fun ControllerSection(host: MenuHost) {
    val ctx = LocalContext.current
    // revision is the cache key for both reads below. Each write bumps it, so the controller and
    // pen prefs are read again and the page shows what was stored.
    val revision = remember { mutableIntStateOf(0) }
    val controller = remember(revision.intValue) { ControllerPrefs.read(ctx) }
    SettingsGroup(stringResource(R.string.setup_tab_controller)) {
        with(ControllerSettingsContent(host, ctx, controller) { revision.intValue++ }) { invoke() }
    }
    val pen = remember(revision.intValue) { SessionPrefs.pen(ctx) }
    PenSettingsGroup(host, pen) { key, value ->
        SessionPrefs.setPenSetting(ctx, key, value)
        revision.intValue++
    }
}

/** Home, display and input; look; tabs; downloads; art. */
@Composable
private fun LauncherSection(host: MenuHost, s: FrontEndState, a: FrontEndActions) {
    val ctx = LocalContext.current
    // These values are read from the stored prefs once and then kept in local state handed to
    // DeviceSettingsContent, so recomposition does not read them again.
    val hideHomeFromRecents = remember { mutableStateOf(AppUiPrefs.hideHomeFromRecents(ctx)) }
    val steamOrientation = remember { mutableStateOf(SessionPrefs.orientation(ctx, "steam")) }
    val desktopOrientation = remember { mutableStateOf(SessionPrefs.orientation(ctx, "desktop")) }
    // Each edit flag shows its text dialog while it is true. The dialog's last lambda sets the
    // flag back to false, which removes the dialog.
    val editPrefix = remember { mutableStateOf(false) }
    val editProxy = remember { mutableStateOf(false) }
    val editSgdbKey = remember { mutableStateOf(false) }
    DeviceSettingsContent(host, s, a, ctx, hideHomeFromRecents, steamOrientation, desktopOrientation)()
    SettingsGroup(stringResource(R.string.setup_group_look)) {
        LookGroupContent(s, true, host, a)(this)
    }
    TabsSettingsGroup(host, s, a)
    DownloadSettingsGroup(host, s, a, editPrefix, editProxy)
    SetupArtGroup(host, s, a, editSgdbKey)
    if (editPrefix.value) {
        TextEntryDialog(
            stringResource(R.string.setup_download_prefix), s.downloadPrefix, false,
            stringResource(R.string.common_ok), a.onDownloadPrefix, { editPrefix.value = false },
        )
    }
    if (editProxy.value) {
        TextEntryDialog(
            stringResource(R.string.setup_download_proxy), s.downloadProxy, false,
            stringResource(R.string.common_ok), a.onDownloadProxy, { editProxy.value = false },
        )
    }
    // The key dialog opens with an empty field rather than a stored value.
    if (editSgdbKey.value) {
        TextEntryDialog(
            stringResource(R.string.mode_sgdb_key), "", false,
            stringResource(R.string.common_ok), a.onSgdbKey, { editSgdbKey.value = false },
        )
    }
}

/** Logs and diagnostics, resetting the settings, and the switch for the developer tools and their preview rows. */
@Composable
private fun DiagnosticsSection(host: MenuHost, s: FrontEndState, a: FrontEndActions) {
    val ctx = LocalContext.current
    SettingsGroup(stringResource(R.string.setup_tab_diagnostics)) {
        LogsRows(host, s, a)(this)
        ResetSettingsRow(a)(this)
        // The key "developer-tools" also serves as the row's test tag, and changing the toggle
        // writes through DeveloperTools.set.
        ToggleRow(
            host, "developer-tools", stringResource(R.string.dev_tools_show), stringResource(R.string.dev_tools_hint),
            DeveloperTools.on,
        ) { DeveloperTools.set(ctx, it) }
        // The preview rows are composed only while developer tools are on, so they appear only
        // while the toggle above is on.
        if (DeveloperTools.on) DevPreviewRows(host, ctx)(this)
    }
}
