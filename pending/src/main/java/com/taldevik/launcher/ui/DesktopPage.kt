package com.taldevik.launcher.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.outlined.DesktopWindows
import androidx.compose.material.icons.outlined.Storefront
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R
import com.taldevik.launcher.store.StoreState
import com.taldevik.launcher.store.UserAppsState

// The desktop chips: the mode sheet tabs plus Files.
private val DESKTOP_TABS = modeSheetTabs(false) + "files"

@Composable
fun DesktopPage(
    s: FrontEndState,
    a: FrontEndActions,
    modifier: Modifier,
    onSelect: (String) -> Unit,
) {
    val context = LocalContext.current
    val density = LocalDensity.current
    val narrow = LocalNarrowPane.current
    val compact = compactDesktop()
    val cs = MaterialTheme.colorScheme
    // Runs once each time the page enters composition, so the user app list is reloaded on every
    // visit.
    LaunchedEffect(Unit) { UserAppsState.refresh(context) }
    // Keyed on s.ready, so the store is refreshed again whenever readiness changes.
    LaunchedEffect(s.ready) { StoreState.refresh(context) }
    val installedEmulators = s.emulators.filter { it.installed }
    val items = UserAppsState.items
    var addingApp by rememberSaveable { mutableStateOf(false) }
    val tabs = DESKTOP_TABS.map { it to sheetTabLabel(it) }
    val openLabel =
        stringResource(
            if (s.desktopInstalled) R.string.content_open_desktop else R.string.content_install_open_desktop,
        )

    // Marks where an open starts so the destination page grows out of this
    // control, then opens `page`.
    fun openFrom(origin: Rect?, target: Any?, page: String) {
        if (origin != null) {
            // The 16f is dp converted to pixels, so it scales with screen density. At density 2.0
            // it passes 32px.
            PageOrigin.mark(Origin(origin, density.density * 16f, target = target))
        }
        onSelect(page)
    }

    LiftHero(
        page = "desktop",
        chipPairs = tabs,
        onSettings = a.onDesktopSettings,
        onSettingsSelect = a.onDesktop,
        surface = {
            DesktopSurface(installedEmulators, items)
        },
        playField = { lifted ->
            WallFade()
            Box(
                Modifier.graphicsLayer {
                    // Reading lifted() inside the layer block lets the fade and slide follow the
                    // lift at draw time without recomposing the dock. For example, a lift of 0.5
                    // gives alpha 0.5 and a 6dp upward shift.
                    val lift = lifted()
                    alpha = 1f - lift
                    translationY = -12.dp.toPx() * lift
                },
            ) {
                DesktopDock(s, a, installedEmulators, items, ::openFrom)
            }
        },
        label = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // On screens shorter than 400dp the title is dropped, leaving only the busy chip.
                if (LocalConfiguration.current.screenHeightDp >= 400) {
                    Text(
                        stringResource(R.string.rail_desktop),
                        fontSize = if (compact) 30.sp else 42.sp,
                        lineHeight = if (compact) 34.sp else 46.sp,
                        fontWeight = FontWeight.Black,
                        color = cs.onBackground,
                    )
                }
                BusyChip(s)
            }
        },
        utilities = {
            // Both utilities wear their theme glyph rather than text.
            Row(
                Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                HeroIconButton(
                    Icons.Outlined.Storefront,
                    stringResource(R.string.flathub_name),
                    flathubTeal,
                    "desktop:flathub",
                ) { openFrom(it, null, "store") }
                HeroIconButton(
                    Icons.Filled.Add,
                    stringResource(R.string.user_apps_add),
                    null,
                    "desktop:add",
                ) { if (!s.busy) addingApp = true }
                if (s.desktopPresent) {
                    // The control is enabled only while runtime actions are not blocked.
                    UninstallDesktop(!s.runtimeActionsBlocked, a.onRemoveDesktop)
                }
            }
        },
        play = { click ->
            PrimaryButton(
                openLabel,
                !s.busy,
                true,
                hero = true,
                icon = Icons.Outlined.DesktopWindows,
                onClick = click,
            )
        },
        content = { tab ->
            if (tab == "files") {
                DesktopFiles(s, a)
            } else {
                // Every tab except Files is rendered by the shared mode sheet under the "lxqt"
                // key.
                a.modeSheet("lxqt", tab, SheetExtras())
            }
        },
        modifier = modifier.clipToBounds(),
        topPadding = if (narrow) 20.dp else 44.dp,
        sidePadding = 44.dp,
    )
    // addingApp is saveable and is not cleared when work starts. A dialog hidden by a busy state
    // therefore comes back once the work ends, and it also survives configuration changes.
    if (addingApp && !s.busy) {
        AddAppDialog(
            s.ready,
            { addingApp = false },
            { request, label -> UserAppsState.add(context, request, label) },
        )
    }
}

@Composable
private fun compactDesktop(): Boolean {
    // A narrow pane always counts as compact.
    if (LocalNarrowPane.current) return true
    // Below 600dp of height the title uses the smaller 30sp/34sp sizes.
    return LocalConfiguration.current.screenHeightDp < 600
}
