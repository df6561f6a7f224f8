/*
 * Builds the in-session drawer: the sliding sheet with its resize grip and title-bar pills, the
 * page tabs and bumpers, the stop confirmation card, a two-column layout for wide sheets and the
 * body of each page. SessionDrawer remembers all the drawer's state (open menu, page management,
 * air-triggers panel, stop confirmation, sheet width, one scroll position per page) and passes it,
 * as values and MutableState holders, through SessionDrawerAnimatedContent down to the sheet,
 * panel and page-content classes, which read and write those same holders. Open layers are cleared
 * when the drawer closes and unwound one at a time, innermost first, on each Back request.
 * Controller focus is restored after each page change.
 */
package com.taldevik.launcher.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.PowerSettingsNew
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.HomeApp
import com.taldevik.launcher.R
import com.taldevik.launcher.gpu.ScreenEffectLooks
import com.taldevik.launcher.session.SessionPrefs
import kotlin.math.roundToInt

/** Width of the strip at the start of a floating sheet that holds the resize handle. */
internal val DRAWER_HANDLE_STRIP = 14.dp

/** From this sheet width on, pages with [SessionDrawerPage.inColumns] use two columns. */
internal val DRAWER_TWO_COLUMN_WIDTH = 720.dp

/** Narrowest floating sheet, and its width before the user resizes it. */
private val DRAWER_MIN_WIDTH = 360.dp
/**
 * Used only when no width has been saved; both the saved and the default width are then clamped to
 * the screen below.
 */
private val DRAWER_DEFAULT_WIDTH = 460.dp

/**
 * The in-session drawer: a sheet that slides in from the end edge over the game, with the title
 * bar (close, screen picker, Steam and QAM, stop), the page tabs and the selected page.
 *
 * [page] belongs to the caller and changes through [onPageChange]. [docked] draws the drawer as
 * the full-width menu of a second screen instead of a floating, resizable sheet. Each increase
 * of [backRequests] unwinds one open layer (menu, air-triggers panel, page management, a page
 * inside More); [onSubPageChange] reports whether such a layer is open, so the caller can tell
 * a Back for the drawer from a Back for the layer.
 */
@Composable
internal fun SessionDrawer(
    visible: Boolean,
    page: SessionDrawerPage,
    controllerActive: Boolean,
    onPageChange: (SessionDrawerPage) -> Unit,
    actions: DrawerActions,
    docked: Boolean = false,
    backRequests: Int = 0,
    onSubPageChange: (Boolean) -> Unit = {},
) {
    val context = LocalContext.current
    val pal = LocalPalette.current
    val host = rememberMenuHost()
    // Asked for each page's last focus target by the focus effect further down.
    val focus = remember { DrawerFocus() }
    // True while page management is open; it also pauses controller focus restoring.
    val managing = remember { mutableStateOf(false) }
    val airTriggersShown = remember { mutableStateOf(false) }
    // Counts up each time Back drops a page held during page management, so the management view,
    // which receives it, can see the drop.
    val releaseSignal = remember { mutableStateOf(0) }
    // Layout fills these in; the stop card is placed from the Stop button's position in the
    // sheet's coordinates.
    val sheetCoords = remember { mutableStateOf<LayoutCoordinates?>(null) }
    val stopCoords = remember { mutableStateOf<LayoutCoordinates?>(null) }
    val confirmStop = remember { mutableStateOf(false) }
    val appToChooseDisplay = remember { mutableStateOf<HomeApp.LaunchableApp?>(null) }
    // Null means no width is stored, which falls back to DRAWER_DEFAULT_WIDTH.
    val savedWidth = remember { mutableStateOf(SessionPrefs.drawerWidthDp(context)) }
    val (glasses, glassesSettings) = rememberGlasses()

    // The stored page order, hidden pages and open sections are read once per drawer.
    LaunchedEffect(Unit) { DrawerPages.load(context); DrawerSectionState.load(context) }

    // The argument only says whether an achievements game is set.
    val pages = sessionDrawerPages(actions.achievementsGame != null)
    // True when the current page is one listed under More; Back from it goes to MORE instead of
    // closing.
    val insideMore = page in pages.inMore()
    // The air-triggers panel belongs to the controller page.
    val airPanel = airTriggersShown.value && page == SessionDrawerPage.CONTROLLER
    // One scroll position per page, kept while the drawer is composed.
    val pageScroll: Map<SessionDrawerPage, ScrollState> =
        SessionDrawerPage.entries.associateWith { rememberScrollState() }

    val screenWidth = LocalConfiguration.current.screenWidthDp.dp
    // Example: on a 1280 dp screen maxSheet is 1266 dp, so a saved 200 dp becomes 360 dp and a
    // saved 1400 dp becomes 1266 dp; on a 300 dp screen maxSheet is lifted to 360 dp, so the sheet
    // is wider than the screen.
    val maxSheet = (screenWidth - DRAWER_HANDLE_STRIP).coerceAtLeast(DRAWER_MIN_WIDTH)
    // Keeps min no larger than max so coerceIn below cannot throw; as maxSheet is at least 360 dp,
    // this leaves minSheet at 360 dp.
    val minSheet = DRAWER_MIN_WIDTH.coerceAtMost(maxSheet)
    // Docked, the drawer takes the full screen width and ignores the saved width and both bounds.
    val sheetWidth = if (docked) screenWidth
    else (savedWidth.value?.dp ?: DRAWER_DEFAULT_WIDTH).coerceIn(minSheet, maxSheet)

    // A closed drawer drops its open layers, so it opens again on a plain page.
    LaunchedEffect(visible) {
        // Only a hide clears anything; the current page and the saved width are kept.
        if (!visible) {
            host.open = null
            confirmStop.value = false
            managing.value = false
            airTriggersShown.value = false
        }
    }

    // The same layers the Back handler below unwinds.
    val layerOpen = host.open != null || airPanel || managing.value || insideMore || confirmStop.value
    // rememberUpdatedState lets the effect call the caller's latest callback without restarting
    // when a new lambda is passed.
    val reportLayer by rememberUpdatedState(onSubPageChange)
    // Also runs once on first composition, so the caller gets the starting value too.
    LaunchedEffect(layerOpen) { reportLayer(layerOpen) }

    // Back from the activity unwinds one layer per request, in the order the sheet's own
    // controller Back uses. The first value is the count before this drawer was shown.
    val seenBackRequests = remember { mutableIntStateOf(backRequests) }
    LaunchedEffect(backRequests) {
        // The effect also runs when first composed; comparing with the last count seen keeps that
        // run from acting. A count that jumps by more than one between runs still unwinds just one
        // layer.
        if (backRequests == seenBackRequests.intValue) return@LaunchedEffect
        seenBackRequests.intValue = backRequests
        // Innermost first: stop confirmation, open menu, air-triggers panel, page management, a
        // page inside More; only with none of these open does Back close the drawer.
        when {
            confirmStop.value -> confirmStop.value = false
            host.open != null -> host.open = null
            airPanel -> airTriggersShown.value = false
            // In page management a held page is first put down through rearrange and the signal
            // bumped; a later Back with nothing held leaves management.
            managing.value -> {
                val held = DrawerPages.heldFrom
                if (held != null) {
                    DrawerPages.rearrange(context, held)
                    releaseSignal.value++
                } else {
                    managing.value = false
                }
            }
            // A page inside More returns to the More page, not to the previous tab.
            insideMore -> onPageChange(SessionDrawerPage.MORE)
            else -> actions.onClose()
        }
    }

    // With a controller, focus goes back to the control last focused on the page, or to the
    // page's first control.
    LaunchedEffect(visible, page, controllerActive, managing.value) {
        // Nothing to restore while hidden, without a controller, or during page management.
        if (!visible || !controllerActive || managing.value) return@LaunchedEffect
        // Waits one frame so the page's controls are composed and their focus requesters attached
        // before focus is asked for.
        withFrameNanos { }
        val target = focus.target(page) ?: page.firstControl
        // Falls back to the page's first control both when no target is stored and when requesting
        // the stored one fails.
        if (focus.request(target).isFailure) focus.request(page.firstControl)
    }

    // The box fills the screen so the sheet can sit against the end edge.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.CenterEnd) {
        // slideInHorizontally { it } starts the sheet a full sheet width off the end edge, and the
        // exit slides it back there.
        AnimatedVisibility(
            visible = visible,
            enter = slideInHorizontally { it } + fadeIn(),
            exit = slideOutHorizontally { it } + fadeOut(),
            modifier = Modifier.testTag("session-drawer"),
        ) {
            // Arguments are positional and several share a type (context twice, several
            // MutableStates and Dps), so a swapped slot would still compile; keep this list in
            // step with SessionDrawerAnimatedContent's parameters. Content is then called with the
            // new instance as receiver.
            with(
                SessionDrawerAnimatedContent(
                    docked, sheetWidth, sheetCoords, pal, host, airPanel, managing, context,
                    insideMore, onPageChange, actions, minSheet, maxSheet, context, focus, page,
                    controllerActive, airTriggersShown, releaseSignal, visible, pageScroll,
                    stopCoords, confirmStop, pages, glasses, glassesSettings, appToChooseDisplay,
                    savedWidth,
                )
            ) { Content() }
        }
    }
}

/** The drawer sheet; see [SessionDrawerBody]. */
@Composable
internal fun SessionDrawerSheet(
    sheetCoords: MutableState<LayoutCoordinates?>,
    docked: Boolean,
    palette: Palette,
    host: MenuHost,
    airPanel: Boolean,
    managing: MutableState<Boolean>,
    drawerContext: android.content.Context,
    insideMore: Boolean,
    onPageChange: (SessionDrawerPage) -> Unit,
    actions: DrawerActions,
    sheetWidth: Dp,
    minSheet: Dp,
    maxSheet: Dp,
    widthContext: android.content.Context,
    focus: DrawerFocus,
    page: SessionDrawerPage,
    controllerActive: Boolean,
    airTriggersShown: MutableState<Boolean>,
    releaseSignal: MutableState<Int>,
    open: Boolean,
    pageScroll: Map<SessionDrawerPage, ScrollState>,
    stopCoords: MutableState<LayoutCoordinates?>,
    confirmStop: MutableState<Boolean>,
    pages: List<SessionDrawerPage>,
    glasses: com.taldevik.launcher.glasses.GlassesState,
    glassesSettings: com.taldevik.launcher.glasses.GlassesSettings,
    appToChooseDisplay: MutableState<HomeApp.LaunchableApp?>,
    savedWidth: MutableState<Int?>,
) {
    // The call returns a function, which the trailing () invokes at once; the arguments are
    // positional, as in SessionDrawer.
    SessionDrawerBody(
        sheetCoords, docked, palette, host, airPanel, managing, drawerContext, insideMore,
        onPageChange, actions, sheetWidth, minSheet, maxSheet, widthContext, focus, page,
        controllerActive, airTriggersShown, releaseSignal, open, pageScroll, stopCoords,
        confirmStop, pages, glasses, glassesSettings, appToChooseDisplay, savedWidth,
    )()
}

/** The selected page's body, in one or two columns; see [SessionDrawerColumnsContent]. */
@Composable
internal fun SessionDrawerPanel(
    sheetWidth: Dp,
    page: SessionDrawerPage,
    actions: DrawerActions,
    airPanel: Boolean,
    host: MenuHost,
    focus: (String) -> Modifier,
    controllerActive: Boolean,
    glasses: com.taldevik.launcher.glasses.GlassesState,
    glassesSettings: com.taldevik.launcher.glasses.GlassesSettings,
    pages: List<SessionDrawerPage>,
    onPageChange: (SessionDrawerPage) -> Unit,
    managing: MutableState<Boolean>,
    airTriggersShown: MutableState<Boolean>,
    appToChooseDisplay: MutableState<HomeApp.LaunchableApp?>,
    drawerFocus: DrawerFocus,
) {
    // A new SessionDrawerColumnsContent is built from the arguments on each recomposition, and its
    // Content is composed straight away.
    SessionDrawerColumnsContent(
        sheetWidth, page, actions, airPanel, host, focus, controllerActive, glasses,
        glassesSettings, pages, onPageChange, managing, airTriggersShown, appToChooseDisplay, drawerFocus,
    ).Content()
}

/**
 * Lays the page's groups out in one column, or in two when [twoColumns]: each group goes to the
 * shorter column, in the order the page emits them.
 */
@Composable
internal fun DrawerColumns(twoColumns: Boolean, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxWidth()) {
        // In one column the groups are simply stacked by the Column.
        if (!twoColumns) {
            content()
        } else {
            // The Column's scope is captured so that the groups, which are ColumnScope extensions,
            // can be emitted inside the custom Layout.
            val scope = this
            androidx.compose.ui.layout.Layout(
                content = { scope.content() },
                modifier = Modifier.fillMaxWidth(),
            ) { measurables, constraints ->
                val gap = 12.dp.roundToPx()
                // Example: a maxWidth of 1000 px with a 36 px gap (12 dp at density 3) gives half
                // = 482 px, and the right column starts at 518 px.
                val half = ((constraints.maxWidth - gap) / 2).coerceAtLeast(0)
                // Each group gets exactly half the width, and minHeight is reset so no group is
                // stretched to the parent's minimum height.
                val childConstraints = constraints.copy(minWidth = half, maxWidth = half, minHeight = 0)
                val heights = intArrayOf(0, 0)
                val placed = measurables.map { m ->
                    val placeable = m.measure(childConstraints)
                    // A tie goes to the left column. With heights 300 and 200, the first group
                    // goes left and the second right, and the third also goes right, under the
                    // second.
                    val column = if (heights[1] < heights[0]) 1 else 0
                    val y = heights[column]
                    heights[column] += placeable.height
                    Triple(placeable, column, y)
                }
                // The height is that of the taller column; within a column, groups keep the order
                // in which they were emitted.
                layout(constraints.maxWidth, maxOf(heights[0], heights[1])) {
                    placed.forEach { (placeable, column, y) ->
                        placeable.place(if (column == 0) 0 else half + gap, y)
                    }
                }
            }
        }
    }
}

/** LB / RB bumper next to the page tabs. */
@Composable
internal fun DrawerBumper(
    label: String,
    description: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    // A source of its own lets focus be read and shown as the tint; with indication null, that
    // tint is the only focus feedback drawn.
    val source = remember { MutableInteractionSource() }
    val focused by source.collectIsFocusedAsState()
    Box(
        modifier
            .heightIn(min = 36.dp)
            .widthIn(min = 40.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(if (focused) colors.primary.copy(alpha = 0.18f) else Color.Transparent)
            .semantics { contentDescription = description }
            .clickable(source, null, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = colors.onSurfaceVariant, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * The page tabs between the bumpers. When the tabs don't fit they scroll, keeping [selected]
 * centred ([scrollToSelectedTab]).
 */
@Composable
internal fun DrawerPageTabs(
    selected: SessionDrawerPage,
    pages: List<SessionDrawerPage>,
    modifier: Modifier = Modifier,
    selectedRowEnabled: Boolean = true,
    onSelect: (SessionDrawerPage) -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    val pal = LocalPalette.current
    val density = LocalDensity.current.density
    val scroll = rememberScrollState()
    BoxWithConstraints(modifier) {
        // The tab width in dp as a plain float, used for the fit test, the scroll effect and each
        // tab's width.
        val tab = 64f
        // Each tab is counted with 4 dp of spacing. Example: 8 pages need 8 × 68 = 544 dp, so a
        // 500 dp box scrolls and a 600 dp box shows them centred.
        val scrolling = pages.size * (tab + 4f) > maxWidth.value
        // A selected page missing from the list counts as index 0.
        val selectedIndex = pages.indexOf(selected).coerceAtLeast(0)
        // Runs again when the selection or the scroll mode changes.
        LaunchedEffect(selectedIndex, scrolling) {
            scrollToSelectedTab(scrolling, scroll, selectedIndex, tab, density)
        }
        // Only a scrolling row gets horizontalScroll and is packed from the start; a row that fits
        // is centred.
        Row(
            Modifier
                .fillMaxWidth()
                .then(if (scrolling) Modifier.horizontalScroll(scroll) else Modifier),
            horizontalArrangement = Arrangement.spacedBy(4.dp, if (scrolling) Alignment.Start else Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            pages.forEach { p ->
                val isSelected = p == selected && selectedRowEnabled
                Column(
                    Modifier
                        .width(tab.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(if (isSelected) pal.signal.copy(alpha = 0.16f) else Color.Transparent)
                        .testTag("drawer-tab-${p.name.lowercase()}")
                        .clickable(role = Role.Tab) { onSelect(p) }
                        .padding(vertical = 6.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Icon(
                        p.icon,
                        null,
                        Modifier.size(20.dp),
                        tint = if (isSelected) pal.signal else colors.onSurfaceVariant,
                    )
                    Text(
                        stringResource(p.title),
                        color = if (isSelected) colors.onBackground else colors.onSurfaceVariant,
                        fontSize = 11.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}

/** The back row of a page shown inside More, or of the air-triggers panel. */
@Composable
internal fun DrawerMoreBack(
    label: String,
    modifier: Modifier = Modifier,
    parentLabel: String? = null,
    onClick: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    Row(
        modifier
            .fillMaxWidth()
            .padding(top = 8.dp)
            .heightIn(min = 40.dp)
            .clip(RoundedCornerShape(10.dp))
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.AutoMirrored.Outlined.ArrowBack, null, Modifier.size(20.dp), tint = colors.onSurfaceVariant)
        // With a parent label the row reads as a breadcrumb: the parent, a ›, then this page's
        // label.
        if (parentLabel != null) {
            Text("$parentLabel ›", color = colors.onSurfaceVariant, fontSize = 14.sp, maxLines = 1)
        }
        Text(label, color = colors.onBackground, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}

/**
 * The floating sheet's resize grip. Dragging reports each width through [onWidth] and the end
 * of the drag through [onCommit] ([trackResizeDrag]).
 */
@Composable
internal fun DrawerResizeHandle(
    current: Dp,
    minimum: Dp,
    maximum: Dp,
    modifier: Modifier = Modifier,
    onWidth: (Dp) -> Unit,
    onCommit: () -> Unit,
) {
    val density = LocalDensity.current
    val coords = remember { mutableStateOf<LayoutCoordinates?>(null) }
    val dragging = remember { mutableStateOf(false) }
    // pointerInput(Unit) starts its loop once and never restarts, so the loop reads the latest
    // width, bounds and callbacks through these holders.
    val currentState = rememberUpdatedState(current)
    val lower = rememberUpdatedState(minimum)
    val upper = rememberUpdatedState(maximum)
    val onChange = rememberUpdatedState(onWidth)
    val commit = rememberUpdatedState(onCommit)
    val label = stringResource(R.string.drawer_resize)
    val colors = MaterialTheme.colorScheme
    // The grip is the handle-strip width and 30% of the parent's height; its coordinates are
    // handed to the drag tracking.
    Box(
        modifier
            .width(DRAWER_HANDLE_STRIP)
            .fillMaxHeight(0.3f)
            .onGloballyPositioned { coords.value = it }
            .semantics { contentDescription = label }
            .pointerInput(Unit) {
                awaitPointerEventScope {
                    // trackResizeDrag is called again after each return, so the grip keeps
                    // listening for as long as it is composed.
                    while (true) {
                        trackResizeDrag(
                            density, coords, currentState, dragging, lower, upper, onChange, commit,
                        )
                    }
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        // The inner bar turns primary while dragging is set, and trackResizeDrag is given that
        // state to update.
        Box(
            Modifier
                .width(4.dp)
                .fillMaxHeight(0.5f)
                .clip(RoundedCornerShape(2.dp))
                .background(
                    if (dragging.value) colors.primary else colors.onSurfaceVariant.copy(alpha = 0.5f),
                ),
        )
    }
}

/**
 * A pill of the drawer's title bar. [extraControllerShortcut] names the controller button that
 * also triggers it; [onLongClick] adds a long press.
 */
@Composable
internal fun SteamActionPill(
    label: String,
    icon: ImageVector,
    modifier: Modifier = Modifier,
    extraControllerShortcut: String? = null,
    interactionSource: MutableInteractionSource? = null,
    onLongClick: (() -> Unit)? = null,
    onClick: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    val pal = LocalPalette.current
    // A caller's source lets the caller see this pill's presses and focus too; otherwise a private
    // one is remembered.
    val source = interactionSource ?: remember { MutableInteractionSource() }
    val focused by source.collectIsFocusedAsState()
    val shape = RoundedCornerShape(22.dp)
    // Focus shows as a signal-coloured fill and border; indication is null, so no ripple is drawn.
    Row(
        modifier
            .heightIn(min = 40.dp)
            .clip(shape)
            .background(if (focused) pal.signal.copy(alpha = 0.18f) else colors.surfaceVariant.copy(alpha = 0.5f))
            .border(1.dp, if (focused) pal.signal else Color.Transparent, shape)
            .combinedClickable(
                interactionSource = source,
                indication = null,
                role = Role.Button,
                onLongClick = onLongClick,
                onClick = onClick,
            )
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, Modifier.size(18.dp), tint = colors.onBackground)
        Text(label, color = colors.onBackground, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
        if (extraControllerShortcut != null) {
            Text(extraControllerShortcut, color = colors.onSurfaceVariant, fontSize = 12.sp)
        }
    }
}

/** The title bar's Stop button; it only asks, [StopConfirm] stops. */
@Composable
internal fun StopSessionButton(modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The test tag is added after the caller's modifier.
    SteamActionPill(
        stringResource(R.string.drawer_stop),
        Icons.Outlined.PowerSettingsNew,
        modifier.testTag("drawer-stop"),
        onClick = onClick,
    )
}

/**
 * The stop confirmation, drawn under the Stop button ([anchor], in the sheet's coordinates).
 * Confirming passes the bounds of the confirm tile in the root, which the stop animation
 * starts from.
 */
@Composable
internal fun StopConfirm(
    show: Boolean,
    anchor: Rect?,
    controllerActive: Boolean,
    onDismiss: () -> Unit,
    onConfirm: (Rect) -> Unit,
) {
    // Returning before anything is remembered means the tile bounds and focus requester start
    // fresh each time the card is shown.
    if (!show) return
    val colors = MaterialTheme.colorScheme
    val pal = LocalPalette.current
    val density = LocalDensity.current
    // Set on each layout of the Stop tile; Rect.Zero until the first layout.
    val tileBounds = remember { mutableStateOf(Rect.Zero) }
    val confirmFocus = remember { androidx.compose.ui.focus.FocusRequester() }
    // With a controller, focus starts on the card's Stop tile; runCatching keeps a failed focus
    // request from throwing.
    LaunchedEffect(controllerActive) {
        if (controllerActive) runCatching { confirmFocus.requestFocus() }
    }
    // A tap outside the card dismisses it.
    Box(
        Modifier
            .fillMaxSize()
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onDismiss),
    ) {
        // The 240 dp card lines up its right edge with the anchor's right edge, but stays at least
        // 8 dp from the left. Example: an anchor right of 900 px at density 2 (450 dp) gives x =
        // 210 dp.
        val x = anchor?.let { with(density) { (it.right.toDp() - 240.dp).coerceAtLeast(8.dp) } } ?: 8.dp
        // The card sits 6 dp below the anchor; with no anchor it goes to (8 dp, 64 dp).
        val y = anchor?.let { with(density) { it.bottom.toDp() + 6.dp } } ?: 64.dp
        // detectTapGestures with an empty onTap takes taps on the card, so they do not reach the
        // backdrop that dismisses it.
        Column(
            Modifier
                .offset { IntOffset(x.roundToPx(), y.roundToPx()) }
                .width(240.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(colors.surface)
                .border(1.dp, pal.line, RoundedCornerShape(14.dp))
                .pointerInput(Unit) { detectTapGestures(onTap = {}) }
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(stringResource(R.string.drawer_stop_confirm), color = colors.onBackground, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Bounds are taken in root coordinates, unlike the anchor, because onConfirm hands
                // them to the stop animation.
                Box(
                    Modifier
                        .weight(1f)
                        .heightIn(min = 40.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(pal.error.copy(alpha = 0.85f))
                        .onGloballyPositioned { tileBounds.value = it.boundsInRoot() }
                        .testTag("drawer-stop-confirm")
                        .focusRequester(confirmFocus)
                        .clickable(role = Role.Button) { onConfirm(tileBounds.value) },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(stringResource(R.string.drawer_stop), color = Color.White, fontWeight = FontWeight.Bold)
                }
                // Cancel does the same as tapping outside the card.
                Box(
                    Modifier
                        .weight(1f)
                        .heightIn(min = 40.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(colors.surfaceVariant)
                        .clickable(role = Role.Button, onClick = onDismiss),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(stringResource(R.string.common_cancel), color = colors.onBackground)
                }
            }
        }
    }
}

/** Runs the QAM button's interactions for the title bar; see [collectQamInteractions]. */
internal class SteamInteractionEffect(
    private val interactionSource: MutableInteractionSource,
    private val host: MenuHost,
    private val actions: DrawerActions,
    private val longHeld: MutableState<Boolean>,
) {
    /**
     * run suspends while collectQamInteractions runs, so it must be called from a coroutine such
     * as a LaunchedEffect.
     */
    suspend fun run() = collectQamInteractions(interactionSource, host, actions, longHeld)
}

/** The QAM pill's press handling in the older title bar; see [collectQamPresses]. */
internal suspend fun MutableInteractionSource.steamMenuEffect(
    host: MenuHost,
    actions: DrawerActions,
    shown: MutableState<Boolean>,
) = collectQamPresses(this, host, actions, shown)

/**
 * The body of one drawer page. Each group tags its rows through [track]; the CONTROLLER page
 * swaps to the air-triggers panel while [airPanel] is set, and MORE lists the pages after it.
 */
internal class SessionDrawerPageContent(
    private val page: SessionDrawerPage,
    private val a: DrawerActions,
    private val airPanel: Boolean,
    private val host: MenuHost,
    private val track: (String) -> Modifier,
    private val controllerActive: Boolean,
    private val glasses: com.taldevik.launcher.glasses.GlassesState,
    private val glassesSettings: com.taldevik.launcher.glasses.GlassesSettings,
    private val pages: List<SessionDrawerPage>,
    private val onPageChange: (SessionDrawerPage) -> Unit,
    private val managingState: MutableState<Boolean>,
    private val airTriggersShownState: MutableState<Boolean>,
    private val appToChooseDisplayState: MutableState<HomeApp.LaunchableApp?>,
    private val focus: DrawerFocus,
) {
    @Composable
    fun Content() {
        val colors = MaterialTheme.colorScheme
        val pal = LocalPalette.current
        // Each page has one branch; AGENT draws nothing here.
        when (page) {
            SessionDrawerPage.CONTROLLER -> if (airPanel) {
                // With the panel flag set but no air-trigger menu, the CONTROLLER page shows
                // nothing.
                a.airTriggerMenu?.let { menu ->
                    Column(Modifier.fillMaxWidth()) {
                        val scope = this
                        // AirTriggersPanelContent's Content is a ColumnScope extension, so it is
                        // called on the captured Column scope.
                        with(AirTriggersPanelContent(host, menu, track, a)) { scope.Content() }
                    }
                }
            } else {
                SettingsGroup(stringResource(R.string.drawer_page_controller)) {
                    // A null role is ignored; only a chosen role reaches onInputRole.
                    InputQuickSettings(
                        host,
                        a.direct,
                        onChanged = { role -> role?.let(a.onInputRole) },
                        onEdit = { a.onScreenKeys?.invoke() },
                        track = track,
                    )
                    if (a.airTriggerMenu != null) {
                        // Opening the panel closes any open menu first; the panel flag is the
                        // drawer's own state, so Back can close the panel again.
                        ActionRow(
                            stringResource(R.string.air_triggers_title),
                            null,
                            stringResource(R.string.air_triggers_open),
                            { host.open = null; airTriggersShownState.value = true },
                            track("air-triggers"),
                        )
                    }
                    with(SessionDrawerInputGroup(a, host, focus, page, false)) { invoke() }
                }
                SettingsGroup(stringResource(R.string.drawer_latency), track("section-controller-input")) {
                    with(SessionDrawerLatencyGroup(host, a, focus, page)) { invoke() }
                }
            }
            SessionDrawerPage.HUD -> TaldeVikHudSettings(host, a, track)
            SessionDrawerPage.FRAMEGEN -> FrameGenMenu(
                a.frameGen,
                a.lossless,
                a.onFrameGenPick,
                hint = a.frameGenGameName,
                hasGameOverride = a.frameGenHasGameOverride,
                onClear = a.onFrameGenClear,
                modifier = track("fg"),
                host = host,
            )
            SessionDrawerPage.DISPLAY -> SettingsGroup(stringResource(R.string.drawer_page_display)) {
                ToggleRow(
                    host, "corner-tap", stringResource(R.string.drawer_corner_tap),
                    stringResource(R.string.drawer_corner_tap_hint), a.cornerTap,
                    modifier = track("section-display"), onChange = a.onCornerTap,
                )
                val context = LocalContext.current
                val off = stringResource(R.string.widgets_off)
                // A stored 0 means no cap and is shown at FPS_LIMIT_OFF as the off label; moving
                // to or below that value stores 0 again, and any other value is stored as it is.
                SliderRow(
                    a.fpsLimit.takeIf { it > 0 } ?: SessionPrefs.FPS_LIMIT_OFF,
                    SessionPrefs.FPS_LIMIT_OFF..SessionPrefs.FPS_LIMIT_MAX,
                    stringResource(R.string.drawer_fps_cap), stringResource(R.string.drawer_fps_cap_sub), step = 5,
                    display = { if (it <= SessionPrefs.FPS_LIMIT_OFF) off else "$it" }, modifier = track("fps-limit"),
                    onChange = { a.onFpsLimit(if (it <= SessionPrefs.FPS_LIMIT_OFF) 0 else it) },
                )
                // The performance QAM button is only offered when a.steam is set.
                if (a.steam) DrawerPerformanceQamButton(track, host, a)
                ChoiceRow(
                    host, "picture-position", stringResource(R.string.display_picture_position), null,
                    options = listOf(
                        "top" to stringResource(R.string.display_position_top),
                        "center" to stringResource(R.string.display_position_center),
                        "bottom" to stringResource(R.string.display_position_bottom),
                    ),
                    selected = a.picturePosition, modifier = track("picture-position"), onChange = a.onPicturePosition,
                )
                // Zoom is stored as a factor and shown as a percentage: 1.25 shows as 125, and a
                // slider value of 150 stores 1.5; 100..300 in steps of 25 covers 1× to 3×.
                SliderRow(
                    (a.gameZoom * 100).roundToInt(), 100..300,
                    stringResource(R.string.game_zoom_title), stringResource(R.string.game_zoom_hint), step = 25,
                    display = { context.getString(R.string.game_zoom_value, it) }, modifier = track("game-zoom"),
                    onChange = { a.onGameZoom(it / 100f) },
                )
                // The black-frame-insertion toggle only appears where it is available.
                if (a.blackFrameInsertionAvailable) {
                    ToggleRow(
                        host, "bfi", stringResource(R.string.drawer_bfi),
                        stringResource(R.string.drawer_bfi_note), a.blackFrameInsertion,
                        modifier = track("bfi"), onChange = a.onBlackFrameInsertion,
                    )
                }
            }
            SessionDrawerPage.EFFECTS -> SettingsGroup(stringResource(R.string.drawer_look), track("section-effects-look")) {
                val scope = this
                // The look preset is the one whose effects match the current set, if any.
                val preset = ScreenEffectLooks.LOOKS.firstOrNull { it.effects == a.effects }
                // The match compares the whole effects value with ==, so a single changed effect
                // makes preset null.
                with(ScreenEffectsGroupContent(host, a, track, preset, a.effects)) { scope.invoke() }
            }
            SessionDrawerPage.GAMES -> {
                SettingsGroup(stringResource(R.string.drawer_page_games), track("section-game-profile")) {
                    SelectedGameProfileGroup(host, a, track)
                    // DrawerSettingsGroupContent returns a ColumnScope function, which is applied
                    // here to this group's scope.
                    DrawerSettingsGroupContent(track, host, a)(this)
                }
                // The stored packages and the catalog are read when the page opens and again after
                // each finished download, so the counts and the stored marks follow.
                LaunchedEffect(a.componentDownloadRevision) { a.onComponentsRefresh() }
                // The installed packages fall back to an empty list while a.components is null.
                ComponentDownloadsDrawerGroup(
                    host, a.componentCatalog, a.componentCatalogAt, a.componentCatalogChecking,
                    a.components?.packages.orEmpty(), a.componentDownloads, a.onComponentCatalogRefresh,
                    a.onComponentDownload, track,
                )
            }
            SessionDrawerPage.VR -> {
                SteamVrGroup(a, track)
                // The Cardboard group is hidden while the game shows on the glasses.
                if (!a.glassesOutput) CardboardGroup(host, a, track)
                VrControllerGroups(host, track)
            }
            // SteamVR counts as running only in the RUNNING status.
            SessionDrawerPage.GLASSES -> GlassesGroups(
                host, glasses, glassesSettings, track, a.onGlassesRecenter,
                steamVrRunning = a.steamVr == com.taldevik.launcher.gpu.SteamVr.Status.RUNNING,
            )
            SessionDrawerPage.SESSION -> {
                // The PiP group is shown only where PiP is supported.
                if (a.pipSupported) {
                    SettingsGroup(stringResource(R.string.pip_title)) {
                        SessionDrawerPipRow(host, a)
                        // Both PiP actions close any open menu first.
                        ActionRow(
                            stringResource(R.string.pip_now), stringResource(R.string.pip_now_sub),
                            stringResource(R.string.pip_title), { host.open = null; a.onPip() },
                            track("pip-now"),
                        )
                    }
                }
                SettingsGroup {
                    SessionDrawerSystemSection(a, host, focus, page)
                    // The apps section appears only for the home app; its expanded flag is
                    // remembered inside this branch, so leaving the page resets it.
                    if (a.isHomeApp) {
                        val expanded = remember { mutableStateOf(false) }
                        SessionDrawerAppsSection(a, colors, focus, page, host, expanded, appToChooseDisplayState)
                    }
                    SessionDrawerLogsRow(focus, page, host, a)
                }
                // The background action is the opposite case: offered only when not the home app.
                if (!a.isHomeApp) {
                    SettingsGroup {
                        ActionRow(
                            stringResource(R.string.drawer_background), null,
                            stringResource(R.string.drawer_background),
                            { host.open = null; a.onBackground() }, track("background"),
                        )
                    }
                }
            }
            SessionDrawerPage.MORE -> Column(Modifier.fillMaxWidth()) {
                // MORE lists the pages from pages.inMore() and ends with the row that opens page
                // management, which first closes any open menu.
                DrawerMorePageContent(pages.inMore(), colors, onPageChange, pal, track, a)
                ActionRow(
                    stringResource(R.string.drawer_manage_pages), null,
                    stringResource(R.string.more_edit_tabs),
                    { host.open = null; managingState.value = true }, track("more-edit"),
                )
            }
            SessionDrawerPage.ACHIEVEMENTS -> SettingsGroup(stringResource(R.string.achievements_title)) {
                // Without an onAchievements action the group has no rows; the subtitle shows
                // unlocked and total only when progress is known.
                a.onAchievements?.let { open ->
                    ActionRow(
                        a.achievementsTitle ?: stringResource(R.string.achievements_title),
                        a.achievementsProgress?.let { (unlocked, total) ->
                            stringResource(R.string.achievements_count_short, unlocked, total)
                        },
                        stringResource(R.string.achievements_title),
                        { host.open = null; open() },
                        track("achievements"),
                    )
                }
            }
            // The agent page fills the whole body and is drawn by the sheet.
            SessionDrawerPage.AGENT -> Unit
        }
    }
}
