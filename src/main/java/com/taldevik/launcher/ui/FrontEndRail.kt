/*
 * Builds the launcher's navigation rails: a horizontal bottom bar and a vertical side rail. Both
 * list the keys from navigationKeys and draw a ChipGlide highlight behind the current key. Each
 * item reports its bounds two ways: relative to the rail's scrolling container, into a per-rail
 * map that ChipGlide reads, and in root coordinates, into Hops.railBounds. The current key is
 * Hops.railPreview when set, otherwise the selected key. RailItem tracks focus, hover and press
 * from one interaction source and draws the attention dot and count pill, while ResumeRailItem
 * adds a pulsing resume tile whenever a session is running.
 */
package com.taldevik.launcher.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Apps
import androidx.compose.material.icons.outlined.DesktopWindows
import androidx.compose.material.icons.outlined.Layers
import androidx.compose.material.icons.outlined.LocalMall
import androidx.compose.material.icons.outlined.SportsEsports
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material.icons.outlined.VideoLibrary
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material.icons.outlined.Movie
import androidx.compose.material.icons.outlined.SmartToy
import androidx.compose.material.icons.outlined.Storage
import androidx.compose.material.icons.outlined.Sync
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R
import com.taldevik.launcher.core.PhantomProcessLimit


/**
 * Horizontal bar variant, where every tab has a fixed 56dp height and a width shared from the
 * available space, with the resume tile pinned outside the scrolling area on the right.
 */
@Composable
internal fun BottomBar(
    s: FrontEndState,
    selected: String,
    onSelect: (String) -> Unit,
    onFocusSelect: (String) -> Unit,
    a: FrontEndActions,
    modifier: Modifier
) {
    // A preview key in Hops wins over the real selection, so the chip can move ahead of the
    // committed tab.
    val railCursor = Hops.railPreview ?: selected
    val navigation = navigationKeys(s)
    // A snapshot-state map, so each bounds update recomposes ChipGlide with the new target
    // rectangle.
    val railBounds = remember { mutableStateMapOf<String, Rect>() }
    val accent = LocalPalette.current
    // Wrapped in State so ChipGlide always reads the latest accent colour without the call itself
    // being restarted.
    val railAccent = rememberUpdatedState(accent.signal)
    // A single-slot holder for the scrolling Box's coordinates, written by onPlaced. Item bounds
    // are taken relative to it, so they live in scroll-content space and the chip scrolls along
    // with the items.
    val cells = remember { arrayOfNulls<LayoutCoordinates>(1) }
    Row(
        modifier = modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) leaves the remaining width to the resume tile, which takes its own size
        // first.
        BoxWithConstraints(Modifier.weight(1f)) {
            // Worked example: at 600dp with 5 keys, 120dp clamps down to 88dp. At 320dp with 8
            // keys, 40dp rises to 56dp, so the row outgrows the box and scrolls horizontally.
            val navigationSlot = (maxWidth / navigation.size).coerceIn(56.dp, 88.dp)
            val scrollState = rememberScrollState()
            // onPlaced must run before items measure against cells[0]; until then the bounds map
            // stays empty and ChipGlide receives null.
            Box(modifier = Modifier.fillMaxWidth().horizontalScroll(scrollState).onPlaced { cells[0] = it }, contentAlignment = Alignment.TopStart) {
                // The chip is drawn only when the cursor is one of the bar's keys, for example not
                // for a tab hidden behind MORE. Being drawn before the Row puts it behind the
                // items.
                if (navigation.contains(railCursor)) ChipGlide(
                    this,
                    navigation.indexOf(railCursor),
                    railBounds[railCursor],
                    railAccent,
                    GlideAxis.Horizontal,
                    14.dp,
                    0.14f,
                    alignCenter = false
                )
                Row(
                    modifier = Modifier.selectableGroup().padding(vertical = 4.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top
                ) {
                    // In order: compact is true, labels are shown, the height is fixed at 56dp and
                    // the width is the clamped slot.
                    NavigationItems(
                        s,
                        railCursor,
                        true,
                        false,
                        56.dp,
                        navigationSlot,
                        { key ->
                            Modifier.onGloballyPositioned {
                                // The bounds are relative to the scrolling container, and this
                                // line is skipped while that container has not been placed yet.
                                cells[0]?.let { c -> railBounds[key] = c.localBoundingBoxOf(it) }
                                // Root-space bounds are published separately for code outside this
                                // rail.
                                Hops.railBounds[key] = it.boundsInRoot()
                            }
                        }, onSelect, onFocusSelect
                    )
                }
            }
        }
        // Here the resume tile appears and disappears without animation, unlike in the side rail.
        if (s.running != null) ResumeRailItem(s.running, compact = true, iconOnly = true, a.onResume)
    }
}

/**
 * This order is the on-screen order, and the index passed to ChipGlide comes from it: the tabs
 * [NavTabs] puts on the bar, in their saved order, then MORE.
 */
internal fun navigationKeys(s: FrontEndState): List<String> = NavTabs.bar(s)

/**
 * Vertical rail variant, whose width, padding and slot height depend on screen height, narrowness
 * and the label preference. The resume tile sits below the scrolling items.
 */
@Composable
internal fun SideRail(
    s: FrontEndState,
    selected: String,
    onSelect: (String) -> Unit,
    onFocusSelect: (String) -> Unit,
    a: FrontEndActions,
    modifier: Modifier
) {
    val palette = MaterialTheme.colorScheme
    val configuration = LocalConfiguration.current
    // Screens under 420dp tall get tighter padding and smaller slots.
    val compactRail = configuration.screenHeightDp < 420
    val context = LocalContext.current
    // Load the label preference once for this composition.
    remember { RailLabels.load(context) }
    // Labels are shown only on a screen that isn't narrow and with the label setting on.
    val iconOnlyRail = isNarrowScreen() || !RailLabels.shown
    // 64dp fits the 52dp icon-only slots, and 92dp fits the 80dp labelled slots.
    Column(
        modifier = modifier
            .width(if (iconOnlyRail) 64.dp else 92.dp)
            .background(palette.surface)
            .padding(vertical = if (compactRail) 8.dp else 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // One share of the rail's height per item, clamped to a sane minimum
        // and maximum.
        val navigationCount = navigationKeys(s).size
        // weight(1f) gives the navigation area all the height left after the resume tile.
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
            // Worked example: with 500dp and 8 keys, 62.5 − 4 = 58.5dp. Subtracting 4dp offsets
            // the 4dp spacedBy gap between items.
            val spaceBetween = maxHeight / navigationCount - 4.dp
            // Icon-only slots stop at 48dp. Labelled slots stop at 52dp on compact screens and
            // 60dp otherwise.
            val maxSlot = if (iconOnlyRail) 48.dp else (if (compactRail) 52.dp else 60.dp)
            // Continuing the example: 58.5dp stays as it is for labelled, non-compact slots and
            // becomes 48dp when icon-only. On a very short rail the slot rises to 44dp and the
            // column scrolls.
            val slotHeight = spaceBetween.coerceIn(44.dp, maxSlot)
            val navRailCursor = Hops.railPreview ?: selected
            val navigation = navigationKeys(s)
            // Same bounds scheme as the bottom bar: a snapshot map read by ChipGlide and filled
            // from each item's onGloballyPositioned.
            val railBounds = remember { mutableStateMapOf<String, Rect>() }
            val accent = LocalPalette.current
            val railAccent = rememberUpdatedState(accent.signal)
            // Coordinates of the scrolling container; item bounds are measured
            // relative to them.
            val cells = remember { arrayOfNulls<LayoutCoordinates>(1) }
            // Vertical scrolling lets the items overflow when the clamped slots exceed the
            // available height.
            Box(
                modifier = Modifier.fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .onPlaced { cells[0] = it },
                contentAlignment = Alignment.TopStart
            ) {
                // The chip glides on the vertical axis and only when the cursor names a listed
                // key.
                if (navigation.contains(navRailCursor)) ChipGlide(
                    this,
                    navigation.indexOf(navRailCursor),
                    railBounds[navRailCursor],
                    railAccent,
                    GlideAxis.Vertical,
                    14.dp,
                    0.14f,
                    alignCenter = false
                )
                Column(
                    modifier = Modifier.fillMaxWidth().selectableGroup(),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Slot widths of 52dp and 80dp match ResumeRailItem's widths, so the resume
                    // tile lines up with the tabs.
                    NavigationItems(
                        s,
                        navRailCursor,
                        compactRail,
                        iconOnlyRail,
                        slotHeight,
                        if (iconOnlyRail) 52.dp else 80.dp,
                        { key ->
                            Modifier.onGloballyPositioned {
                                cells[0]?.let { c -> railBounds[key] = c.localBoundingBoxOf(it) }
                                Hops.railBounds[key] = it.boundsInRoot()
                            }
                        }, onSelect, onFocusSelect
                    )
                }
            }
        }
        // Hold the last running title so the exit animation still has content
        // to show after `running` goes null.
        var heldRunning by remember { mutableStateOf("") }
        // The title is copied during composition whenever it is non-null, so heldRunning keeps the
        // last value once running becomes null.
        s.running?.let { heldRunning = it }
        // The tile expands and fades in on a spring, then shrinks and fades out over 220ms and
        // 180ms tweens.
        AnimatedVisibility(
            visible = s.running != null,
            enter = expandVertically(Motion.sp(0.75f)) +
                fadeIn(Motion.tw(300)),
            exit = shrinkVertically(Motion.tw(220)) + fadeOut(Motion.tw(180))
        ) {
            // Uses heldRunning rather than s.running, because the exit animation still composes
            // this content after running is null.
            ResumeRailItem(heldRunning, compact = compactRail, iconOnly = iconOnlyRail, a.onResume)
        }
    }
}

/** The label and icon of the rail entry, More tile and tabs-settings row of [key]. */
internal fun railLabelIcon(key: String): Pair<Int, ImageVector> = when (key) {
    "steam" -> R.string.rail_steam to Icons.Outlined.SportsEsports
    "games" -> R.string.rail_games to Icons.Outlined.VideoLibrary
    "stores" -> R.string.rail_stores to Icons.Outlined.LocalMall
    "android-apps" -> R.string.rail_apps to Icons.Outlined.Apps
    "desktop" -> R.string.rail_desktop to Icons.Outlined.DesktopWindows
    "components" -> R.string.rail_components to Icons.Outlined.Layers
    "setup" -> R.string.rail_setup to Icons.Outlined.Tune
    "downloads" -> R.string.rail_downloads to Icons.Outlined.Download
    "soundtracks" -> R.string.rail_soundtracks to SoundtrackIcon
    "storage" -> R.string.rail_storage to Icons.Outlined.Storage
    "sync" -> R.string.rail_sync to Icons.Outlined.Sync
    "decky" -> R.string.rail_decky to DeckyIcon
    "boot-movies" -> R.string.rail_boot_movies to Icons.Outlined.Movie
    "agent" -> R.string.rail_agent to Icons.Outlined.SmartToy
    // The else branch catches every unlisted key, including "updates", and maps it to the updates
    // label. The updates icon depends on the running build's kind.
    NavTabs.MORE -> R.string.rail_more to Icons.Outlined.MoreHoriz
    else -> R.string.rail_updates to updatesIcon(RunningBuild.kind())
}

/**
 * Setup needs attention when the state is not ready, when a known available version differs from
 * the installed one, or when the phantom-process status blocks Steam. An available value of null
 * skips the version check.
 */
internal fun setupNeedsAttention(s: FrontEndState): Boolean =
    !s.ready ||
        (s.available != null && s.available != s.installed) ||
        PhantomProcessLimit.blocksSteam(s.phantomProcessStatus)

/** Whether the rail entry [key] shows the attention dot. */
internal fun railBadge(s: FrontEndState, key: String): Boolean =
    (key == "setup" && setupNeedsAttention(s)) || (key == "updates" && s.updates.hasUpdate)

/** The count the rail entry [key] shows (store downloads in flight), or 0. */
internal fun railCount(s: FrontEndState, key: String): Int =
    if (key == "stores") s.storeDownloadsActive else 0

/** A rail count badge; counts above 9 show as "9+". */
@Composable
internal fun CountPill(count: Int) {
    // The pill uses the accent signal colour for its fill and onSignal for its text, matching the
    // pill drawn inside RailItem.
    val accent = LocalPalette.current
    Text(
        text = if (count > 9) "9+" else count.toString(),
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(accent.signal)
            .padding(horizontal = 5.dp, vertical = 1.dp),
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
        color = accent.onSignal,
        maxLines = 1,
    )
}

/**
 * Emits one RailItem per navigation key. Selection, badge and count are derived here, and the
 * caller supplies sizes, the bounds-reporting modifier and the callbacks.
 */
@Composable
private fun NavigationItems(
    state: FrontEndState,
    selected: String,
    compact: Boolean,
    iconOnly: Boolean,
    height: Dp,
    width: Dp,
    itemModifier: (String) -> Modifier,
    onSelect: (String) -> Unit,
    onFocusSelect: (String) -> Unit
) {
    // Evaluated once per call, not once per item, because only the setup entry uses it.
    val setupNeedsAttention = setupNeedsAttention(state)
    navigationKeys(state).forEach { key ->
        val (labelRes, icon) = railLabelIcon(key)
        // Keying by tab keeps each item's remembered interaction source, animations and effects
        // attached to the same tab when the key list changes order.
        androidx.compose.runtime.key(key) {
            val label = stringResource(labelRes)
            RailItem(
                label = label, icon = icon, key = key, selected = selected == key,
                compact = compact, iconOnly = iconOnly, height = height, width = width,
                hasAttention = (key == "setup" && setupNeedsAttention) ||
                    (key == "updates" && state.updates.hasUpdate),
                count = if (key == "stores") state.storeDownloadsActive else 0,
                itemModifier = itemModifier,
                onFocus = { onFocusSelect(key) }, onClick = { onSelect(key) }
            )
        }
    }
}

/**
 * A single tab tile. Focus, hover and press come from one shared interaction source. Focus is also
 * mirrored into LocalFrontFocus when that is present.
 */
@Composable
private fun RailItem(
    label: String, icon: ImageVector, key: String, selected: Boolean,
    compact: Boolean, iconOnly: Boolean, height: Dp, width: Dp,
    hasAttention: Boolean = false, count: Int = 0,
    itemModifier: (String) -> Modifier = { Modifier },
    onFocus: () -> Unit = {}, onClick: () -> Unit
) {
    val palette = MaterialTheme.colorScheme
    val accent = LocalPalette.current
    val front = LocalFrontFocus.current
    val source = remember { MutableInteractionSource() }
    val focused by source.collectIsFocusedAsState()
    val hovered by source.collectIsHoveredAsState()
    val pressed by source.collectIsPressedAsState()
    // Runs on every change of focus. Gaining focus records this key and notifies the caller.
    // Losing focus clears the record only if it still names this key, so a newer focus holder is
    // not erased.
    if (front != null) LaunchedEffect(focused) {
        if (focused) {
            front.focusedRail = key
            onFocus()
        } else if (front.focusedRail == key) {
            front.focusedRail = null
        }
    }

    // Order matters: selection wins over focus or hover, so a focused, selected tab keeps the
    // accent colour.
    val iconColor by animateColorAsState(
        when {
            selected -> accent.signal
            focused || hovered -> palette.onBackground
            else -> palette.onSurfaceVariant
        },
        Motion.tw(220), label = "railFg"
    )
    // The selected tile stays transparent because the gliding chip drawn behind the items marks
    // it. Only a focused or hovered item gets the faint white wash.
    val railFill by animateColorAsState(
        when {
            selected -> Color.Transparent
            focused || hovered -> Color.White.copy(alpha = 0.05f)
            else -> Color.Transparent
        }, Motion.tw(220), label = "railFill"
    )
    // Shrinks to 95% while pressed, using a stiff spring so the tile snaps back quickly.
    val pressScale by animateFloatAsState(
        if (pressed) 0.95f else 1f, Motion.sp(0.5f, 1500f), label = "railScale"
    )
    val bringIntoView = remember { BringIntoViewRequester() }
    // Scroll the selected item into view within the rail.
    LaunchedEffect(selected) {
        // Scrolls the owning rail whenever this item becomes selected, including on first
        // composition.
        if (selected) bringIntoView.bringIntoView()
    }

    val iconTile = Shape14
    // Modifier order matters: scale applies before size and clip, and selectable shares the
    // hoverable's source, so one source drives the focused, hovered and pressed states. The focus
    // requester is attached only when LocalFrontFocus provides one.
    Box(
        Modifier
            .then(if (front != null) Modifier.focusRequester(front.railFor(key)) else Modifier)
            .testTag("rail-$key")
            .then(itemModifier(key))
            .landingPop(Hops.railLanded[key] ?: 0)
            .graphicsLayer { scaleX = pressScale; scaleY = pressScale }
            .size(width, height)
            .bringIntoViewRequester(bringIntoView)
            .clip(iconTile)
            .background(railFill)
            .glideBorder(focused, iconTile, accent.signal)
            .hoverable(source)
            .selectable(selected, role = Role.Tab, interactionSource = source, indication = LocalIndication.current, onClick = onClick)
            .then(if (iconOnly) Modifier.semantics { contentDescription = label } else Modifier),
        contentAlignment = Alignment.Center
    ) {
        // Icons pass a null description. In icon-only mode the label reaches accessibility through
        // the semantics modifier above.
        if (iconOnly) Icon(icon, null, tint = iconColor, modifier = Modifier.size(22.dp))
        else Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(3.dp)) {
            // Shorter slots get a smaller icon to leave room for the label.
            Icon(icon, null, tint = iconColor, modifier = Modifier.size(if (height < 56.dp) 20.dp else 22.dp))
            FitText(label, maxSize = 12.sp, fontWeight = FontWeight.SemiBold, color = iconColor, modifier = Modifier.padding(horizontal = 4.dp))
        }
        // An 8dp amber dot in the top-end corner, inset more when the label column widens the
        // tile.
        if (hasAttention) Box(Modifier.align(Alignment.TopEnd).padding(top = if (iconOnly) 7.dp else 8.dp, end = if (iconOnly) 9.dp else 18.dp).size(8.dp).clip(CircleShape).background(attentionAmber))
        // Same look as CountPill, plus alignment and a landing pop. Counts of 0 or less show
        // nothing, and 10 or more show "9+".
        if (count > 0) {
            Text(
                text = if (count > 9) "9+" else count.toString(),
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = if (iconOnly) 4.dp else 6.dp, end = if (iconOnly) 5.dp else 12.dp)
                    .landingPop()
                    .clip(RoundedCornerShape(8.dp))
                    .background(accent.signal)
                    .padding(horizontal = 5.dp, vertical = 1.dp),
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                color = accent.onSignal,
                maxLines = 1
            )
        }
    }
}

/**
 * The resume tile: a green-tinted clickable with a pulsing status dot and, unless icon-only, a
 * "resume" caption above the running title.
 */
@Composable
private fun ResumeRailItem(label: String, compact: Boolean, iconOnly: Boolean, onClick: () -> Unit) {
    val palette = MaterialTheme.colorScheme
    val accent = LocalPalette.current
    val source = remember { MutableInteractionSource() }
    val focused by source.collectIsFocusedAsState()
    val hovered by source.collectIsHoveredAsState()
    // The accessibility description carries the running title, which icon-only mode otherwise does
    // not show.
    val resumeName = stringResource(R.string.rail_resume_named, label)
    val transition = rememberInfiniteTransition(label = "pulse")
    // The ring scale runs from 0.4 to 1.6 over 1600ms, then jumps back to the start rather than
    // reversing.
    val dilation by transition.animateFloat(0.4f, 1.6f, infiniteRepeatable(tween(1600, easing = Motion.ease), RepeatMode.Restart), label = "ring")
    // A motion scale of zero is treated as reduced motion.
    val reduceMotion = Motion.scale == 0f
    val iconTile = Shape14
    Column(
        Modifier
            .padding(top = 6.dp)
            .width(if (iconOnly) 52.dp else 80.dp)
            .clip(iconTile)
            .background(accent.good.copy(alpha = if (!focused && !hovered) 0.12f else 0.2f))
            .glideBorder(focused, iconTile, accent.signal)
            .hoverable(source)
            .clickable(interactionSource = source, indication = LocalIndication.current, role = Role.Button, onClick = onClick)
            .semantics { contentDescription = resumeName }
            .padding(horizontal = 4.dp, vertical = if (iconOnly) 15.dp else if (compact) 6.dp else 9.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(3.dp)
    ) {
        // Pulsing ring around a solid dot; the ring is left out when motion is off.
        Box(contentAlignment = Alignment.Center, modifier = Modifier.size(14.dp)) {
            // Alpha falls as the ring grows: at dilation 0.4 it is 1, at 1.0 it is 0.5 and at 1.6
            // it is 0.
            if (!reduceMotion) Box(Modifier
                .size(14.dp)
                .graphicsLayer { scaleX = dilation; scaleY = dilation; alpha = (1.6f - dilation) / 1.2f }
                .border(1.5.dp, accent.good, CircleShape))
            // The solid 7dp dot stays visible even when the ring is left out.
            Box(Modifier.size(7.dp).clip(CircleShape).background(accent.good))
        }
        if (!iconOnly) {
            // No wrapping, so the caption stays on one line inside the 72dp content width.
            Text(
                stringResource(R.string.resume_session),
                color = palette.onBackground,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                softWrap = false,
                maxLines = 1
            )
            // Long titles are cut with an ellipsis so the tile keeps its height.
            Text(
                label,
                color = palette.onSurfaceVariant,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
