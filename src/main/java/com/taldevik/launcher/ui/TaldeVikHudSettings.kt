/*
 * Builds the Compose settings screen for the performance HUD. The main composable reads a string
 * config map from DrawerActions, lays the rows out in groups, and sends each change back as a
 * string through the DrawerActions callbacks. Flags are stored as "1" or "0" and numbers as
 * decimal text; the small helpers near the end decode and encode them. When the HUD is off, the
 * function returns after the GPU clock and bottom-strip groups. Bottom-strip choices are read from
 * and written to SessionPrefs directly and kept in local state.
 */
package com.taldevik.launcher.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp

import com.taldevik.launcher.R
import com.taldevik.launcher.hud.TaldeVikHudSize
import com.taldevik.launcher.session.GpuClockPin
import com.taldevik.launcher.session.SessionPrefs
import com.taldevik.launcher.session.StripMetric

/** Metrics that can be toggled on the bottom strip. */
private val BOTTOM_STRIP_ROWS = listOf(
    StripMetric.ENGINE to R.string.hud_metric_engine,
    StripMetric.GRAPH to R.string.hud_metric_graph,
    StripMetric.LOWS to R.string.bottom_strip_lows,
    StripMetric.LOW001 to R.string.hud_metric_low001,
    StripMetric.GPU to R.string.hud_metric_gpu,
    StripMetric.GPU_TEMP to R.string.hud_metric_gpu_temp,
    StripMetric.CPU to R.string.hud_metric_cpu,
    StripMetric.CPU_TEMP to R.string.bottom_strip_cpu_temp,
    StripMetric.VRAM to R.string.hud_metric_vram,
    StripMetric.RAM to R.string.hud_metric_ram,
    StripMetric.CLOCK to R.string.hud_metric_clock,
)

/** HUD config keys and the labels of their metrics. */
private val METRICS = listOf(
    HudMetric("showGpuModel", R.string.hud_metric_gpu_model),
    HudMetric("showGPULoad", R.string.hud_metric_gpu),
    HudMetric("showCPUUsage", R.string.hud_metric_cpu),
    HudMetric("showPerCore", R.string.hud_metric_per_core),
    HudMetric("showTemp", R.string.hud_metric_temp),
    HudMetric("showBatteryTemp", R.string.drawer_hud_battery),
    HudMetric("showGpuTemp", R.string.hud_metric_gpu_temp),
    HudMetric("showVram", R.string.hud_metric_vram),
    HudMetric("showRAM", R.string.hud_metric_ram),
    HudMetric("showSwap", R.string.hud_metric_swap),
    HudMetric("showBattery", R.string.hud_metric_battery),
    HudMetric("showBatteryTime", R.string.hud_metric_battery_time),
    HudMetric("showPower", R.string.hud_metric_power),
    HudMetric("showFPS", R.string.drawer_hud_fps),
    HudMetric("showFPSGraph", R.string.hud_metric_graph),
    HudMetric("showLatency", R.string.hud_metric_latency),
    HudMetric("showAvg", R.string.hud_metric_avg),
    HudMetric("showLow1", R.string.hud_metric_low1),
    HudMetric("showLow01", R.string.hud_metric_low01),
    HudMetric("showLow001", R.string.hud_metric_low001),
    HudMetric("showEngine", R.string.hud_metric_engine),
    HudMetric("showDisplay", R.string.hud_metric_display),
    HudMetric("showHdr", R.string.hud_metric_hdr),
    HudMetric("showNet", R.string.hud_metric_network),
    HudMetric("showResolution", R.string.hud_metric_resolution),
    HudMetric("showProton", R.string.hud_metric_proton),
    HudMetric("showSession", R.string.hud_metric_session),
    HudMetric("showClock", R.string.hud_metric_clock),
)

/**
 * Emits up to seven groups in a fixed order: the HUD switch and layout group, GPU clock, bottom
 * strip, appearance, readings, temperatures and maintenance. The first three do not depend on the
 * HUD switch; the remaining ones appear only while actions.hudOn is true. track turns each row id
 * into the Modifier passed to that row.
 */
@Composable
internal fun TaldeVikHudSettings(host: MenuHost, actions: DrawerActions, track: (String) -> Modifier) {
    // Rows read their values straight from this map on each composition and keep no copy of their
    // own. A change therefore shows once actions.hudConfig carries the new value.
    val config = actions.hudConfig
    val ctx = LocalContext.current
    // Seeded once from SessionPrefs and kept across recompositions because remember has no keys.
    // Later pref changes made elsewhere are not reread while this composable stays on screen.
    var autoHide by remember {
        mutableStateOf(SessionPrefs.hudOnlyDuringGame(ctx))
    }

    // ── Performance HUD ───────────────────────────────────────────────────────
    SettingsGroup(
        title = stringResource(R.string.drawer_hud),
        action = stringResource(if (actions.hudOn) R.string.widgets_on else R.string.widgets_off),
        id = "performance-hud",
    ) {
        // The master switch. Its checked state comes from actions.hudOn, so the rows below appear
        // or vanish as that value changes.
        ToggleRow(
            host, "hud", stringResource(R.string.drawer_hud), null,
            checked = actions.hudOn, modifier = track("hud"), onChange = actions.onHud,
        )
        if (actions.hudOn) {
            // Auto-hide: show the HUD only while a game runs.
            ToggleRow(
                host, "hud-only-during-game",
                stringResource(R.string.hud_only_during_game),
                stringResource(R.string.hud_only_during_game_hint),
                checked = autoHide,
                modifier = track("hud-only-during-game"),
                onChange = remember(actions) {
                    { v: Boolean ->
                        autoHide = v
                        // The local value is set first because the row's checked state reads
                        // autoHide, not actions. The switch therefore moves right away, whatever
                        // the callback does.
                        actions.onHudOnlyDuringGame(v)
                    }
                },
            )
        }
        // These rows show only while the HUD is on. In the hold choice below, any stored value
        // other than "lock", including a missing key, is treated as "collapse".
        if (actions.hudOn) {
            // HUD layout preset.
            val size = TaldeVikHudSize.from(config["hudSize"])
            // TaldeVikHudSize.from parses the stored hudSize, and a choice is written back as
            // value.token. Only SIDE_STRIP swaps in its own hint text; every other size uses the
            // general hint.
            ChoiceRow(
                host,
                "hud-size",
                stringResource(R.string.hud_size),
                stringResource(
                    if (size == TaldeVikHudSize.SIDE_STRIP) R.string.hud_size_side_strip_hint
                    else R.string.hud_size_hint,
                ),
                listOf(
                    TaldeVikHudSize.FULL to stringResource(R.string.hud_size_full),
                    TaldeVikHudSize.TILES to stringResource(R.string.hud_size_tiles),
                    TaldeVikHudSize.PILL to stringResource(R.string.hud_size_pill),
                    TaldeVikHudSize.MINIMAL to stringResource(R.string.hud_size_minimal),
                    TaldeVikHudSize.MEGA to stringResource(R.string.hud_size_mega),
                    TaldeVikHudSize.STRIP to stringResource(R.string.hud_size_strip),
                    TaldeVikHudSize.SIDE_STRIP to stringResource(R.string.hud_size_side_strip),
                ),
                selected = size,
                modifier = track("hud-size"),
                onChange = remember(actions) { { value: TaldeVikHudSize -> actions.onHudSetting("hudSize", value.token) } },
            )
            // Hold behaviour: collapse or lock.
            ChoiceRow(
                host,
                "hud-hold",
                stringResource(R.string.hud_hold),
                null,
                listOf(
                    "collapse" to stringResource(R.string.hud_hold_collapse),
                    "lock" to stringResource(R.string.hud_hold_lock),
                ),
                selected = if (config["hudHold"] == "lock") "lock" else "collapse",
                modifier = track("hud-hold"),
                onChange = remember(actions) { { value: String -> actions.onHudSetting("hudHold", value) } },
            )
            // isOn is true only for an exact "1", so a missing key shows as unlocked. flag writes
            // the choice back as "1" or "0".
            ToggleRow(
                host, "hud-locked", stringResource(R.string.hud_locked),
                stringResource(R.string.hud_locked_hint),
                checked = isOn(config, "hudLocked"), modifier = track("hud-locked"),
                onChange = remember(actions) { { v: Boolean -> actions.onHudSetting("hudLocked", flag(v)) } },
            )
            // Uses the same "1"/"0" flag encoding as the lock toggle.
            ToggleRow(
                host, "hud-snap", stringResource(R.string.hud_snap),
                stringResource(R.string.hud_snap_hint),
                checked = isOn(config, "hudSnap"), modifier = track("hud-snap"),
                onChange = remember(actions) { { v: Boolean -> actions.onHudSetting("hudSnap", flag(v)) } },
            )
        }
    }

    // Shown whenever GpuClockPin.supported is true, even with the HUD off, because it comes before
    // the early return.
    if (GpuClockPin.supported) {
        GpuClockGroup(host, actions.gpuClockPin, track("gpuclock"), actions.onGpuClockPin)
    }

    // ── Bottom strip ─────────────────────────────────────────────────────────
    if (actions.dashboardAvailable && actions.secondScreenDisplays.isNotEmpty()) {
        // Needs a dashboard and at least one second-screen display. Like the GPU clock group, it
        // does not depend on the HUD switch.
        BottomStripSettings(host, track)
    }

    // Everything after this point is skipped while the HUD is off, so the appearance, readings,
    // temperature and maintenance groups disappear together.
    if (!actions.hudOn) return

    // ── Appearance ──────────────────────────────────────────────────────────
    SettingsGroup(
        title = stringResource(R.string.hud_group_look),
        id = "performance-hud-look",
    ) {
        // intOr falls back to 100 when hudScale is missing or not an integer. For example, "abc"
        // shows 100%. The slider moves in steps of 5 from 50 to 150 and stores the value as
        // decimal text.
        SliderRow(
            labelText = stringResource(R.string.hud_scale),
            supportingText = null,
            value = intOr(config, "hudScale", 100),
            range = 50..150,
            step = 5,
            display = remember { { v: Int -> "$v%" } },
            modifier = track("hud-scale"),
            onChange = remember(actions) { { v: Int -> actions.onHudSetting("hudScale", v.toString()) } },
        )
        // Opacity defaults to 80, runs from 0 to 100 in steps of 5, and is stored as decimal text.
        SliderRow(
            labelText = stringResource(R.string.drawer_hud_opacity),
            supportingText = null,
            value = intOr(config, "hudOpacity", 80),
            range = 0..100,
            step = 5,
            display = remember { { v: Int -> "$v%" } },
            modifier = track("hud-opacity"),
            onChange = remember(actions) { { v: Int -> actions.onHudSetting("hudOpacity", v.toString()) } },
        )
        // A missing hudColor selects "mid". A stored value is passed through unchanged, so a
        // string outside soft, mid and vivid matches none of the options.
        ChoiceRow(
            host, "hud-color", stringResource(R.string.drawer_hud_color), null,
            listOf(
                "soft" to stringResource(R.string.hud_color_soft),
                "mid" to stringResource(R.string.hud_color_mid),
                "vivid" to stringResource(R.string.hud_color_vivid),
            ),
            selected = config["hudColor"] ?: "mid",
            modifier = track("hud-color"),
            onChange = remember(actions) { { c: String -> actions.onHudSetting("hudColor", c) } },
        )
        // Edge outline strength, then its colour: neutral gray or the theme accent.
        SliderRow(
            labelText = stringResource(R.string.hud_outline),
            supportingText = null,
            value = intOr(config, "hudOutline", 40),
            range = 0..100,
            step = 10,
            modifier = track("hud-outline"),
            onChange = remember(actions) { { v: Int -> actions.onHudSetting("hudOutline", v.toString()) } },
        )
        // Only an exact "0" selects gray. A missing key or any other value selects the theme
        // accent "1".
        ChoiceRow(
            host, "hud-outline-color",
            stringResource(R.string.hud_outline_color), null,
            listOf(
                "0" to stringResource(R.string.hud_outline_gray),
                "1" to stringResource(R.string.hud_outline_theme),
            ),
            selected = if (config["hudOutlineAccent"] == "0") "0" else "1",
            modifier = track("hud-outline-color"),
            onChange = remember(actions) { { c: String -> actions.onHudSetting("hudOutlineAccent", c) } },
        )
        // Uses the usual "1"/"0" flag on the fpsDecimal key.
        ToggleRow(
            host, "hud-fps-decimal", stringResource(R.string.hud_metric_decimal), null,
            checked = isOn(config, "fpsDecimal"), modifier = track("hud-fps-decimal"),
            onChange = remember(actions) { { v: Boolean -> actions.onHudSetting("fpsDecimal", flag(v)) } },
        )
        // Writes showClock, a key that METRICS also lists, with the same flag encoding.
        ToggleRow(
            host, "hud-clock", stringResource(R.string.hud_metric_clock), null,
            checked = isOn(config, "showClock"), modifier = track("hud-clock"),
            onChange = remember(actions) { { v: Boolean -> actions.onHudSetting("showClock", flag(v)) } },
        )
        // Writes showFPSGraph, also listed in METRICS, as "1" or "0".
        ToggleRow(
            host, "hud-graph", stringResource(R.string.hud_metric_graph), null,
            checked = isOn(config, "showFPSGraph"), modifier = track("hud-graph"),
            onChange = remember(actions) { { v: Boolean -> actions.onHudSetting("showFPSGraph", flag(v)) } },
        )
    }

    // ── Readings ────────────────────────────────────────────────────────────
    var editing by remember { mutableStateOf(false) }
    // The readings dialog is open exactly while editing is true. The edit button sets it and the
    // dialog's dismiss clears it.
    SettingsGroup(
        title = stringResource(R.string.hud_group_metrics),
        id = "performance-hud-metrics",
    ) {
        // The click lambda touches only local state, so remember needs no key.
        ActionRow(
            title = stringResource(R.string.hud_group_metrics),
            hint = null,
            actionLabel = stringResource(R.string.common_edit),
            onClick = remember { { editing = true } },
            modifier = track("hud-readings"),
        )
        // The rows the selected HUD size offers.
        val available = TaldeVikHudSize.rowsFor(TaldeVikHudSize.from(config["hudSize"]), config)
        // Shows how many of the readings offered by the current HUD size are on. The list comes
        // from TaldeVikHudSize.rowsFor, using the same size parsing as the layout row.
        SettingsRow(stringResource(R.string.hud_readings_shown), null) {
            // Keys missing from config count as off. For example, if available is [showFPS,
            // showCPUUsage, showRAM] with showFPS "1" and showRAM "0", the text is built from 1
            // and 3.
            Text(
                stringResource(
                    R.string.hud_readings_count,
                    available.count { isOn(config, it) },
                    available.size,
                ),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp,
            )
        }
        // Composed only while editing is true, so it is rebuilt from the current config each time
        // it opens.
        if (editing) {
            // The starting order and the visible set are both the available list as rowsFor
            // returns it. initialOn maps each key through isOn. Save forwards the enabled map and
            // the new order to actions.onHudOrder, and reset is handed over unchanged.
            HudReadingsDialog(
                visible = available,
                initialOrder = available,
                initialOn = available.associateWith { isOn(config, it) },
                onDismiss = remember { { editing = false } },
                onSave = remember(actions) {
                    { enabled: Map<String, Boolean>, order: List<String> -> actions.onHudOrder(enabled, order) }
                },
                onReset = actions.onHudOrderReset,
            )
        }
    }

    // ── Temperature colour bands (CPU / GPU / Battery) ───────────────────────
    // Only when one of the temps is shown.
    if (isOn(config, "showTemp") || isOn(config, "showGpuTemp") || isOn(config, "showBatteryTemp")) {
        // Shown only when at least one of showTemp, showGpuTemp or showBatteryTemp is exactly "1".
        // In the unit row, "f" is matched ignoring case, so "F" also selects Fahrenheit. A missing
        // tempUnit compares unequal and falls to Celsius.
        SettingsGroup(
            title = stringResource(R.string.hud_group_temps),
            id = "performance-hud-temps",
        ) {
            // Celsius / Fahrenheit choice.
            ChoiceRow(
                host, "hud-temp-unit",
                stringResource(R.string.hud_temp_unit), null,
                listOf("c" to "°C", "f" to "°F"),
                selected = if (config["tempUnit"].equals("f", true)) "f" else "c",
                modifier = track("hud-temp-unit"),
                onChange = remember(actions) { { u: String -> actions.onHudSetting("tempUnit", u) } },
            )
            // Bands: Off, Auto or Manual. Encoded into two prefs: tempBands
            // gates colour entirely, tempAuto picks auto vs manual.
            val bands = when {
                // A tempBands of "0" means Off no matter what tempAuto holds.
                config["tempBands"] == "0" -> "0"
                // Manual needs tempBands not "0" and tempAuto exactly "0". With both keys missing
                // the result is Auto ("1"). For example, tempBands missing with tempAuto "0" gives
                // "2".
                config["tempAuto"] == "0" -> "2"
                else -> "1"
            }
            // The shown choice is derived from two keys, so picking an option must rewrite both of
            // them in the callback below.
            ChoiceRow(
                host, "hud-temp-bands",
                stringResource(R.string.hud_temp_bands),
                stringResource(R.string.hud_temp_bands_hint),
                listOf(
                    "0" to stringResource(R.string.hud_temp_bands_off),
                    "1" to stringResource(R.string.hud_temp_bands_auto),
                    "2" to stringResource(R.string.hud_temp_bands_manual),
                ),
                selected = bands,
                modifier = track("hud-temp-bands"),
                onChange = remember(actions) {
                    { v: String ->
                        actions.onHudSetting("tempBands", if (v == "0") "0" else "1")
                        // Off writes tempBands 0 and tempAuto 1. Auto writes 1 and 1, and Manual
                        // writes 1 and 0. Because Off also resets tempAuto to "1", leaving Off
                        // later reads as Auto rather than Manual.
                        actions.onHudSetting("tempAuto", if (v == "2") "0" else "1")
                    }
                },
            )
            // Red-from thresholds only appear when the bands are Manual.
            if (bands == "2") {
                // The CPU red-from threshold defaults to 90 when missing or not an integer. It
                // ranges from 50 to 110 and is stored as decimal text.
                SliderRow(
                    labelText = stringResource(R.string.hud_temp_red_cpu),
                    supportingText = null,
                    value = intOr(config, "tempRedCpu", 90),
                    range = 50..110,
                    display = remember { { v: Int -> "$v°C" } },
                    modifier = track("hud-red-cpu"),
                    onChange = remember(actions) { { v: Int -> actions.onHudSetting("tempRedCpu", v.toString()) } },
                )
                // The GPU threshold uses the same default of 90 and range of 50 to 110 as the CPU
                // slider.
                SliderRow(
                    labelText = stringResource(R.string.hud_temp_red_gpu),
                    supportingText = null,
                    value = intOr(config, "tempRedGpu", 90),
                    range = 50..110,
                    display = remember { { v: Int -> "$v°C" } },
                    modifier = track("hud-red-gpu"),
                    onChange = remember(actions) { { v: Int -> actions.onHudSetting("tempRedGpu", v.toString()) } },
                )
                // The battery threshold defaults to 48 and ranges from 35 to 60.
                SliderRow(
                    labelText = stringResource(R.string.hud_temp_red_battery),
                    supportingText = null,
                    value = intOr(config, "tempRedBat", 48),
                    range = 35..60,
                    display = remember { { v: Int -> "$v°C" } },
                    modifier = track("hud-red-battery"),
                    onChange = remember(actions) { { v: Int -> actions.onHudSetting("tempRedBat", v.toString()) } },
                )
            }
        }
    }

    // ── Maintenance ─────────────────────────────────────────────────────────
    SettingsGroup(
        title = stringResource(R.string.hud_group_more),
        id = "performance-hud-more",
    ) {
        // actions.onHudExport is passed straight through as the click handler.
        ActionRow(
            title = stringResource(R.string.hud_export),
            hint = stringResource(R.string.hud_export_hint),
            actionLabel = stringResource(R.string.hud_export_button),
            onClick = actions.onHudExport,
            modifier = track("hud-export"),
        )
        // actions.onHudReset is passed straight through. This screen then shows whatever config
        // the callbacks yield.
        ActionRow(
            title = stringResource(R.string.hud_reset),
            hint = null,
            actionLabel = stringResource(R.string.hud_reset_button),
            onClick = actions.onHudReset,
            modifier = track("hud-reset"),
        )
    }
}

/**
 * True only for the exact string "1". A null, "0" or "true" all read as off.
 */
private fun isOn(config: Map<String, String>, key: String) = config[key] == "1"
/**
 * A null or non-integer value gives the fallback. For example, "75" gives 75, while "7.5" or a
 * missing key gives the fallback.
 */
private fun intOr(config: Map<String, String>, key: String, fallback: Int) =
    config[key]?.toIntOrNull() ?: fallback
/**
 * The inverse of isOn: true encodes as "1" and false as "0".
 */
private fun flag(v: Boolean) = if (v) "1" else "0"

/** Bottom strip toggle, whether it shows on the tabs, and which metrics appear. */
@Composable
private fun BottomStripSettings(host: MenuHost, track: (String) -> Modifier) {
    // Bottom-strip settings go straight through SessionPrefs with this context rather than through
    // DrawerActions.
    val ctx = LocalContext.current
    // Each of these three values is read from SessionPrefs once and then updated locally alongside
    // every write, so the rows reflect a change without rereading prefs.
    var hud by remember { mutableStateOf(SessionPrefs.bottomHud(ctx)) }
    var onTabs by remember { mutableStateOf(SessionPrefs.bottomStripOnTabs(ctx)) }
    var enabled by remember { mutableStateOf(SessionPrefs.bottomStripMetrics(ctx)) }
    // The group shows every row whether or not the strip is on. Only the enabled flag of the rows
    // below depends on it.
    SettingsGroup(
        title = stringResource(R.string.bottom_hud_group),
        id = "performance-bottom-hud",
    ) {
        // The master switch. Its value gates the tabs row and every metric row through enabled =
        // hud, while their saved choices stay as they are.
        ToggleRow(
            host, "bottom-hud",
            stringResource(R.string.bottom_hud_group), null,
            checked = hud,
            modifier = track("bottom-hud"),
            onChange = remember(ctx) {
                { v: Boolean -> hud = v; SessionPrefs.setBottomHud(ctx, v) }
            },
        )
        // Whether the strip also shows on the tabs.
        ToggleRow(
            host, "bottom-strip-tabs",
            stringResource(R.string.bottom_strip_tabs), null,
            checked = onTabs,
            enabled = hud,
            modifier = track("bottom-strip-tabs"),
            onChange = remember(ctx) {
                { v: Boolean -> onTabs = v; SessionPrefs.setBottomStripOnTabs(ctx, v) }
            },
        )
        // One toggle per BOTTOM_STRIP_ROWS entry, in list order. metric.id builds both the row key
        // and the tracking id, for example "bottom-strip-" followed by that id.
        for ((metric, label) in BOTTOM_STRIP_ROWS) {
            // remember is keyed on metric and ctx, so each row keeps a lambda bound to its own
            // metric.
            ToggleRow(
                host, "bottom-strip-${metric.id}",
                stringResource(label), null,
                checked = metric in enabled,
                enabled = hud,
                modifier = track("bottom-strip-${metric.id}"),
                onChange = remember(metric, ctx) {
                    { v: Boolean ->
                        enabled = if (v) enabled + metric else enabled - metric
                        // The local collection is replaced by a new one with the metric added or
                        // removed, then only that single metric's pref is written.
                        SessionPrefs.setBottomStripMetric(ctx, metric, v)
                    }
                },
            )
        }
    }
}

/** The metric label for a `hudConfig` key, or null for a key not in [METRICS]. */
fun hudMetricLabel(key: String): Int? =
    METRICS.firstOrNull { it.key == key }?.label
