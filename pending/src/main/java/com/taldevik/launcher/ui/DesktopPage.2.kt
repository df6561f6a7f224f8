package com.taldevik.launcher.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.fadeIn
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Apps
import androidx.compose.material.icons.outlined.Terminal
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R
import com.taldevik.launcher.frontend.Library
import com.taldevik.launcher.runtime.UserApps
import com.taldevik.launcher.store.FlathubApi
import com.taldevik.launcher.store.StoreState
import com.taldevik.launcher.store.UserAppsState

@Composable
private fun DesktopDock(
    state: FrontEndState,
    actions: FrontEndActions,
    allEmulators: List<Library.Emulator>,
    allUserApps: List<UserApps.App>,
    onLaunch: (Rect, iconRes: Any?, key: String) -> Unit,
) {
    // All cards sit in one horizontal row.
    val colors = MaterialTheme.colorScheme
    val p = LocalPalette.current
    val narrow = LocalNarrowPane.current
    val avail = state.emulators.filter { !it.installed }
    // Installed Flatpaks that have no user-app entry yet.
    val flathubAppsInst = StoreState.installed.filter { app ->
        val resolved = allUserApps.find { it.key == "flatpak:${app.id}" }
        // A Flatpak that already has a user-app entry appears once, as that user app.
        resolved == null
    }
    val installedUserApps = allUserApps
    // Prefixes keep the three kinds apart. A user app keyed "flatpak:x" becomes "user:flatpak:x",
    // distinct from the Flatpak card "flatpak:x". Order is emulators, then user apps, then
    // Flatpaks, and the first key is the selected card.
    val orderKeys = allEmulators.map { "emu:${it.id}" } +
        installedUserApps.map { "user:${it.key}" } +
        flathubAppsInst.map { "flatpak:${it.id}" }

    // Bounds of the last card and of the whole row.
    val lastLaunchAt = remember { mutableStateOf<Rect?>(null) }
    val lastX = remember { mutableStateOf<Rect?>(null) }
    // Keys of cards already shown. It is filled after composition, so a card that drops out and
    // returns starts visible instead of animating again.
    val seen = remember { LinkedHashSet<String>() }
    // Plain array, not state: flipping it after the first frame triggers no recomposition. Cards
    // composed on the first pass read false and start visible, while later cards read true and
    // animate in.
    val ready = remember { booleanArrayOf(false) }
    LaunchedEffect(Unit) { ready[0] = true }
    val rowScroll = rememberScrollState()

    // Whole Desktop empty: render nothing.
    if (orderKeys.isEmpty() && avail.isEmpty() &&
        UserAppsState.working == null && UserAppsState.lastError == null) return

    Column(
        Modifier.fillMaxWidth().padding(top = if (compactDesktop()) 14.dp else 22.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Section caption.
        Text(
            text = stringResource(R.string.user_apps_section).uppercase(),
            color = colors.onSurfaceVariant,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.6.sp,
            modifier = Modifier.padding(
                start = if (narrow) 20.dp else 44.dp,
                bottom = 8.dp,
            ),
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .onGloballyPositioned { lastX.value = it.boundsInRoot() }
                // Edge fade on the scrolling row.
                .edgeFade(rowScroll)
                .horizontalScroll(rowScroll)
                .padding(
                    start = if (narrow) 20.dp else 44.dp,  // aligned with the caption
                    top = 2.dp, end = 20.dp, bottom = 4.dp,
                ),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Added emulators, user apps and Flatpaks.
            orderKeys.forEachIndexed { i, key ->
                androidx.compose.runtime.key(key) {
                    // Cards present at first composition or already seen start visible; new ones animate in.
                    val vis = remember {
                        MutableTransitionState(!ready[0] || key in seen)
                    }
                    // Set on every composition. A card that started hidden animates toward
                    // visible, and one that started visible stays put.
                    vis.targetState = true
                    LaunchedEffect(Unit) { seen.add(key) }
                    AnimatedVisibility(
                        visibleState = vis,
                        enter = expandHorizontally(
                            animationSpec = Motion.sp(0.75f),
                        ) + fadeIn(
                            animationSpec = Motion.tw(300, 80),
                        ),
                    ) {
                        // The last card reports its bounds.
                        val posMod = if (i == orderKeys.lastIndex) {
                            Modifier.onGloballyPositioned { lastLaunchAt.value = it.boundsInRoot() }
                        } else Modifier
                        Box(posMod, contentAlignment = Alignment.TopStart) {
                            // Only one of these can match, because each kind has its own key
                            // prefix.
                            val e = allEmulators.firstOrNull { "emu:${it.id}" == key }
                            val fi = flathubAppsInst.firstOrNull { "flatpak:${it.id}" == key }
                            val u = installedUserApps.firstOrNull { "user:${it.key}" == key }
                            if (e != null) {
                                val name = e.name
                                val sub = buildString {
                                    // Without a string resource, the raw system name is shown with
                                    // its first letter capitalised.
                                    val sysLabel = if (e.systemRes != 0) stringResource(e.systemRes)
                                    else e.system.replaceFirstChar { it.uppercase() }
                                    append(sysLabel)
                                    // RetroArch shows no game count.
                                    if (e.id != "retroarch") {
                                        append(" · "); append(pluralStringResource(R.plurals.mode_added_count, e.games.size, e.games.size))
                                    }
                                }
                                DesktopCard(
                                    key = key,
                                    name = name,
                                    summary = sub,
                                    icon = e.iconRes,
                                    selected = i == 0,
                                    onClick = { a -> onLaunch(a, e.iconRes, key) },
                                )
                            } else if (fi != null) {
                                DesktopCard(
                                    key = key,
                                    name = fi.name,
                                    summary = fi.summary ?: stringResource(R.string.flathub_name),
                                    icon = fi.icon ?: FlathubApi.iconUrl(fi.id),
                                    selected = i == 0,
                                    onClick = { a ->
                                        StoreState.openRequest = fi.id
                                        onLaunch(a, fi.icon, "store")
                                    },
                                )
                            } else if (u != null) {
                                DesktopCard(
                                    key = key,
                                    name = u.name,
                                    summary = stringResource(u.kind.label()),
                                    icon = u.icon,
                                    vector = if (u.kind == UserApps.Kind.SCRIPT)
                                        Icons.Outlined.Terminal
                                    else
                                        Icons.Outlined.Apps,
                                    selected = i == 0,
                                    onClick = { a -> onLaunch(a, u.icon, key) },
                                )
                            }
                        }
                    }
                }
            }
            // Divider between added cards and the ones still to get.
            if (orderKeys.isNotEmpty()) {
                Box(
                    Modifier
                        .padding(horizontal = 4.dp)
                        .width(1.dp)
                        .height(120.dp)
                        .background(p.line2),
                )
            }
            // Emulators not installed yet, with a get action.
            avail.forEach { e ->
                androidx.compose.runtime.key(e.id) {
                    val pkgId = Library.packageId(e.id)
                    // With no package id, or no matching catalog row, the card is neither
                    // installable nor shown as installing.
                    val pkgRow = pkgId?.let { pid ->
                        state.packages?.firstOrNull { it.id == pid }
                    }
                    val isInstalling = pkgRow != null &&
                        state.packageBusyId == pkgRow.id
                    // One package job at a time. Installing is blocked while busy, before the
                    // state is ready, while the catalog loads, or while a session runs. A tap in
                    // any of those cases does nothing.
                    val canInstall = pkgRow != null && !state.busy &&
                        state.packageBusyId == null &&
                        state.ready && !state.packageCatalogLoading &&
                        !(state.sessionRunning)
                    var sub = if (e.systemRes != 0) stringResource(e.systemRes)
                    else e.system.replaceFirstChar { it.uppercase() }
                    // While installing, the summary shows the install stage.
                    if (isInstalling) {
                        // Stage text replaces the system label, and the get label gives way to the
                        // percent.
                        sub = state.packageStage ?: stringResource(R.string.store_installing)
                    }
                    DesktopCard(
                        key = "emu:${e.id}",
                        name = e.name,
                        summary = sub,
                        icon = e.iconRes,
                        selected = orderKeys.isEmpty() && e == avail.first(),
                        actionLabel = if (isInstalling) null else stringResource(R.string.comp_get),
                        percent = if (isInstalling) state.packagePercent else null,
                        onClick = { a ->
                            if (canInstall && pkgRow != null) {
                                actions.installPackage(pkgRow.id)
                                // The install animation starts from the last added card, where the
                                // new emulator will appear. It falls back to the whole row's
                                // bounds, then to the tapped card when neither has been measured.
                                onLaunch(lastLaunchAt.value ?: lastX.value ?: a, e.iconRes, "emu:${e.id}")
                            }
                        },
                    )
                }
            }
        }
        // Progress line for pending user-app work.
        if (UserAppsState.working != null || UserAppsState.lastError != null)
            Box(Modifier.padding(start = if (narrow) 20.dp else 44.dp, top = 6.dp, end = 20.dp)) { UserAppsProgressLine() }
    }
}
