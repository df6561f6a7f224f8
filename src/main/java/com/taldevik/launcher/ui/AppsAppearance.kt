package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.taldevik.launcher.HomeIcons
import com.taldevik.launcher.IconPack
import com.taldevik.launcher.R

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private val PanelWidth = 348.dp
/**
 * Cap on the scrolling body height; with 300dp available the body gets min(316, 300 − 64) = 236dp.
 */
private val PanelHeight = 316.dp

/** Fixed width of the segmented tabs in the icon size and spacing rows. */
private val TabsWidth = 204.dp

/** The "Apps Appearance" header button — opens the appearance panel anchored to the
 *  button's bounds. */
@Composable
fun AppsAppearanceButton(a: FrontEndActions) {
    val colors = LocalPalette.current
    val title = stringResource(R.string.apps_appearance)
    var anchor by remember { mutableStateOf<Rect?>(null) }
    // Recorded on every layout pass in root coordinates, so the panel opens against the button's
    // current position.
    Box(Modifier.onGloballyPositioned { anchor = it.boundsInRoot() }) {
        HeaderIconButton(title, Icons.Filled.Palette, "apps-appearance") {
            // Not laid out yet: nothing to anchor the panel to.
            val bounds = anchor ?: return@HeaderIconButton
            Steps.ask(
                StepAsk(
                    bounds, StepSide.Left, colors.signal, 8.dp, 2,
                    maxWidth = PanelWidth,
                    header = {
                        Icon(Icons.Filled.Palette, null, Modifier.size(18.dp), tint = colors.signal)
                    },
                    body = {
                        StepTitle(title)
                        // At most PanelHeight tall, leaving room for the title, but never below 44dp.
                        val bodyModifier = stepItem(Modifier, 1)
                            .fillMaxWidth()
                            .height(minOf(PanelHeight, (maxHeight - 64.dp).coerceAtLeast(44.dp)))
                            .verticalScroll(rememberScrollState())
                        Column(bodyModifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                            AppearanceRows(a)
                        }
                    },
                ),
            )
        }
    }
}

/** The appearance rows: icon pack picker, icon size and spacing tabs, label and app
 *  color toggles, and a conditional reset of custom icons. */
@Composable
private fun StepOutScope.AppearanceRows(a: FrontEndActions) {
    val context = LocalContext.current
    val hooks = rememberMenuHost()
    // Seeded once from the stored setting; later changes go through both this state and IconPack.
    var selectedPack by remember { mutableStateOf(IconPack.selected(context)) }
    var adaptiveColors by remember { mutableStateOf(IconPack.appColors(context)) }
    var packDialogOpen by remember { mutableStateOf(false) }

    // Installed icon packs, loaded off the main thread; a failure yields an empty list.
    val installed by produceState(emptyList<IconPack.Pack>()) {
        value = withContext(Dispatchers.IO) {
            runCatching { IconPack.installed(context) }.getOrDefault(emptyList())
        }
    }
    // Whether the active pack has icon backs; loaded off the main thread and
    // re-evaluated when the selection changes.
    val hasBacks by produceState(false, selectedPack) {
        // No active pack counts as having no backs, which hides the app colors toggle.
        value = withContext(Dispatchers.IO) { IconPack.active(context)?.hasBack == true }
    }

    // Rows in this panel use the compact settings layout.
    CompositionLocalProvider(
        LocalCompactSettings provides true,
    ) {
        // The system pack (empty package name) is always listed first and is the
        // fallback when the selected pack is not installed.
        val defaultPack = IconPack.Pack("", stringResource(R.string.apps_icon_pack_system))
        val allPacks = listOf(defaultPack) + installed
        // A stale selection, or one whose pack has not loaded yet, falls back to the system entry;
        // first() cannot fail because defaultPack is always in the list.
        val currentPack = allPacks.firstOrNull { it.packageName == selectedPack } ?: allPacks.first()
        val packLabel = currentPack.label
        // Icon pack — shows the active pack's name and toggles the inline pack list.
        Box(Modifier.focusRequester(first), contentAlignment = Alignment.TopStart) {
            // The trailing arrow points up while the pack list is open.
            LinkRow(stringResource(R.string.apps_icon_pack), value = packLabel, link = "", id = "icon-pack", arrow = if (packDialogOpen) "▴" else "▾") { packDialogOpen = !packDialogOpen }
        }
        if (packDialogOpen) {
            allPacks.forEach { pack ->
                val selected = pack.packageName == currentPack.packageName
                MenuItem(pack.label, selected) {
                    // Updating the local state also relaunches the hasBacks producer, which is
                    // keyed on selectedPack.
                    selectedPack = pack.packageName
                    IconPack.select(context, pack.packageName)
                    // Called after the selection is stored, so a reload of app icons can read the
                    // new pack.
                    a.onAppIconsChanged()
                    // Closing the list removes the item that held focus, so focus is handed back
                    // to the icon pack row.
                    packDialogOpen = false
                    // requestFocus throws when the requester is not attached, so a failed focus
                    // move is dropped rather than crashing the click.
                    runCatching { first.requestFocus() }
                }
            }
        }

        // Icon size in dp: small / medium / large.
        SettingsRow(stringResource(R.string.apps_icon_size), eyebrow = null) {
            val sizes = listOf(
                44 to stringResource(R.string.apps_icon_small),
                52 to stringResource(R.string.apps_icon_medium),
                64 to stringResource(R.string.apps_icon_large),
            )
            SegmentedTabs(sizes, selected = AppsGrid.iconDp, modifier = Modifier.width(TabsWidth)) { AppsGrid.setIconDp(context, it) }
        }

        // Grid spacing in dp: tight / normal / roomy.
        SettingsRow(stringResource(R.string.apps_spacing), eyebrow = null) {
            // Normal is 0, so tight is a negative offset that is passed to setSpacing as is.
            val spacings = listOf(
                -12 to stringResource(R.string.apps_spacing_tight),
                0 to stringResource(R.string.apps_spacing_normal),
                16 to stringResource(R.string.apps_spacing_roomy),
            )
            SegmentedTabs(spacings, selected = AppsGrid.spacing, modifier = Modifier.width(TabsWidth)) { AppsGrid.setSpacing(context, it) }
        }

        // Hide names — the setting stores a positive `labels` flag, so the toggle shows
        // (and sets) the inverse.
        ToggleRow(hooks, "app-names", stringResource(R.string.apps_hide_names), null, checked = !AppsGrid.labels) { hide -> AppsGrid.setLabels(context, !hide) }

        // App colors — only offered when the active pack has icon backs.
        if (hasBacks) {
            ToggleRow(hooks, "app-colors", stringResource(R.string.apps_icon_app_colors), null, adaptiveColors) { enabled ->
                adaptiveColors = enabled
                // Stored before the icon refresh below, so the refresh sees the new value.
                IconPack.setAppColors(context, enabled)
                a.onAppIconsChanged()
            }
        }

        // Reset all custom icons — clears every per-package override; only shown when
        // at least one override exists.
        if (HomeIcons.overrides.isNotEmpty()) {
            ActionRow(stringResource(R.string.apps_icons_custom), null, stringResource(R.string.ctrl_reset), {
                HomeIcons.clearAll(context)
                // Clearing may leave no overrides and drop this row, so focus moves to the first
                // row; failures are ignored as above.
                runCatching { first.requestFocus() }
            })
        }
    }
}
