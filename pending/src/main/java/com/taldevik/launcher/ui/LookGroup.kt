package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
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
    @Composable
    operator fun invoke() = SettingsGroup(stringResource(R.string.setup_group_look)) {
        SettingsRow(
            stringResource(R.string.setup_theme),
            stringResource(R.string.setup_theme_hint)
        ) {
            ThemeOptions(s, h, a)
        }
        // Extra rows only for the themes that use them
        if (s.theme == "inner_gamer") RgbSpeedRow()
        if (s.theme == "gradient") GradientColorRows()
        // App scale; 100 is labelled as the default
        ChoiceRow(
            h, "app-scale", stringResource(R.string.setup_app_scale), stringResource(
                R.string.setup_app_scale_hint
            ), AppUiPrefs.scales.map {
                // The scale is the format argument of either string, e.g. 125 gives the
                // ctrl_percent text for 125.
                it to stringResource(
                    if (it == 100) R.string.setup_app_scale_default
                    else R.string.ctrl_percent, it
                )
            }, s.appScale, onChange = a.onAppScale
        )
        ChoiceRow(
            h, "launcher-icon", stringResource(R.string.setup_launcher_icon), null,
            options = LauncherIcon.options.map { it.first to stringResource(it.second) },
            sel = s.launcherIcon, onChange = a.onLauncherIcon
        )
        ToggleRow(
            h, "launcher-animations", stringResource(R.string.setup_animations), null,
            on = s.animationsEnabled, onChange = a.onAnimationsEnabled
        )
        // Load the saved rail-label setting once
        val context = LocalContext.current
        // The result is unused; this only runs the load on first composition, so RailLabels.shown
        // below holds the saved value.
        remember { RailLabels.load(context) }
        ToggleRow(
            h,
            "rail-labels",
            stringResource(R.string.setup_rail_labels),
            stringResource(R.string.setup_rail_labels_hint),
            on = RailLabels.shown,
            onChange = remember(context) { { on: Boolean -> RailLabels.set(context, on) } }
        )
        LanguageRow(h, s.language, a.onLanguage)
        ToggleRow(
            h, "show-stores", stringResource(R.string.setup_stores), null,
            on = s.gameStoresEnabled, onChange = a.onGameStoresEnabled
        )
    }
}
