/*
 * Builds a hero pane with a handle at its foot that lifts a tabbed settings sheet over it, either
 * by tap or by vertical drag. LiftHero keeps two flags: open is the state asked for, and shown
 * stays true while the sheet is on screen, including while it slides closed. A tap or back press
 * flips open, and an effect then animates lift, ride, sink, fade and the pieces to match. A drag
 * instead snaps the same animatables to finger progress and then settles them, marking settling so
 * that the effect skips its own run. Rows pulled down past their top hand the gesture to the sheet
 * through a nested scroll connection, and composition locals pass the chip width, the button's
 * rect and a step beat down to the sheet's content.
 */
package com.taldevik.launcher.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.layout.boundsInParent
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isSpecified
import androidx.compose.ui.unit.isUnspecified
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.ScrollState
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.CompositingStrategy
import com.taldevik.launcher.R
import kotlinx.coroutines.Job
import androidx.compose.ui.unit.Density
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * How many progress animatables the sheet keeps in pieces; each moves to the same target as lift
 * when the sheet opens, closes or follows a drag.
 */
private const val PIECES = 12

/**
 * The sheet beat, handed down the sheet's content tree; a piece opts in with
 * [sheetPiece]. Null outside the sheet, where [sheetPiece] does nothing.
 */
val LocalSheetBeat = staticCompositionLocalOf<SheetBeat?> { null }

/** The seated sheet's chip width, [Dp.Unspecified] when none is set. */
val LocalSheetChipWidth = compositionLocalOf { Dp.Unspecified }

/** The play face's resting rect, null while it is not on screen. */
val LocalPlayRect = compositionLocalOf<Rect?> { null }

/**
 * Used both as the spacing between chips in SheetChips and as the gap subtracted in
 * sheetChipWidth, so computed widths match the laid-out row.
 */
private val ChipGap = 6.dp
internal val SheetInset = 12.dp
internal val SheetCorner = 18.dp
internal val ChipsTop = 14.dp
/**
 * Measured from the sheet's top edge, like ChipsTop, so the rows start below the chip band rather
 * than under it.
 */
internal val RowsTop = 54.dp

/** The sheet's top edge: at least a sixth of the pane, else far enough to clear the button. */
fun sheetTop(paneH: Float, buttonH: Float, minAbove: Float, ride: Float): Float =
    maxOf(paneH * 60f / 360f, minAbove + buttonH / 2f - ride)

/**
 * Equal chip widths that fill [row] with [count] chips, or 0.dp when the chips
 * would come out narrower than 96.dp.
 */
fun sheetChipWidth(row: Dp, count: Int): Dp {
    // The 96.dp test divides the whole row by count before the gaps are taken out, and count > 0
    // is checked first so an empty tab list never divides by zero.
    if (count > 0 && row / count >= 96.dp) {
        // Example: a 400.dp row with 3 chips passes the test at 133.3.dp each and yields (400 -
        // 12) / 3 = 129.3.dp; the same row with 5 chips gives 80.dp and falls through to 0.dp.
        return (row - ChipGap * (count - 1)) / count
    }
    return 0.dp
}

/** Fades and lifts this piece in on its own step of the [LocalSheetBeat]. */
@Composable
fun Modifier.sheetPiece(): Modifier {
    // Outside a sheet no beat is provided, so the modifier comes back unchanged.
    val beat = LocalSheetBeat.current ?: return this
    // The step index is taken once per piece and kept across recompositions, so each piece keeps
    // its place in the beat's order.
    val index = remember { beat.take() }
    // The beat value is read inside the layer block, so changes to it redraw the layer without
    // recomposing the piece.
    return graphicsLayer {
        val value = beat.value(index)
        alpha = value
        // At value 0 the piece is invisible and sits 6.dp low; at 0.5 it is half faded and 3.dp
        // low; at 1 it is fully shown and in place.
        translationY = (1f - value) * 6.dp.toPx()
    }
}

/**
 * Lays out the background, scrim, overlay, hero words and button, an optional handle and, while
 * open or shown, the sheet. onOpen runs each time the sheet starts to show, and onOpenChange
 * reports open-or-shown. The lambdas passed to scrim and overlay read sink and lift at the moment
 * they are called.
 */
@Composable
fun LiftHero(
    key: String,
    tabs: List<Pair<String, String>>,
    onOpen: () -> Unit,
    onPrimary: () -> Unit,
    background: @Composable () -> Unit,
    overlay: @Composable (() -> Float) -> Unit = {},
    words: @Composable () -> Unit,
    footer: @Composable () -> Unit = {},
    button: @Composable (() -> Unit) -> Unit,
    rows: @Composable (String) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onOpenChange: (Boolean) -> Unit = {},
    handleHeight: Dp = 44.dp,
    buttonHeight: Dp = 44.dp,
    dropSheet: DropSheetState? = null,
    scrim: @Composable BoxWithConstraintsScope.(() -> Float) -> Unit = {},
) {
    val density = LocalDensity.current
    val inputs = LocalInputModeManager.current
    val colorScheme = MaterialTheme.colorScheme
    val palette = LocalPalette.current
    val focus = LocalFrontFocus.current
    val narrow = LocalNarrowPane.current

    // The state asked for by a tap, back press, drag settle or lifecycle stop; the effects below
    // react to it.
    var open by remember { mutableStateOf(false) }
    // True from the moment the sheet starts to show until its close animation ends, so the sheet
    // stays composed while it slides away.
    var shown by remember { mutableStateOf(false) }
    // While held, the settle effect, back handling and the rows' pull-down all stand down.
    var held by remember { mutableStateOf(false) }
    var selected by remember { mutableStateOf(0) }
    var previous by remember { mutableStateOf(1) }
    var target by remember { mutableStateOf<String?>(null) }
    var lipBack by remember { mutableStateOf(false) }
    // Set by settleDrag just before it changes open, so the settle effect knows the drag job is
    // already animating and returns once.
    var settling by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // The drag's settle animation; cancelled by a new drag or a new settle so that two jobs never
    // drive the same animatables.
    var settleJob by remember { mutableStateOf<Job?>(null) }
    // The gesture and scroll callbacks are created once, so they call onOpen through this to reach
    // the latest lambda.
    val currentOnOpen by rememberUpdatedState(onOpen)

    val fade = remember { Animatable(0f) }
    val sink = remember { Animatable(0f) }
    val lift = remember { Animatable(0f) }
    val ride = remember { Animatable(0f) }
    // Starts at 1, is snapped to 0 while the sheet shows, and goes back to 1 once the sheet has
    // closed.
    val hot = remember { Animatable(1f) }
    val handleIn = remember { Animatable(0f) }
    val lipGone = remember { Animatable(0f) }
    val fold = remember { Animatable(0f) }
    val foldTop = remember { Animatable(0f) }
    val pieces = remember { List(PIECES) { Animatable(0f) } }
    // Recreated when the tab count changes so there is always one requester per chip; passed into
    // SheetChips.
    val chipFocus = remember(tabs.size) { List(tabs.size) { FocusRequester() } }

    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    var lipFocused by remember { mutableStateOf(false) }
    val lipReady = remember { booleanArrayOf(false) }
    // The pane's top-left in root coordinates, used to turn the button's root rect into a
    // pane-relative LocalPlayRect.
    var origin by remember { mutableStateOf(Offset.Zero) }
    var pillRect by remember { mutableStateOf<Rect?>(null) }

    // Lands on the tab named by [key], if there is one.
    LaunchedEffect(Unit) {
        // Keyed on Unit, this runs once on entry. A key that matches no tab leaves the first tab
        // selected, and a later change of key has no effect.
        val index = tabs.indexOfFirst { it.first == key }
        if (index >= 0 && !open) {
            selected = index
            target = tabs[index].second
        }
    }

    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The observer is re-added if the lifecycle changes and is removed on dispose.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_STOP && (open || shown)) {
                // On stop the sheet drops straight to closed with no animation; with open and
                // shown both false, the settle effect below returns early.
                open = false
                shown = false
                held = false
                scope.launch {
                    lift.snapTo(0f)
                    ride.snapTo(0f)
                    sink.snapTo(0f)
                    fade.snapTo(0f)
                    pieces.forEach { it.snapTo(0f) }
                    lipGone.snapTo(0f)
                    hot.snapTo(1f)
                }
            }
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }

    // Moves focus back to focus.primary only when the keyboard is the input mode; runCatching
    // swallows any failure from requestFocus.
    fun focusPlay() {
        if (focus != null && inputs.inputMode == InputMode.Keyboard) {
            runCatching { focus.primary.requestFocus() }
        }
    }

    // Acts only while open, so a repeated back press or close does nothing.
    fun close() {
        if (!open) return
        open = false
        focusPlay()
    }

    // Holds engaged, from and progress for the current gesture; read by the pointer handler,
    // rowsPull and the effect below.
    val drag = remember { SheetDrag() }

    // Restarts whenever open or held changes. A restart cancels the running animations, which then
    // continue from their current values toward the new target.
    LaunchedEffect(open, held) {
        // Nothing to do while held, or when the sheet is already closed and gone, which is also
        // the case on first composition.
        if (held || (!open && !shown)) return@LaunchedEffect
        // A drag already carried the sheet to this state.
        if (settling) {
            settling = false
            return@LaunchedEffect
        }
        // A leftover drag settle would fight these animations, so it is cancelled first.
        settleJob?.cancel()
        val to = if (open) 1f else 0f
        if (open) {
            // shown is set before animating so the sheet is composed and placed while lift climbs
            // from 0.
            shown = true
            onOpen()
            lipGone.snapTo(1f)
            hot.snapTo(0f)
        }
        // coroutineScope waits for every animation, so the tail below runs only once all have
        // reached the target; if the effect is cancelled midway, the tail never runs.
        coroutineScope {
            launch { lift.animateTo(to) }
            launch { ride.animateTo(to) }
            launch { sink.animateTo(to) }
            launch { fade.animateTo(to) }
            pieces.forEach { launch { it.animateTo(to) } }
        }
        // A drag that began during these animations now drives the sheet.
        if (drag.engaged) return@LaunchedEffect
        if (open) {
            // With a keyboard, focus lands on the selected chip once the sheet has arrived.
            if (inputs.inputMode == InputMode.Keyboard) runCatching { chipFocus[selected].requestFocus() }
        } else {
            // Only after the close animation finishes is the sheet removed and the handle state
            // reset.
            shown = false
            lipGone.snapTo(0f)
            hot.snapTo(1f)
            lipBack = false
        }
    }

    // Back closes the sheet only while it is open and not held; during a close, back presses pass
    // through.
    BackHandler(open && !held) { close() }

    // Composed while ride is moving, and while the sheet is still on screen after open has gone
    // false.
    if (ride.isRunning || shown && !open) {
        VeilRing()
    }

    val active = open || shown
    // This also runs on first composition, so onOpenChange(false) is reported once at the start.
    LaunchedEffect(active) {
        onOpenChange(active)
    }

    val touch = inputs.inputMode == InputMode.Touch
    val requester = remember { FocusRequester() }
    val settingsLabel = stringResource(R.string.drawer_page_settings)
    var handleFocused by remember { mutableStateOf(false) }

    // Hidden while open, and while a closing sheet is still shown unless lipBack is set. On touch
    // it is always eligible; otherwise it needs focus or hover. A drop sheet that is open or shown
    // hides it as well.
    val showHandle = !open &&
        (!shown || lipBack) &&
        (lipFocused || hovered || touch || handleFocused) &&
        (dropSheet == null || !dropSheet.open && !dropSheet.shown)
    LaunchedEffect(showHandle) {
        // When lipBack is set the handle appears at once instead of fading in.
        if (showHandle && lipBack) {
            handleIn.snapTo(1f)
        } else {
            handleIn.animateTo(if (showHandle) 1f else 0f)
        }
    }

    // The pane height in px, read by the drag to turn travel into progress.
    val extent = remember { floatArrayOf(1f) }

    // Drag progress straight onto the sheet's animations.
    fun follow(p: Float) {
        // progress is kept unclamped, so further travel keeps adding to it.
        drag.progress = p
        // snapTo suspends, so each call launches its own coroutine to apply the snaps.
        scope.launch {
            // lift and ride take the raw value, so dragging past fully open carries the sheet
            // above its top, while sink and pieces are clamped to 0..1. Example: on a 2000 px
            // pane, 200 px of upward travel from closed gives p = 0 + 200 / 2000 = 0.1.
            lift.snapTo(p)
            ride.snapTo(p)
            sink.snapTo(p.coerceIn(0f, 1f))
            hot.snapTo(0f)
            lipGone.snapTo(1f)
            pieces.forEach { it.snapTo(p.coerceIn(0f, 1f)) }
        }
    }

    // Starts a gesture: it cancels any settle and records where the drag began. When starting from
    // closed, it marks the sheet shown and runs onOpen, so the sheet is composed before the first
    // follow moves it.
    fun beginDrag() {
        settleJob?.cancel()
        settleJob = null
        settling = false
        drag.engaged = true
        drag.from = if (open) 1f else 0f
        drag.progress = drag.from
        if (!open) {
            shown = true
            scope.launch {
                fold.snapTo(0f)
                foldTop.snapTo(0f)
            }
            currentOnOpen()
        }
    }

    // Settles open on an upward fling or past 30% from closed (70% from open).
    fun settleDrag(velocity: Float) {
        drag.engaged = false
        // Velocities are in px per second with up negative, so the 600.dp/s threshold is converted
        // to px.
        val fling = with(density) { 600.dp.toPx() }
        // A fast upward fling opens and a fast downward one closes; otherwise the threshold
        // depends on where the drag began. Example: from closed, progress 0.35 opens; from open,
        // 0.65 closes because it must stay above 0.7.
        val opens = velocity < -fling || !(velocity > fling) &&
            (if (drag.from > 0.5f) drag.progress > 0.7f else drag.progress > 0.3f)
        // Set before open changes so that the settle effect, relaunched by that change, skips its
        // own animation and leaves this job in charge.
        settling = true
        settleJob?.cancel()
        settleJob = scope.launch {
            val to = if (opens) 1f else 0f
            coroutineScope {
                pieces.forEach { launch { it.animateTo(to) } }
                launch { lift.animateTo(to) }
                launch { ride.animateTo(to) }
                launch { sink.animateTo(to) }
            }
            // Opening ends here; because the settle effect returned early, no chip focus is
            // requested on this path.
            if (opens) return@launch
            shown = false
            lipGone.snapTo(0f)
            hot.snapTo(1f)
            lipBack = false
        }
        // If open does not change, the effect will not relaunch, so settling must be cleared here;
        // otherwise the next change of open would skip its animation.
        if (open != opens) {
            open = opens
        } else {
            settling = false
        }
    }

    // Rows pulled past their top drag the sheet down with them.
    val rowsPull = remember {
        object : NestedScrollConnection {
            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                // Once a drag is engaged, it takes the whole delta before the rows scroll, so the
                // rows stay still while the sheet moves.
                if (!drag.engaged) return Offset.Zero
                follow(drag.progress - available.y / extent[0])
                return available
            }

            override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
                // Only a downward finger drag left over after the rows reached their top, with the
                // sheet open and not held, starts a pull; flings and upward leftovers are ignored.
                if (source != NestedScrollSource.Drag || available.y <= 0f || !open || held) return Offset.Zero
                beginDrag()
                follow(drag.progress - available.y / extent[0])
                return available
            }

            override suspend fun onPreFling(available: Velocity): Velocity {
                // Once a pull is engaged, its fling velocity settles the sheet and is consumed so
                // the rows do not fling as well.
                if (!drag.engaged) return Velocity.Zero
                settleDrag(available.y)
                return available
            }
        }
    }

    BoxWithConstraints(
        modifier
            .fillMaxSize()
            .onGloballyPositioned { origin = it.boundsInRoot().topLeft }
            .pointerInput(dropSheet) {
                val tracker = VelocityTracker()
                detectVerticalDragGestures(
                    onDragStart = {
                        if (dropSheet?.open != true) {
                            // Drags are ignored while a drop sheet is open; otherwise the tracker
                            // is reset so velocity covers only this drag.
                            tracker.resetTracking()
                            beginDrag()
                        }
                    },
                    onVerticalDrag = { change, dy ->
                        if (drag.engaged) {
                            // Positions feed the tracker only while engaged, so the velocity read
                            // in onDragEnd belongs to this drag alone.
                            tracker.addPosition(change.uptimeMillis, change.position)
                            // dy is positive downward, so subtracting dy / extent makes upward
                            // travel raise progress.
                            follow(drag.progress - dy / extent[0])
                        }
                    },
                    onDragEnd = { if (drag.engaged) settleDrag(tracker.calculateVelocity().y) },
                    onDragCancel = { if (drag.engaged) settleDrag(0f) },
                )
            },
    ) {
        val paneHeight = constraints.maxHeight.toFloat()
        // Written during composition so the gesture callbacks, which are created once, divide by
        // the current pane height; the floor of 1 keeps the division finite.
        extent[0] = paneHeight.coerceAtLeast(1f)
        // Layers are drawn in this order, so each sits above the ones before it, with the sheet
        // last and on top.
        background()
        scrim { sink.value }
        overlay { lift.value }
        // The hero: its words and the primary button, riding up as the sheet lifts.
        Column(
            Modifier
                .align(Alignment.BottomStart)
                .padding(SheetInset)
                .graphicsLayer {
                    // At full ride the hero rises a sixth of the pane; on an 1800 px pane that is
                    // 300 px.
                    translationY = -ride.value * paneHeight * (60f / 360f)
                    alpha = 1f - fade.value
                },
        ) {
            words()
            // The button's bounds in root coordinates; these are made pane-relative before being
            // handed to the sheet.
            Box(Modifier.onGloballyPositioned { pillRect = it.boundsInRoot() }) {
                button { onPrimary() }
            }
            footer()
        }
        // With enabled false no handle is composed, so the sheet can only be opened by dragging
        // the pane.
        if (enabled) {
            Box(
                Modifier
                    .align(Alignment.BottomCenter)
                    .graphicsLayer { alpha = handleIn.value }
                    .focusRequester(requester)
                    .onFocusChanged {
                        // isFocused covers the handle itself, while hasFocus also counts focus on
                        // anything inside it.
                        lipFocused = it.isFocused
                        handleFocused = it.hasFocus
                    }
                    .hoverable(source)
                    .focusable(interactionSource = source)
                    .clickable(source, null, onClickLabel = settingsLabel) { open = true },
            ) {
                // Drawn seated, with the up arrow and rounded bottom corners.
                Handle(handleHeight)
            }
        }
        if (open || shown) {
            // sheetTop receives the handle height as minAbove and no ride. Example: pane 720,
            // button 132 and handle 132 px give max(720 * 60 / 360 = 120, 132 + 66 - 0 = 198) =
            // 198 px.
            val top = with(density) { sheetTop(paneHeight, buttonHeight.toPx(), handleHeight.toPx(), 0f) }
            // On a narrow pane the sheet spans the full width.
            val inset = if (narrow) 0.dp else SheetInset
            // Always a specified width, 0.dp when chips would be too narrow, which makes
            // SheetChips use its scrolling layout.
            val chipWidth = sheetChipWidth(maxWidth - inset * 2, tabs.size)
            CompositionLocalProvider(
                LocalPlayRect provides pillRect?.translate(-origin),
                LocalSheetChipWidth provides chipWidth,
                LocalSheetBeat provides remember { SheetBeat(pieces) },
            ) {
                // The sheet is placed by translation alone. Example: with a 1800 px pane and top
                // at 300 px, lift 0 puts it at 1800 (off the bottom), 0.5 at 1050 and 1 at 300.
                Box(
                    Modifier
                        .fillMaxSize()
                        .graphicsLayer { translationY = top + (paneHeight - top) * (1f - lift.value) }
                        .padding(horizontal = inset)
                        .clip(RoundedCornerShape(topStart = SheetCorner, topEnd = SheetCorner))
                        .background(colorScheme.surface),
                ) {
                    Box(Modifier.padding(top = ChipsTop)) {
                        SheetChips(tabs.map { it.first }, selected, chipFocus, chipWidth) {
                            // The old tab is kept in previous before the new one is selected.
                            previous = selected
                            selected = it
                        }
                    }
                    Box(
                        Modifier
                            .fillMaxSize()
                            .padding(top = RowsTop)
                            .nestedScroll(rowsPull),
                    ) {
                        // getOrNull keeps a selection past the end of a shortened tab list from
                        // throwing; in that case no rows are shown.
                        tabs.getOrNull(selected)?.let { rows(it.second) }
                    }
                }
            }
        }
    }
}

/**
 * Draws the labelled handle as a surface-coloured tab with a hairline on its sides and foot, plus
 * an arrow that bobs on a loop. lay turns it into the flat form, with an arrow that points down.
 */
@Composable
fun Handle(seated: Dp, lay: Boolean = false) {
    val scheme = MaterialTheme.colorScheme
    val lines = LocalPalette.current
    // Laid flat the top corners round; otherwise the bottom ones do.
    val body = if (lay) {
        RoundedCornerShape(topStart = 12.dp, topEnd = 12.dp)
    } else {
        RoundedCornerShape(bottomEnd = 12.dp, bottomStart = 12.dp)
    }

    // A small bob of the arrow every 2.4s, held still under reduced motion.
    val lit = Motion.scale == 0f
    val amb = rememberInfiniteTransition("handle")
    // Initial and target are both 0, so the arrow's value comes from the keyframes alone. They
    // rise to 1 by 180 ms, overshoot to -0.25 by 420 ms, settle at 0 by 620 ms and then rest until
    // 2400 ms.
    val begCycle by amb.animateFloat(
        0f,
        0f,
        infiniteRepeatable(
            keyframes {
                durationMillis = 2400
                0f at 0
                1f at 180 using FastOutSlowInEasing // beg up: lift + ease
                -0.25f at 420 // overshoot back down
                0f at 620 // settle
            },
        ),
        "handleBob",
    )
    Row(
        modifier = Modifier
            .height(seated)
            .clip(body)
            .background(scheme.surface)
            .drawBorderSidesAndFoot(lines.line, 12.dp, lay)
            .padding(start = 14.dp, end = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(
            text = stringResource(R.string.drawer_page_settings),
            color = scheme.onSurfaceVariant,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )

        Icon(
            imageVector = if (lay) Icons.Filled.KeyboardArrowDown else Icons.Filled.KeyboardArrowUp,
            contentDescription = null,
            modifier = Modifier
                .size(16.dp)
                .graphicsLayer {
                    // Peak travel is 3.dp up for the up arrow and 3.dp down for the down arrow;
                    // the -0.25 overshoot moves it 0.75.dp the other way.
                    translationY = if (lit) 0f else (if (lay) 3.dp else -(3.dp)).toPx() * begCycle
                },
            tint = scheme.onSurfaceVariant,
        )
    }
}

/**
 * A hairline down both sides and along the foot, with rounded foot corners of
 * [corner]; [flip] mirrors it vertically so the open edge is at the bottom.
 */
private fun Modifier.drawBorderSidesAndFoot(color: Color, corner: Dp, flip: Boolean = false): Modifier =
    drawWithContent {
        // Content is drawn first so that the hairline sits on top of it.
        drawContent()
        val radius = corner.toPx()
        val stroke = 1.dp.toPx()
        val path = Path()
        // Every edge is inset by half the stroke so the whole 1.dp line falls inside the bounds.
        val half = stroke / 2
        path.moveTo(half, 0f)
        path.lineTo(half, size.height - radius)
        val diameter = 2 * radius
        // Bottom-left corner: the arc starts at the left side (180 degrees) and sweeps -90 degrees
        // to the bottom.
        path.arcTo(Rect(half, size.height - diameter + half, diameter, size.height - half), 180f, -90f, false)
        path.lineTo(size.width - radius, size.height - half)
        // Bottom-right corner: the arc starts at the bottom (90 degrees) and sweeps -90 degrees to
        // the right side.
        path.arcTo(
            Rect(size.width - diameter, size.height - diameter + half, size.width - half, size.height - half),
            90f,
            -90f,
            false,
        )
        // No segment runs along the top, so that edge stays open.
        path.lineTo(size.width - half, 0f)
        if (flip) {
            // scale uses its default pivot at the centre, so this mirrors the path top to bottom
            // and moves the open edge to the bottom.
            scale(1f, -1f) {
                drawPath(path, color, style = Stroke(stroke))
            }
        } else {
            drawPath(path, color, style = Stroke(stroke))
        }
    }

/**
 * Lays out a row of tab chips, keeping focus and selection in step, and hands the selected chip's
 * measured bounds to ChipGlide.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun SheetChips(
    labels: List<String>,
    selected: Int,
    chipFocus: List<FocusRequester>? = null,
    width: Dp = Dp.Unspecified,
    onPick: (Int) -> Unit,
) {
    val palette = LocalPalette.current
    // Each chip's rect within the row, held as observable state so that ChipGlide is recomposed
    // with new bounds when the layout changes.
    val bounds = remember { mutableStateMapOf<Int, Rect>() }
    val tint = rememberUpdatedState(palette.signal)
    // Uses the caller's requesters when given, otherwise its own, one per label.
    val chips = chipFocus ?: remember(labels.size) { List(labels.size) { FocusRequester() } }
    // True while any chip in the row holds focus.
    var within by remember { mutableStateOf(false) }
    // Focus follows the selection while it is inside the row.
    LaunchedEffect(selected) {
        // When the selection changes while the row has focus, focus moves to the newly selected
        // chip; runCatching swallows a failed request.
        if (within) runCatching { chips[selected].requestFocus() }
    }
    BoxWithConstraints(
        Modifier
            .fillMaxWidth()
            .onFocusChanged { within = it.hasFocus },
        contentAlignment = Alignment.CenterStart,
    ) {
        // Chips share the row when each gets at least 96.dp, else they scroll.
        val fill = width.isUnspecified && maxWidth / labels.size.coerceAtLeast(1) >= 96.dp
        // A specified width becomes each chip's minimum, but never less than 64.dp, so a 0.dp
        // width from sheetChipWidth means 64.dp.
        val minChip = if (width.isSpecified) maxOf(width, 64.dp) else 64.dp
        val scroll = rememberScrollState()
        Box(
            if (fill) {
                Modifier.fillMaxWidth()
            } else {
                Modifier
                    .edgeFade(scroll)
                    .horizontalScroll(scroll)
                    .padding(3.dp)
            },
        ) {
            Row(
                modifier = (if (fill) Modifier.fillMaxWidth() else Modifier)
                    .focusProperties {
                        // Focus entering the row lands on the selected chip, or falls back to
                        // default focus search when that index has no requester.
                        enter = { chips.getOrNull(selected) ?: FocusRequester.Default }
                    }
                    .focusGroup()
                    .selectableGroup(),
                horizontalArrangement = Arrangement.spacedBy(ChipGap),
            ) {
                labels.forEachIndexed { index, label ->
                    SheetChip(
                        label,
                        index == selected,
                        (if (fill) Modifier.weight(1f) else Modifier.widthIn(min = minChip))
                            .onGloballyPositioned { bounds[index] = it.boundsInParent() }
                            .focusRequester(chips[index])
                            .onFocusChanged {
                                // Moving focus onto a chip selects it, so arrow keys switch tabs;
                                // the index check stops the follow-up refocus from picking the
                                // chip again.
                                if (it.isFocused && index != selected) onPick(index)
                            },
                        { onPick(index) },
                    )
                }
            }
            // Composed after the row, inside the same box.
            ChipGlide(this, selected, bounds[selected], tint, GlideAxis.Horizontal, 99.dp, 0.14f)
        }
    }
}

/**
 * Draws one pill-shaped chip with the Tab role, selectable by tap and by controllerConfirm.
 */
@Composable
private fun SheetChip(label: String, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    val colorScheme = MaterialTheme.colorScheme
    val palette = LocalPalette.current
    val source = remember { MutableInteractionSource() }
    val hot = rememberHot(source)
    // A 99.dp radius exceeds half the 44.dp minimum height; corner sizes are capped at half the
    // shorter side, so the ends are fully round.
    val shape = RoundedCornerShape(99.dp)
    // A selected chip off the keyboard drops its fill and border.
    val quiet = selected && LocalInputModeManager.current.inputMode != InputMode.Keyboard
    Box(
        modifier = modifier
            .heightIn(min = 44.dp)
            .clip(shape)
            .background(if (quiet) Color.Transparent else colorScheme.surfaceVariant.copy(alpha = 0.5f))
            .shownBar(selected, palette.signal)
            .glideBorder(hot, shape, palette.signal, if (quiet) Color.Transparent else palette.line)
            .hoverable(source)
            .selectable(
                selected = selected,
                interactionSource = source,
                indication = LocalIndication.current,
                role = Role.Tab,
                onClick = onClick,
            )
            .controllerConfirm { onClick() }
            .padding(horizontal = 14.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            color = if (!selected && !hot) colorScheme.onSurfaceVariant else colorScheme.onBackground,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

/**
 * Draws a full-width clickable row with a title, a one-line value, and the link text followed by
 * arrow on the right; the row is tinted at 10% of signal while hot.
 */
@Composable
fun LinkRow(
    title: String,
    value: String,
    link: String,
    id: String,
    arrow: String = "\u2197",
    onClick: () -> Unit,
) {
    val colorScheme = MaterialTheme.colorScheme
    val palette = LocalPalette.current
    val source = remember { MutableInteractionSource() }
    val hot = rememberHot(source)
    val shape = RoundedCornerShape(12.dp)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .paneItem(id)
            .hopSource(id)
            .heightIn(min = 56.dp)
            .clip(shape)
            .background(if (hot) palette.signal.copy(alpha = 0.1f) else Color.Transparent)
            .glideBorder(hot, shape, palette.signal)
            .hoverable(source)
            .clickable(
                interactionSource = source,
                indication = LocalIndication.current,
                role = Role.Button,
                onClick = onClick,
            )
            .controllerConfirm { onClick() }
            .padding(horizontal = 14.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The text column takes whatever width is left, so the link text on the right keeps its
        // full size and the value is ellipsized instead.
        Column(
            Modifier
                .weight(1f)
                .padding(end = 12.dp),
        ) {
            Text(
                text = title,
                color = colorScheme.onBackground,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = value,
                modifier = Modifier.padding(top = 2.dp),
                color = colorScheme.onSurfaceVariant,
                fontSize = 12.5.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        // link and arrow are joined by one space and kept to a single line.
        Text(
            text = "$link $arrow",
            color = palette.signal,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )
    }
}

/**
 * Hands each [sheetPiece] its own step: [take] gives out the next index, and [value] reads that
 * step's progress from [pieces]; indexes past the last step share the last one.
 */
class SheetBeat(private val pieces: List<Animatable<Float, AnimationVector1D>>) {
    private var next = 0

    fun take(): Int = next++

    fun value(index: Int): Float =
        pieces.getOrNull(index.coerceAtMost(pieces.lastIndex))?.value ?: 1f
}

/** The lift sheet's current drag: whether one is engaged, the progress it began at, and now. */
class SheetDrag {
    var engaged = false
    var from = 0f
    var progress = 0f
}

/** Keeps the focus ring veiled ([RingVeil]) for as long as this is composed. */
@Composable
fun VeilRing() {
    DisposableEffect(Unit) {
        RingVeil.count++
        onDispose { RingVeil.count-- }
    }
}

/** A short [color] bar along the bottom edge while [shown]. */
fun Modifier.shownBar(shown: Boolean, color: Color): Modifier =
    if (!shown) this else drawBehind {
        val w = size.width * 0.4f
        val h = 2.dp.toPx()
        drawRect(color, Offset((size.width - w) / 2f, size.height - h), androidx.compose.ui.geometry.Size(w, h))
    }

/** Fades the content out at whichever edge [scroll] can still move toward. */
fun Modifier.edgeFade(scroll: ScrollState, width: Dp = 24.dp): Modifier =
    graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
        .drawWithContent {
            drawContent()
            val fade = width.toPx().coerceAtMost(size.width / 2f)
            if (scroll.value > 0) {
                drawRect(
                    Brush.horizontalGradient(listOf(Color.Transparent, Color.Black), 0f, fade),
                    size = androidx.compose.ui.geometry.Size(fade, size.height),
                    blendMode = BlendMode.DstIn,
                )
            }
            if (scroll.value < scroll.maxValue) {
                drawRect(
                    Brush.horizontalGradient(listOf(Color.Black, Color.Transparent), size.width - fade, size.width),
                    topLeft = Offset(size.width - fade, 0f),
                    size = androidx.compose.ui.geometry.Size(fade, size.height),
                    blendMode = BlendMode.DstIn,
                )
            }
        }

/** Moves focus back onto the pane's primary control, only when the keyboard is the input mode. */
internal fun focusPlay(focus: FrontFocus?, inputs: androidx.compose.ui.input.InputModeManager) {
    if (focus != null && inputs.inputMode == InputMode.Keyboard) {
        runCatching { focus.primary.requestFocus() }
    }
}

/** Closes the lift sheet held in [open], if it is open, and hands focus back to play. */
internal fun liftHeroClose(
    open: androidx.compose.runtime.MutableState<Boolean>,
    focus: FrontFocus?,
    inputs: androidx.compose.ui.input.InputModeManager,
) {
    if (!open.value) return
    open.value = false
    focusPlay(focus, inputs)
}

/**
 * Drag progress [p] straight onto the sheet's animations: lift and ride take it raw (past fully
 * open carries the sheet above its top), sink and the pieces clamped to 0..1.
 */
internal fun liftHeroFollow(
    drag: SheetDrag,
    scope: CoroutineScope,
    lift: Animatable<Float, AnimationVector1D>,
    ride: Animatable<Float, AnimationVector1D>,
    sink: Animatable<Float, AnimationVector1D>,
    hot: Animatable<Float, AnimationVector1D>,
    lipGone: Animatable<Float, AnimationVector1D>,
    pieces: List<Animatable<Float, AnimationVector1D>>,
    p: Float,
) {
    drag.progress = p
    scope.launch {
        lift.snapTo(p)
        ride.snapTo(p)
        sink.snapTo(p.coerceIn(0f, 1f))
        hot.snapTo(0f)
        lipGone.snapTo(1f)
        pieces.forEach { it.snapTo(p.coerceIn(0f, 1f)) }
    }
}

/**
 * Starts a drag: cancels any settle and records where it began. From closed it marks the sheet
 * shown and runs [onOpenNow], so the sheet is composed before the first follow moves it.
 */
internal fun liftHeroBeginDrag(
    drag: SheetDrag,
    scope: CoroutineScope,
    onOpenNow: State<(() -> Unit)?>,
    dragJob: MutableState<Job?>,
    dragSettled: MutableState<Boolean>,
    open: MutableState<Boolean>,
    shown: MutableState<Boolean>,
    fold: Animatable<Float, AnimationVector1D>,
    foldTop: Animatable<Float, AnimationVector1D>,
) {
    dragJob.value?.cancel()
    dragJob.value = null
    dragSettled.value = false
    drag.engaged = true
    drag.from = if (open.value) 1f else 0f
    drag.progress = drag.from
    if (!open.value) {
        shown.value = true
        scope.launch {
            fold.snapTo(0f)
            foldTop.snapTo(0f)
        }
        onOpenNow.value?.invoke()
    }
}

/**
 * Ends a drag: opens on an upward fling or past 30% from closed (70% from open), else closes.
 * [dragSettled] tells the open/close effect that this job already animates the change.
 */
internal fun liftHeroSettleDrag(
    drag: SheetDrag,
    density: Density,
    scope: CoroutineScope,
    dragSettled: MutableState<Boolean>,
    dragJob: MutableState<Job?>,
    lipGone: Animatable<Float, AnimationVector1D>,
    hot: Animatable<Float, AnimationVector1D>,
    pieces: List<Animatable<Float, AnimationVector1D>>,
    lift: Animatable<Float, AnimationVector1D>,
    ride: Animatable<Float, AnimationVector1D>,
    sink: Animatable<Float, AnimationVector1D>,
    shown: MutableState<Boolean>,
    lipBack: MutableState<Boolean>,
    open: MutableState<Boolean>,
    availableY: Float,
) {
    drag.engaged = false
    val fling = with(density) { 600.dp.toPx() }
    val opens = availableY < -fling || !(availableY > fling) &&
        (if (drag.from > 0.5f) drag.progress > 0.7f else drag.progress > 0.3f)
    dragSettled.value = true
    dragJob.value?.cancel()
    dragJob.value = scope.launch {
        val to = if (opens) 1f else 0f
        coroutineScope {
            pieces.forEach { launch { it.animateTo(to) } }
            launch { lift.animateTo(to) }
            launch { ride.animateTo(to) }
            launch { sink.animateTo(to) }
        }
        if (opens) return@launch
        shown.value = false
        lipGone.snapTo(0f)
        hot.snapTo(1f)
        lipBack.value = false
    }
    if (open.value != opens) open.value = opens else dragSettled.value = false
}
