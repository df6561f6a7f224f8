/*
 * Builds the launcher's Desktop page: a lifting hero with the title, busy chip, Flathub, add-app
 * and uninstall buttons and an open button, over a background of installed icons and a
 * horizontally scrolling dock of cards. The page reads `FrontEndState` together with the shared
 * `UserAppsState` and `StoreState` objects, and it refreshes both stores when it enters
 * composition. Every open from a hero button or a dock card goes through the local `openFrom`.
 * That function records the tapped control's bounds with `PageOrigin` before it calls `onSelect`.
 * Each `DesktopCard` reports the bounds of its thumbnail and passes them to its open callback, so
 * a page flies out of the exact card that was tapped.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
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
import com.taldevik.launcher.stores.StoreState
import com.taldevik.launcher.stores.UserAppsState
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.fadeIn
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.outlined.Apps
import androidx.compose.material.icons.outlined.Terminal
import androidx.compose.runtime.remember
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.res.pluralStringResource
import com.taldevik.launcher.frontend.Library
import com.taldevik.launcher.runtime.UserApps
import com.taldevik.launcher.stores.FlathubApi
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.MutableState
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import android.os.Build
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.ui.draw.blur
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import coil.compose.AsyncImage
import androidx.compose.material3.LinearProgressIndicator

// The desktop chips: the mode sheet tabs plus Files.
private val DESKTOP_TABS = modeSheetTabs(false) + "files"

/**
 * Top-level Desktop page. `s` supplies the state and `a` the callbacks, and `onSelect` receives
 * the key of the page to navigate to, such as "store" or an "emu:<id>" card key.
 */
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
    // Keyed on Unit, so the user-app list reloads once each time the page enters composition. The
    // store refresh below runs again whenever `s.ready` changes.
    LaunchedEffect(Unit) { UserAppsState.refresh(context) }
    LaunchedEffect(s.ready) { StoreState.refresh(context) }
    val installedEmulators = s.emulators.filter { it.installed }
    val items = UserAppsState.items
    // Uses `rememberSaveable`, so the add-app dialog's open flag survives configuration changes
    // such as rotation.
    var addingApp by rememberSaveable { mutableStateOf(false) }
    // Pairs each tab's display label with its key. The `rows` slot later switches on the key,
    // never on the label.
    val tabs = DESKTOP_TABS.map { sheetTabLabel(it) to it }
    // Chooses the open button's label by whether the desktop is already installed.
    val openLabel =
        stringResource(
            if (s.desktopInstalled) R.string.content_open_desktop else R.string.content_install_open_desktop,
        )

    // Marks where an open starts so the destination page grows out of this
    // control, then opens `page`.
    fun openFrom(origin: Rect?, target: Any?, page: String) {
        // A null origin skips the mark, so the page opens with no origin to grow from. The hero
        // buttons pass null until they have been laid out; dock cards pass `Rect.Zero` instead.
        if (origin != null) {
            // The second argument is 16dp in pixels, for example 48f at density 3. `target as?
            // String` keeps only String targets, so a card whose icon is a resource Int marks an
            // origin with a null target.
            PageOrigin.mark(Origin(origin, density.density * 16f, target = target as? String))
        }
        // Navigation always happens, even when no origin was marked.
        onSelect(page)
    }

    // The hero's `rows` slot renders the content for whichever tab key it is given. `onPrimary`
    // and `onOpen` connect it to the desktop launch and settings actions.
    LiftHero(
        key = "desktop",
        tabs = tabs,
        onOpen = a.onDesktopSettings,
        onPrimary = a.onDesktop,
        background = {
            DesktopPageInstalledIcons(installedEmulators, items)
        },
        overlay = { lifted ->
            WallFade()
            Box(
                Modifier.graphicsLayer {
                    // `lifted()` is read inside `graphicsLayer`, so lift changes only redraw the
                    // layer and don't recompose the dock.
                    val lift = lifted()
                    // As lift runs from 0 to 1, the dock fades out and rises by up to 12dp. At
                    // lift 0.5 it is half transparent and shifted up 6dp.
                    alpha = 1f - lift
                    translationY = -12.dp.toPx() * lift
                },
            ) {
                // Passes `openFrom` as the dock's launch callback, so cards navigate and mark
                // origins exactly as the hero buttons do.
                DesktopDock(s, a, installedEmulators, items, ::openFrom)
            }
        },
        words = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // On screens shorter than 400dp the big title is dropped to save room, and only
                // the busy chip stays.
                if (LocalConfiguration.current.screenHeightDp >= 400) {
                    Text(
                        stringResource(R.string.rail_desktop),
                        fontSize = if (compact) 30.sp else 42.sp,
                        lineHeight = if (compact) 34.sp else 46.sp,
                        fontWeight = FontWeight.Black,
                        color = cs.onBackground,
                    )
                }
                // `BusyChip` is always shown, whether or not the title is.
                BusyChip(s)
            }
        },
        footer = {
            // Both utilities wear their theme glyph rather than text.
            Row(
                Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The Flathub button opens the "store" page with no target, starting from its own
                // bounds.
                HeroIconButton(
                    Icons.Outlined.Storefront,
                    stringResource(R.string.flathub_name),
                    flathubTeal,
                    "desktop:flathub",
                ) { openFrom(it, null, "store") }
                // The add button only raises the dialog flag while no operation is busy.
                HeroIconButton(
                    Icons.Filled.Add,
                    stringResource(R.string.user_apps_add),
                    null,
                    "desktop:add",
                ) { if (!s.busy) addingApp = true }
                // The uninstall control appears only while the desktop is present. It is disabled,
                // not hidden, while runtime actions are blocked.
                if (s.desktopPresent) {
                    UninstallDesktop(!s.runtimeActionsBlocked, a.onRemoveDesktop)
                }
            }
        },
        button = { click ->
            PrimaryButton(
                openLabel,
                !s.busy,
                true,
                icon = Icons.Outlined.DesktopWindows,
                onClick = click,
            )
        },
        rows = { tab ->
            if (tab == "files") {
                // The Files tab has its own content; all the other tab keys fall through to the
                // mode sheet.
                DesktopFiles(s, a)
            } else {
                // Every tab except Files is rendered by the shared mode sheet under the "lxqt"
                // key, its rows one under the other as on the Steam page.
                Column(
                    Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) { a.modeSheet("lxqt", tab, SheetExtras()) }
            }
        },
        modifier = modifier.clipToBounds(),
    )
    // Both conditions must hold. If work becomes busy while the dialog is open, it disappears but
    // `addingApp` stays true, so it shows again once busy clears.
    if (addingApp && !s.busy) {
        // The dismiss lambda clears the flag. The add lambda hands the request and label to
        // `UserAppsState.add`, which later updates `UserAppsState.items` and so the dock.
        AddAppDialog(
            s.ready,
            { addingApp = false },
            { request, label -> UserAppsState.add(context, request, label) },
        )
    }
}

/**
 * Decides compact sizing, which gives a smaller title and less top padding on the dock.
 */
@Composable
private fun compactDesktop(): Boolean {
    // A narrow pane always counts as compact.
    if (LocalNarrowPane.current) return true
    // For example, a 540dp-tall screen is compact and a 720dp-tall one is not.
    return LocalConfiguration.current.screenHeightDp < 600
}

/**
 * Renders the dock. Added emulators, user apps and installed Flatpaks come first as openable
 * cards, then a divider, then emulators that are not yet installed with a get badge. `onLaunch`
 * receives the card bounds, the icon model and a page key.
 */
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
    // Emulators that are not installed become the get cards after the divider.
    val avail = state.emulators.filter { !it.installed }
    // Installed Flatpaks that have no user-app entry yet.
    val flathubAppsInst = StoreState.installed.filter { app ->
        val resolved = allUserApps.find { it.key == "flatpak:${app.id}" }
        // A Flatpak that already has a user-app entry appears once, as that user app; an
        // emulator's, as that emulator.
        resolved == null && allEmulators.none { Library.packageId(it.id) == app.id }
    }
    val installedUserApps = allUserApps
    // The order is emulators, then user apps, then Flatpaks. The "emu:", "user:" and "flatpak:"
    // prefixes keep keys distinct across kinds, because each key serves as both the Compose key
    // and the card tag.
    val orderKeys = allEmulators.map { "emu:${it.id}" } +
        installedUserApps.map { "user:${it.key}" } +
        flathubAppsInst.map { "flatpak:${it.id}" }

    // Bounds of the last card and of the whole row.
    val lastLaunchAt = remember { mutableStateOf<Rect?>(null) }
    // Bounds of the whole row, the fallback origin when there is no last card.
    val lastX = remember { mutableStateOf<Rect?>(null) }
    // Keys whose cards have already been composed. It is a plain remembered set, so adding to it
    // does not trigger recomposition, and this code never removes from it.
    val seen = remember { LinkedHashSet<String>() }
    // A plain array rather than state, so flipping it after the first composition does not
    // recompose anything. Its only purpose is to tell the first composition apart from later ones.
    val ready = remember { booleanArrayOf(false) }
    // Runs after the first composition, so every card present at that point was created while
    // `ready[0]` was still false.
    LaunchedEffect(Unit) { ready[0] = true }
    // Shared by the edge fade and the horizontal scroll, so the fade follows the scroll position.
    val rowScroll = rememberScrollState()

    // Whole Desktop empty: render nothing.
    if (orderKeys.isEmpty() && avail.isEmpty() &&
        UserAppsState.working == null && UserAppsState.lastError == null) return

    // Top padding is 14dp when compact and 22dp otherwise.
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
        // `onGloballyPositioned` comes before the scroll modifiers, so `lastX` records the row's
        // on-screen box rather than its scrolled content.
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
                        // Example: on the first composition `ready[0]` is false, so every card
                        // starts fully visible with no animation. A key added later finds
                        // `ready[0]` true and is not yet in `seen`, so it starts hidden and
                        // expands in.
                        MutableTransitionState(!ready[0] || key in seen)
                    }
                    // The target is set on every composition. A card that started hidden therefore
                    // always animates toward visible, and nothing here ever hides it again.
                    vis.targetState = true
                    // The key is recorded only after composition, so the `remember` above still
                    // sees it as new on the composition that introduced it.
                    LaunchedEffect(Unit) { seen.add(key) }
                    // The card expands horizontally with a spring while fading in with a tween, so
                    // the neighbouring cards slide aside as it grows.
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
                            // Only the card at `orderKeys.lastIndex` writes `lastLaunchAt`. That
                            // keeps the value pointing at the end of the added cards, where a
                            // newly installed emulator will appear.
                            Modifier.onGloballyPositioned { lastLaunchAt.value = it.boundsInRoot() }
                        } else Modifier
                        // Each key is resolved back to its source item. The prefixes differ, so at
                        // most one of the three lookups below matches.
                        Box(posMod, contentAlignment = Alignment.TopStart) {
                            val e = allEmulators.firstOrNull { "emu:${it.id}" == key }
                            val fi = flathubAppsInst.firstOrNull { "flatpak:${it.id}" == key }
                            val u = installedUserApps.firstOrNull { "user:${it.key}" == key }
                            if (e != null) {
                                val name = e.name
                                val sub = buildString {
                                    // A `systemRes` of 0 means no string resource exists, and the
                                    // raw system name is capitalized instead, so "snes" becomes
                                    // "Snes".
                                    val sysLabel = if (e.systemRes != 0) stringResource(e.systemRes)
                                    else e.system.replaceFirstChar { it.uppercase() }
                                    append(sysLabel)
                                    // RetroArch shows no game count.
                                    if (e.id != "retroarch") {
                                        // Appends a separator and the pluralized game count,
                                        // chosen from `e.games.size`.
                                        append(" · "); append(pluralStringResource(R.plurals.mode_added_count, e.games.size, e.games.size))
                                    }
                                }
                                // The page key is the card's own "emu:<id>" key. The icon is a
                                // resource Int, so `openFrom` marks the origin with a null target.
                                DesktopCard(
                                    tag = key,
                                    title = name,
                                    subtitle = sub,
                                    model = e.iconRes,
                                    first = i == 0,
                                    onOpen = { a -> onLaunch(a, e.iconRes, key) },
                                )
                            } else if (fi != null) {
                                // Uses the app's own icon when it has one, or else
                                // `FlathubApi.iconUrl` built from its id. The subtitle falls back
                                // to the Flathub name when there is no summary.
                                DesktopCard(
                                    tag = key,
                                    title = fi.name,
                                    subtitle = fi.summary ?: stringResource(R.string.flathub_name),
                                    model = fi.icon ?: FlathubApi.iconUrl(fi.id),
                                    first = i == 0,
                                    onOpen = { a ->
                                        StoreState.openRequest = fi.id
                                        onLaunch(a, fi.icon, "store")
                                    },
                                )
                            } else if (u != null) {
                                // The vector icon (a terminal for scripts, otherwise the apps
                                // glyph) is drawn only when `u.icon` is null, because
                                // `DesktopCard` uses `icon` only for a null model.
                                DesktopCard(
                                    tag = key,
                                    title = u.name,
                                    subtitle = stringResource(u.kind.label()),
                                    model = u.icon,
                                    icon = if (u.kind == UserApps.Kind.SCRIPT)
                                        Icons.Outlined.Terminal
                                    else
                                        Icons.Outlined.Apps,
                                    first = i == 0,
                                    onOpen = { a -> onLaunch(a, u.icon, key) },
                                )
                            }
                        }
                    }
                }
            }
            // Divider between added cards and the ones still to get.
            if (orderKeys.isNotEmpty()) {
                // The divider is shown only when there are added cards to separate from the get
                // cards.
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
                    // With no package id, or no matching row in `state.packages`, `pkgRow` stays
                    // null. The card then shows "get" but does nothing when tapped.
                    val pkgId = Library.packageId(e.id)
                    val pkgRow = pkgId?.let { pid ->
                        state.packages?.firstOrNull { it.id == pid }
                    }
                    // The card counts as installing only while the package being processed is this
                    // card's package.
                    val isInstalling = pkgRow != null &&
                        state.packageBusyId == pkgRow.id
                    // Installing needs a matching package row and no work in progress anywhere.
                    // That means the page is not busy, no package is installing, the state is
                    // ready, the catalog is not loading and no session is running.
                    val canInstall = pkgRow != null && !state.busy &&
                        state.packageBusyId == null &&
                        state.ready && !state.packageCatalogLoading &&
                        !(state.sessionRunning)
                    var sub = if (e.systemRes != 0) stringResource(e.systemRes)
                    else e.system.replaceFirstChar { it.uppercase() }
                    // While installing, the summary shows the install stage.
                    if (isInstalling) {
                        // While installing, the subtitle shows the current stage, or a generic
                        // installing string until a stage arrives.
                        sub = state.packageStage ?: stringResource(R.string.store_installing)
                    }
                    DesktopCard(
                        tag = "emu:${e.id}",
                        title = e.name,
                        subtitle = sub,
                        model = e.iconRes,
                        first = orderKeys.isEmpty() && e == avail.first(),
                        label = if (isInstalling) null else stringResource(R.string.comp_get),
                        progress = if (isInstalling) state.packagePercent else null,
                        onOpen = { a ->
                            if (canInstall && pkgRow != null) {
                                // Both the install and the origin flight happen only when
                                // `canInstall` holds, so a tap on a blocked card does nothing at
                                // all.
                                actions.onInstallPackage(pkgRow.id)
                                // The flight starts from the last added card, then from the whole
                                // row, then from this card, because the new card will appear after
                                // the existing ones. The page key is this emulator's "emu:<id>".
                                onLaunch(lastLaunchAt.value ?: lastX.value ?: a, e.iconRes, "emu:${e.id}")
                            }
                        },
                    )
                }
            }
        }
        // Progress line for pending user-app work.
        if (UserAppsState.working != null || UserAppsState.lastError != null)
            // The start padding matches the caption and the cards, 20dp when narrow and 44dp
            // otherwise.
            Box(Modifier.padding(start = if (narrow) 20.dp else 44.dp, top = 6.dp, end = 20.dp)) { UserAppsProgressLine() }
    }
}

/**
 * A 56dp square icon button for the hero footer. Click and controller confirm both call
 * `onFlyFrom` with the button's last known bounds, or null before the first layout.
 */
@Composable
private fun HeroIconButton(
    icon: ImageVector,
    label: String,
    tint: Color?,
    key: String,
    onFlyFrom: (Rect?) -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    val t = LocalPalette.current
    val interaction = remember { MutableInteractionSource() }
    val focused = rememberHot(interaction)
    val pressed by interaction.collectIsPressedAsState()
    // Pressing wins over hover or focus: 0.95 when pressed, 1.04 when hot, 1 otherwise. The value
    // is animated with a spring.
    val heroScale by animateFloatAsState(
        when {
            pressed -> 0.95f
            focused -> 1.04f
            else -> 1f
        },
        Motion.sp(0.5f, 1500f),
        label = "heroIcon",
    )
    val shape = RoundedCornerShape(12.dp)
    // A null tint falls back to the palette's signal colour, and that accent drives the icon, the
    // hot background and the border.
    val accent = tint ?: t.signal
    // Last known bounds of the button, handed out as the flight's origin.
    var fromRect by remember { mutableStateOf<Rect?>(null) }
    Box(
        modifier = Modifier
            .size(56.dp)
            .paneItem("btn:$key")
            .onGloballyPositioned { fromRect = it.boundsInRoot() }
            .graphicsLayer {
                scaleX = heroScale
                scaleY = heroScale
            }
            .clip(shape)
            .background(if (focused) accent.copy(alpha = 0.18f) else colors.surface.copy(alpha = 0.92f))
            .glideBorder(
                hot = focused,
                shape = shape,
                color = accent,
                idleColor = t.line2,
            )
            .hoverable(interaction)
            .clickable(
                interactionSource = interaction,
                indication = LocalIndication.current,
                role = Role.Button,
                onClick = { onFlyFrom(fromRect) },
            )
            .controllerConfirm {
                // Controller confirm goes through the same path as a touch or mouse click.
                onFlyFrom(fromRect)
            }
            .semantics(mergeDescendants = false) {
                // The label is exposed only as a content description; the icon itself carries
                // none.
                contentDescription = label
            },
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, null, Modifier.size(26.dp), tint = accent)
    }
}

// Drop on the dock: with an installable package, install it and fly the chip
// from the drop point to just past the emulator slot (or the cog's left edge)
// at the cog's height; otherwise fly the emulator's icon.
private fun onDockDrop(
    dropped: Boolean, installed: PackageRow?, fa: FrontEndActions,
    fireFly: (Rect?, Int, String) -> Unit, e: Library.Emulator,
    settings: MutableState<Rect?>, cog: MutableState<Rect?>, at: Rect?,
) {
    // Installs only when the chip was actually dropped, a package row exists and a drop point is
    // known. In every other case the emulator's icon flies through `fireFly` with its "emu:<id>"
    // key.
    if (dropped && installed != null && at != null) {
        fa.onInstallPackage(installed.id).also {
            // Both rects are read once, at drop time. If the cog's bounds are unknown, the target
            // lambda yields null.
            val emuR = settings.value
            val cogR = cog.value
            // The target x is the emulator slot's right edge, or the cog's left edge when the slot
            // has no bounds, plus 70dp. The target y is the cog's vertical centre.
            Flights.fly(
                Flight(
                    from = at, to = {
                        cogR?.let { r ->
                            Offset(
                                x = (emuR?.right ?: r.left) + 70.dp.toPx(),
                                y = r.center.y,
                            )
                        }
                    },
                )
            )
        }
    } else fireFly(at, e.iconRes, "emu:${e.id}")
}

// Tilted wall of capsules, one per library entry.
@Composable
internal fun DesktopWall(library: List<Any>) {
    // Draws a tilted wall with one capsule per library entry, each filled with a
    // surface-variant-to-surface gradient.
    val t = LocalPalette.current
    // The brush is rebuilt only when the palette changes, not on every recomposition.
    val faceBrush = remember(t) {
        Brush.linearGradient(listOf(t.surfaceVariant, t.surface))
    }
    // An empty library is given a different gutter value, and the wall then lays out zero items.
    TiltedWall(
        items = library.size,
        gutterPx = if (library.isEmpty()) 75_000 else 50_000,
        width = 132.dp,
        height = 84.dp,
        gap = 14.dp,
        corner = 8.dp,
    ) { i ->
        WallCapsule(
            face = library.getOrNull(i),
            faceBg = faceBrush,
            indicator = t.line2,
            labelTint = t.background.copy(alpha = 0.7f),
        )
    }
}

/**
 * A dock card with a thumbnail, a title of up to two lines and a subtitle of exactly two lines.
 * `onOpen` receives the thumbnail's last root bounds, or `Rect.Zero` if the card was tapped before
 * its first layout.
 */
@Composable
private fun DesktopCard(
    tag: String,
    title: String,
    subtitle: String,
    model: Any?,
    icon: ImageVector = Icons.Outlined.Apps,
    first: Boolean = false,
    label: String? = null,
    progress: Int? = null,
    primary: Boolean = false,
    tint: Color? = null,
    onOpen: (Rect) -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    val palette = LocalPalette.current
    val src = remember { MutableInteractionSource() }
    val hot = rememberHot(src)
    // Same rule as the hero buttons, slightly softer: 0.96 when pressed, 1.03 when hot, 1
    // otherwise.
    val scale by animateFloatAsState(
        if (src.collectIsPressedAsState().value) 0.96f else if (hot) 1.03f else 1f,
        Motion.sp(0.5f, 1500f),
        label = "deskCard",
    )
    val shape = RoundedCornerShape(16.dp)
    // last on-screen bounds of the thumbnail, handed to onOpen
    var bounds by remember { mutableStateOf<Rect?>(null) }
    val narrow = LocalNarrowPane.current
    // Example: a 132dp card has an 81.84dp thumbnail (132 × 0.62); a narrow 116dp card gets
    // 71.92dp.
    val cardW = if (narrow) 116.dp else 132.dp
    val thumbH = cardW * 0.62f
    // A tint overrides `primary`, and `primary` overrides the plain surface-variant background.
    val genericBg = when {
        tint != null -> tint.copy(alpha = 0.25f)
        primary -> palette.signal.copy(alpha = 0.12f)
        else -> scheme.surfaceVariant
    }
    // The order matters: the scale layer comes before the clip and background, so the whole card,
    // border included, grows and shrinks together.
    val cardBase = Modifier.width(cardW)
        .paneItem("tile:desktop:$tag")
        .then(if (first) Modifier.firstTile() else Modifier)
        .graphicsLayer { scaleX = scale; scaleY = scale }
        .clip(shape)
        .background(if (hot) palette.signal.copy(alpha = 0.10f) else scheme.surface)
        .glideBorder(hot, shape, palette.signal, palette.line)
        .hoverable(src)                            // pointer hover
        .clickable(
            interactionSource = src,
            indication = LocalIndication.current,
            role = Role.Button,
            onClick = { onOpen(bounds ?: Rect.Zero) },
        )
        .controllerConfirm {
            // Controller confirm opens with the same bounds a click would pass.
            onOpen(bounds ?: Rect.Zero)
        }
        .semantics(mergeDescendants = false) { contentDescription = title }
    Column(cardBase, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Only the thumbnail records `bounds`, so flights and page origins start from the image
        // area, not from the whole card.
        Box(
            Modifier.fillMaxWidth().height(thumbH)
                .onGloballyPositioned { bounds = it.boundsInRoot() }
                .clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))
                .background(genericBg),
            contentAlignment = Alignment.Center,
        ) {
            // The model picks the rendering. An Int is drawn as a bundled resource, null falls
            // back to the vector `icon`, and anything else (a URL or other Coil model) loads
            // asynchronously.
            when (model) {
                is Int -> {
                    // Bundled resource art: frost the SAME image behind it,
                    // then draw the crisp icon on top.
                    Image(
                        painterResource(model),
                        null,
                        modifier = Modifier.fillMaxSize()
                            .graphicsLayer { scaleX = 1.8f; scaleY = 1.8f; alpha = 0.5f }
                            .then(if (Build.VERSION.SDK_INT >= 31) Modifier.blur(18.dp) else Modifier),
                        contentScale = ContentScale.Crop,
                    )
                    // A 35% black scrim darkens the backdrop so the crisp icon stands out.
                    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.35f)))
                    // The foreground icon is 60% of the thumbnail height, about 49dp on a 132dp
                    // card.
                    Image(painterResource(model), null, Modifier.size(thumbH * 0.6f))
                }
                // The vector icon is 42% of the thumbnail height. It takes the tint, then the
                // signal colour when primary, and otherwise the muted on-surface-variant colour.
                null -> Icon(
                    icon,
                    null,
                    Modifier.size(thumbH * 0.42f),
                    tint = tint ?: if (primary) palette.signal else scheme.onSurfaceVariant,
                )
                else -> {
                    // Same layering as the resource case: a blurred, scaled backdrop, a scrim,
                    // then the image fitted at 60% height.
                    AsyncImage(
                        model,
                        null,
                        modifier = Modifier.fillMaxSize()
                            .graphicsLayer { scaleX = 1.8f; scaleY = 1.8f; alpha = 0.5f }
                            .then(if (Build.VERSION.SDK_INT >= 31) Modifier.blur(18.dp) else Modifier),
                        contentScale = ContentScale.Crop,
                    )
                    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.35f)))
                    AsyncImage(model, null, Modifier.size(thumbH * 0.6f), contentScale = ContentScale.Fit)
                }
            }
            // progress ring or label badge
            Box(Modifier.align(Alignment.TopEnd).padding(6.dp)) {
                // A progress value always wins over the text label.
                if (progress != null) {
                    Box(
                        Modifier.clip(RoundedCornerShape(99.dp))
                            .background(Color.Black.copy(alpha = 0.55f))
                            .padding(4.dp),
                    ) {
                        // A progress of 0 or more draws a determinate ring, so 40 fills 0.4 of it.
                        // A negative value draws an indeterminate spinner.
                        if (progress >= 0) CircularProgressIndicator(
                            { progress / 100f },
                            Modifier.size(16.dp),
                            color = palette.signal,
                            strokeWidth = 2.dp,
                            trackColor = palette.signal.copy(alpha = 0.25f),
                        ) else CircularProgressIndicator(
                            Modifier.size(16.dp),
                            color = palette.signal,
                            strokeWidth = 2.dp,
                        )
                    }
                } else if (label != null) {
                    // The label is shown as a single-line pill on the signal colour.
                    Text(
                        label,
                        Modifier.clip(RoundedCornerShape(99.dp)).background(palette.signal)
                            .padding(horizontal = 8.dp, vertical = 2.dp),
                        color = palette.onSignal,
                        fontSize = 11.sp, fontWeight = FontWeight.Bold,
                        maxLines = 1,
                    )
                }
            }
        }
        Column(Modifier.fillMaxWidth().padding(start = 10.dp, top = 8.dp, end = 10.dp, bottom = 10.dp)) {
            Text(
                title,
                color = scheme.onBackground, fontSize = 13.5.sp,
                fontWeight = FontWeight.SemiBold, lineHeight = 17.sp,
                maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
            // `minLines = 2` reserves two lines even for a short subtitle, so top-aligned cards in
            // the dock keep the same height.
            Text(
                subtitle, Modifier.padding(top = 3.dp),
                color = scheme.onSurfaceVariant, fontSize = 12.sp, lineHeight = 15.sp,
                maxLines = 2, minLines = 2, overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

// Shows the current user-apps job with its progress, or the last error when idle.
@Composable private fun UserAppsProgressLine() {
    // When a job is running this shows its progress; otherwise it shows only the last error, if
    // there is one.
    val cs = MaterialTheme.colorScheme
    val working = UserAppsState.working
    Column(
        Modifier
            .fillMaxWidth()
            .padding(bottom = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        if (working != null) {
            // Until the job reports a stage, a generic "starting" string stands in.
            val stage = UserAppsState.stage ?: stringResource(R.string.user_apps_starting)
            val pct = UserAppsState.percent
            // With a known percent, the line includes it, for example job, stage and 40. Otherwise
            // the line carries only the job name and stage.
            val line = if (pct >= 0) stringResource(R.string.user_apps_progress_percent, working, stage, pct)
            else stringResource(R.string.user_apps_progress, working, stage)
            Text(
                line, color = cs.onSurfaceVariant, fontSize = 12.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // A negative percent means the progress is unknown, so the indicator is indeterminate.
            if (pct >= 0) {
                LinearProgressIndicator(
                    progress = { pct / 100f },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(4.dp),
                )
            } else {
                LinearProgressIndicator(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(4.dp),
                )
            }
        } else {
            // Runs only when no job is working. With no error either, the column stays empty.
            UserAppsState.lastError?.let { Note(it) }
        }
    }
}
