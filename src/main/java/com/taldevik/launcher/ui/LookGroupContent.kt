/*
 * Renders the look settings as rows in a column, reading each shown value from FrontEndState and
 * passing each change to the matching FrontEndActions callback. Rows appear only under conditions:
 * theme sub-rows depend on state.theme, the frost chain needs frostRow, its deeper rows also need
 * launcherFrost, and the soundtrack row needs soundtracksEnabled. Rows that can open menus share
 * one MenuHost. Rail labels are read from and written to RailLabels instead of state.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.LauncherIcon
import com.taldevik.launcher.R
import com.taldevik.launcher.core.AppUiPrefs

/**
 * "Look" group body: theme + theme sub-controls, the frosted launcher background chain,
 * app scale, launcher icon, animations, the low-storage warning, rail labels, language and
 * the soundtrack toggle.
 */
internal class LookGroupContent(
    private val state: FrontEndState,
    private val frostRow: Boolean,
    private val host: MenuHost,
    private val actions: FrontEndActions,
) {
    /**
     * Rows are emitted in call order, so the order below is their top-to-bottom order.
     */
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // The trailing slot builds a ThemeRowContent and invokes it at once, so the theme chip and
        // menu use this group's host.
        SettingsRow(
            title = stringResource(R.string.setup_theme),
            hint = stringResource(R.string.setup_theme_hint),
            trailing = { ThemeRowContent(state, host, actions)() },
        )
        // Since theme is one string, at most one of these four checks matches; for example
        // "gradient" adds only GradientColorRows, and any other id adds no sub-row.
        if (state.theme == "inner_gamer") RgbSpeedRow()
        if (state.theme == "gradient") GradientColorRows()
        if (state.theme == "custom") CustomColorRows()
        if (state.theme == "true_black") HighlightColorRow()
        // frostRow is a constructor value, not state, so it is fixed for this instance.
        if (frostRow) {
            ToggleRow(
                key = "launcher-frost",
                label = stringResource(R.string.setup_frosted_background),
                hint = stringResource(R.string.setup_frosted_background_hint),
                checked = state.launcherFrost,
                host = host,
                onChange = actions.onLauncherFrost,
            )
            // Turning launcherFrost off removes all four rows below, while their values stay in
            // state.
            if (state.launcherFrost) {
                // Percent label formatter shared by both transparency sliders.
                val context = LocalContext.current
                // Keyed on context, this lambda stays the same across recompositions; given 40 it
                // returns ctrl_percent formatted with 40.
                val percentLabel = remember(context) {
                    { v: Int -> context.getString(R.string.ctrl_percent, v) }
                }
                ToggleRow(
                    key = "launcher-frost-wallpaper",
                    label = stringResource(R.string.setup_frosted_wallpaper),
                    hint = null,
                    checked = state.frostWallpaper,
                    host = host,
                    onChange = actions.onFrostWallpaper,
                )
                // Range 0..100 with step 10 gives eleven positions; when frostWallpaper is off the
                // slider is still shown but disabled.
                SliderRow(
                    title = stringResource(R.string.setup_frost_transparency),
                    hint = stringResource(R.string.setup_frost_transparency_hint),
                    value = state.frostTransparency,
                    range = 0..100,
                    step = 10,
                    enabled = state.frostWallpaper,
                    format = percentLabel,
                    onCommit = actions.onFrostTransparency,
                )
                // The hint switches to the needs-wallpaper text under the same condition that
                // disables this toggle.
                ToggleRow(
                    key = "launcher-frost-cards",
                    label = stringResource(R.string.setup_frosted_cards),
                    hint = stringResource(
                        if (state.frostWallpaper) R.string.setup_frosted_cards_hint
                        else R.string.setup_frosted_cards_needs_wallpaper,
                    ),
                    checked = state.frostCards,
                    host = host,
                    enabled = state.frostWallpaper,
                    onChange = actions.onFrostCards,
                )
                // This slider needs both the frosted wallpaper and frosted cards to be on.
                SliderRow(
                    title = stringResource(R.string.setup_frost_card_transparency),
                    hint = stringResource(R.string.setup_frost_card_transparency_hint),
                    value = state.frostCardTransparency,
                    range = 0..100,
                    step = 10,
                    enabled = state.frostWallpaper && state.frostCards,
                    format = percentLabel,
                    onCommit = actions.onFrostCardTransparency,
                )
            }
        }
        // Each scale maps to a value and label pair; 100 gets the default label, and any other
        // value n gets the percent string formatted with n.
        ChoiceRow(
            key = "app-scale",
            title = stringResource(R.string.setup_app_scale),
            hint = stringResource(R.string.setup_app_scale_hint),
            options = AppUiPrefs.scales.map { it to stringResource(if (it == 100) R.string.setup_app_scale_default else R.string.ctrl_percent, it) },
            selected = state.appScale,
            host = host,
            onChange = actions.onAppScale,
        )
        // The first item of each option is kept as the value compared with state.launcherIcon, and
        // the second is resolved to its string.
        ChoiceRow(
            key = "launcher-icon",
            title = stringResource(R.string.setup_launcher_icon),
            hint = null,
            options = LauncherIcon.options.map { it.first to stringResource(it.second) },
            selected = state.launcherIcon,
            host = host,
            onChange = actions.onLauncherIcon,
        )
        ToggleRow(
            key = "launcher-animations",
            label = stringResource(R.string.setup_animations),
            hint = null,
            checked = state.animationsEnabled,
            host = host,
            onChange = actions.onAnimationsEnabled,
        )
        ToggleRow(
            key = "low-storage-warning",
            label = stringResource(R.string.setup_low_storage_warning),
            hint = stringResource(R.string.setup_low_storage_warning_hint),
            checked = state.lowStorageWarning,
            host = host,
            onChange = actions.onLowStorageWarning,
        )
        // Rail labels are loaded once from the device, then toggled in place.
        val context = LocalContext.current
        // With no keys, load runs once while this content stays in composition, not on every
        // recomposition; its result is ignored and the call is made only for its effect.
        remember {
            RailLabels.load(context)
        }
        // checked reads RailLabels.shown directly, and the change lambda, keyed on context, writes
        // through RailLabels.set.
        ToggleRow(
            key = "rail-labels",
            label = stringResource(R.string.setup_rail_labels),
            hint = stringResource(R.string.setup_rail_labels_hint),
            checked = RailLabels.shown,
            host = host,
            onChange = remember(context) { { v: Boolean -> RailLabels.set(context, v) } },
        )
        // LanguageRow gets the shared host so its menu follows the same open-menu key as the
        // others.
        LanguageRow(host, state.language, actions.onLanguage)
        // The in-game soundtrack toggle is omitted unless soundtracks are enabled.
        if (state.soundtracksEnabled) {
            ToggleRow(
                key = "soundtracks-ingame",
                label = stringResource(R.string.setup_soundtracks_ingame),
                hint = stringResource(R.string.setup_soundtracks_ingame_hint),
                checked = state.soundtracksIngame,
                host = host,
                onChange = actions.onSoundtracksIngame,
            )
        }
    }
}
