/*
 * Builds the Look section of the settings screen in Compose. It covers the theme, the colour
 * controls of particular themes, app scale, launcher icon, animations, rail labels, language and
 * stores. Most rows read values from FrontEndState and report changes through FrontEndActions
 * callbacks. The theme colour rows instead write straight to Themes with the current context. Each
 * colour picker dialog is driven by remembered local state that is cleared on dismiss or apply,
 * while menus coordinate through the single MenuHost.open value.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.taldevik.launcher.core.AppLanguage
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource

import com.taldevik.launcher.LauncherIcon
import com.taldevik.launcher.R
import com.taldevik.launcher.core.AppUiPrefs

/** Theme, app scale, icon, animations, rail labels, language and stores. */
internal class LookGroup(
    private val s: FrontEndState,
    private val h: MenuHost,
    private val a: FrontEndActions,
) {
    /**
     * Rows are emitted in a fixed order inside one SettingsGroup. The theme-specific rows depend
     * on s.theme, so changing the theme adds or removes them on the next recomposition.
     */
    @Composable
    operator fun invoke() = SettingsGroup(stringResource(R.string.setup_group_look)) {
        SettingsRow(
            stringResource(R.string.setup_theme),
            stringResource(R.string.setup_theme_hint)
        ) {
            // Builds the theme row content object and invokes it at once, so it composes inside
            // this row's slot.
            ThemeRowContent(s, h, a)()
        }
        // Extra rows only for the themes that use them
        if (s.theme == "inner_gamer") RgbSpeedRow()
        if (s.theme == "gradient") GradientColorRows()
        // App scale; 100 is labelled as the default
        ChoiceRow(
            h, "app-scale", stringResource(R.string.setup_app_scale), stringResource(
                R.string.setup_app_scale_hint
            ), AppUiPrefs.scales.map {
                // Each scale becomes a (value, label) pair, and the scale is passed as the format
                // argument to whichever string is chosen. For example, 100 uses
                // setup_app_scale_default and 90 uses ctrl_percent with 90.
                it to stringResource(
                    if (it == 100) R.string.setup_app_scale_default
                    else R.string.ctrl_percent, it
                )
            }, s.appScale, onChange = a.onAppScale
        )
        // Each icon option is mapped from (id, string resource) to (id, resolved label). This row
        // has no hint.
        ChoiceRow(
            h, "launcher-icon", stringResource(R.string.setup_launcher_icon), null,
            options = LauncherIcon.options.map { it.first to stringResource(it.second) },
            selected = s.launcherIcon, onChange = a.onLauncherIcon
        )
        ToggleRow(
            h, "launcher-animations", stringResource(R.string.setup_animations), null,
            checked = s.animationsEnabled, onChange = a.onAnimationsEnabled
        )
        // Load the saved rail-label setting once
        val context = LocalContext.current
        // The return value is discarded, so load runs only for its effect, before RailLabels.shown
        // is read below. The keyless remember repeats it only when this group re-enters
        // composition.
        remember { RailLabels.load(context) }
        // The onChange lambda is remembered per context, so recompositions reuse the same
        // callback, which persists the choice through RailLabels.set.
        ToggleRow(
            h,
            "rail-labels",
            stringResource(R.string.setup_rail_labels),
            stringResource(R.string.setup_rail_labels_hint),
            checked = RailLabels.shown,
            onChange = remember(context) { { on: Boolean -> RailLabels.set(context, on) } }
        )
        // The language menu shares the MenuHost with the other menus, so only the menu whose key
        // is in host.open is shown.
        LanguageRow(h, s.language, a.onLanguage)
        ToggleRow(
            h, "show-stores", stringResource(R.string.setup_stores), null,
            checked = s.gameStoresEnabled, onChange = a.onGameStoresEnabled
        )
    }
}

/** The theme menu: one entry per built-in palette; picking one closes the menu. */
@Composable
internal fun ThemeOptions(state: FrontEndState, actions: FrontEndActions, host: MenuHost) {
    // The menu is closed by clearing host.open before onTheme runs, so the theme change recomposes
    // with no menu open.
    Themes.all.forEach { p ->
        MenuItem(
            stringResource(p.label),
            selected = p.id == state.theme,
            detail = stringResource(p.detail),
            onClick = {
                host.open = null
                actions.onTheme(p.id)
            },
        )
    }
}

/** Cycle speed of the inner gamer (and custom RGB) colours, 1..[Themes.RGB_SPEEDS]. */
@Composable
internal fun RgbSpeedRow() {
    // The speed is persisted only when the slider commits a value, in whole steps from 1 to
    // Themes.RGB_SPEEDS.
    val context = LocalContext.current
    SliderRow(
        title = stringResource(R.string.theme_rgb_speed),
        hint = stringResource(R.string.theme_rgb_speed_hint),
        value = Themes.rgbSpeed,
        range = 1..Themes.RGB_SPEEDS,
        step = 1,
        enabled = true,
        format = { it.toString() },
        onCommit = { Themes.setRgbSpeed(context, it) },
    )
}

/**
 * The two colours of the gradient theme. [picking] is 0 while no picker is open, 1 while the
 * primary colour is picked and 2 for the secondary one.
 */
@Composable
internal fun GradientColorRows() {
    val context = LocalContext.current
    val (primary, secondary) = Themes.gradientColors
    // The picker state survives recomposition. The lambdas that set it are remembered without keys
    // because the state object itself never changes.
    val picking = remember { mutableIntStateOf(0) }
    val primaryLabel = stringResource(R.string.theme_gradient_primary)
    val secondaryLabel = stringResource(R.string.theme_gradient_secondary)
    SettingsRow(stringResource(R.string.theme_gradient)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ColorCube(Color(primary), primaryLabel, null, remember { { picking.intValue = 1 } })
            // The secondary colour tile is built by a separate content object that receives the
            // same picking state.
            GradientColorRowsContent(secondary, secondaryLabel, picking)()
        }
    }
    // A non-zero picking value opens a single dialog; first decides which label and starting
    // colour it uses.
    if (picking.intValue != 0) {
        val first = picking.intValue == 1
        // Applying replaces only the edited colour and keeps the other one from this composition.
        // For example, with picking at 1, setGradient receives the new colour and the current
        // secondary.
        ColorPickerDialog(
            title = if (first) primaryLabel else secondaryLabel,
            initial = if (first) primary else secondary,
            onDismiss = { picking.intValue = 0 },
            onApply = { c ->
                if (first) Themes.setGradient(context, c, secondary) else Themes.setGradient(context, primary, c)
                picking.intValue = 0
            },
        )
    }
}

/** The custom theme: the RGB cycle switch and one colour tile per palette colour. */
@Composable
internal fun CustomColorRows() {
    val context = LocalContext.current
    val colors = Themes.customColors
    val rgb = Themes.customRgbEnabled
    SettingsRow(
        stringResource(R.string.theme_custom_rgb),
        stringResource(R.string.theme_custom_rgb_hint),
    ) {
        androidx.compose.material3.Switch(checked = rgb, onCheckedChange = { Themes.setCustomRgbEnabled(context, it) })
    }
    // The speed slider is shown only while the RGB cycle is on.
    if (rgb) RgbSpeedRow()
    // key, label, current colour; while RGB cycles, primary and signal follow the hue.
    val rows = listOf(
        Triple("background", R.string.theme_custom_background, colors.background),
        Triple("surface", R.string.theme_custom_surface, colors.surface),
        Triple("surfaceVariant", R.string.theme_custom_surface_variant, colors.surfaceVariant),
        Triple("line", R.string.theme_custom_line, colors.line),
        Triple("onBackground", R.string.theme_custom_on_background, colors.onBackground),
        Triple("onSurfaceVariant", R.string.theme_custom_on_surface_variant, colors.onSurfaceVariant),
        Triple("primary", R.string.theme_custom_primary, colors.primary),
        Triple("onPrimary", R.string.theme_custom_on_primary, colors.onPrimary),
        Triple("signal", R.string.theme_custom_signal, colors.signal),
        Triple("good", R.string.theme_custom_good, colors.good),
        Triple("error", R.string.theme_custom_error, colors.error),
        Triple("warning", R.string.theme_custom_warning, colors.warning),
    )
    // Holds the key of the colour being edited, or null while no dialog is open.
    var picking by remember { mutableStateOf<String?>(null) }
    rows.forEach { (key, label, color) ->
        val locked = rgb && (key == "primary" || key == "signal")
        val title = stringResource(label)
        SettingsRow(title, if (locked) stringResource(R.string.theme_custom_rgb_locked) else null) {
            ColorCube(Color(color), title, null) { if (!locked) picking = key }
        }
    }
    // The dialog opens only when picking matches a row key. A null key finds no row, so nothing is
    // shown.
    rows.firstOrNull { it.first == picking }?.let { (key, label, color) ->
        ColorPickerDialog(
            title = stringResource(label),
            initial = color,
            onDismiss = { picking = null },
            onApply = {
                Themes.setCustomColor(context, key, it)
                picking = null
            },
        )
    }
}

/** The accent colour of the true black theme. */
@Composable
internal fun HighlightColorRow() {
    val context = LocalContext.current
    // True while the highlight picker dialog is open. Both dismissing and applying reset it.
    var picking by remember { mutableStateOf(false) }
    val title = stringResource(R.string.theme_true_black_highlight)
    SettingsRow(title, stringResource(R.string.theme_true_black_highlight_hint)) {
        ColorCube(Color(Themes.trueBlackHighlight), title, null) { picking = true }
    }
    if (picking) {
        ColorPickerDialog(
            title = title,
            initial = Themes.trueBlackHighlight,
            onDismiss = { picking = false },
            onApply = {
                Themes.setTrueBlackHighlight(context, it)
                picking = false
            },
        )
    }
}

/** The app language: a chip showing [chosen] ("" = the system's) and its menu. */
@Composable
internal fun LanguageRow(host: MenuHost, chosen: String, onPick: (String) -> Unit) {
    val systemLabel = stringResource(R.string.setup_language_system)
    // The chip's expanded look and the menu's visibility both come from whether host.open names
    // this menu.
    val open = host.open == "language"
    SettingsRow(stringResource(R.string.setup_language)) {
        Box {
            // The label is the system label when chosen equals AppLanguage.SYSTEM; otherwise it is
            // the language's native name.
            ValueChip(
                if (chosen == AppLanguage.SYSTEM) systemLabel else AppLanguage.nativeName(chosen),
                open,
                onClick = { host.open = if (open) null else "language" },
            )
            AnchoredMenu(
                open,
                { if (host.open == "language") host.open = null },
                stringResource(R.string.setup_language),
            ) { first ->
                LanguageRowMenuContent(systemLabel, chosen, host, onPick)(this, first)
            }
        }
    }
}
