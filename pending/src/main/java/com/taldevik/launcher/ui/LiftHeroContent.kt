/*
 * Lays out the hero screen: a background that shrinks as the hero sinks, a dark scrim, a sheet
 * that rises from the bottom edge and can fold onto the play button's rectangle, the sheet's
 * chips, tab rows and close button, the play row, and a lip that opens the sheet. Each composition
 * of invoke works out the geometry from the constraints and from the play box's measured bounds,
 * which the play box writes into rest and which are read back on the next pass. The open, shown,
 * launching, tab and travel states are shared by the scrim, sheet, play button and lip callbacks.
 * Two orders matter: travel must be set before tab changes so the slide uses it, and leftForPlay
 * is set when focus exits the sheet and cleared when play receives focus.
 */
package com.taldevik.launcher.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp as lerpColor
import androidx.compose.ui.input.InputModeManager
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.util.lerp
import androidx.compose.ui.zIndex
import com.taldevik.launcher.R
import kotlin.math.max
import kotlin.math.roundToInt

// Content of LiftHero's BoxWithConstraints: the backdrop, the sheet rising from the
// bottom edge with its chips, rows and close button, the play row, and the lip that
// opens the sheet.
internal class LiftHeroContent(
    private val density: Density,
    private val travelPx: FloatArray,
    private val sink: Animatable<Float, AnimationVector1D>,
    private val drop: DropSheetState?,
    private val scrim: @Composable (() -> Float) -> Unit,
    private val ff: FrontFocus?,
    private val inputMode: InputModeManager,
    private val lift: Animatable<Float, AnimationVector1D>,
    private val fold: Animatable<Float, AnimationVector1D>,
    private val foldTop: Animatable<Float, AnimationVector1D>,
    private val colors: ColorScheme,
    private val pal: Palette,
    private val hot: Animatable<Float, AnimationVector1D>,
    private val chipFocus: List<FocusRequester>,
    private val tabs: List<Pair<String, String>>,
    private val leftForPlay: BooleanArray,
    private val start: Dp,
    private val bottom: Dp,
    private val lipShow: Animatable<Float, AnimationVector1D>,
    private val pull: Animatable<Float, AnimationVector1D>,
    private val downOpens: Boolean,
    private val ride: Animatable<Float, AnimationVector1D>,
    private val lipGone: Animatable<Float, AnimationVector1D>,
    private val settingsLabel: String,
    private val lipFocus: FocusRequester,
    private val rest: MutableState<Rect?>,
    private val heroAt: MutableState<Offset>,
    private val narrow: Boolean,
    private val background: @Composable () -> Unit,
    private val shown: MutableState<Boolean>,
    private val open: MutableState<Boolean>,
    private val launching: MutableState<Boolean>,
    private val tab: MutableState<Int>,
    private val travel: MutableState<Int>,
    private val openState: MutableState<Boolean>,
    private val launchingState: MutableState<Boolean>,
    private val pieces: List<Animatable<Float, AnimationVector1D>>,
    private val rowsPull: NestedScrollConnection,
    private val rows: @Composable (String) -> Unit,
    private val words: @Composable () -> Unit,
    private val playSrc: MutableInteractionSource,
    private val playFocused: MutableState<Boolean>,
    private val button: @Composable (() -> Unit) -> Unit,
    private val onPrimary: () -> Unit,
    private val beside: @Composable () -> Unit,
    private val lipFocused: MutableState<Boolean>,
    private val overlay: @Composable (BoxWithConstraintsScope, () -> Float) -> Unit
) {
    // Called once per BoxWithConstraints pass; every pixel value below is recomputed from maxW and
    // the current density, so a size change re-lays out the whole sheet.
    @Composable
    operator fun invoke(maxW: BoxWithConstraintsScope) {
        val fullW: Float = maxW.constraints.maxWidth.toFloat()
        val fullH: Float = maxW.constraints.maxHeight.toFloat()
        // bodyEdge is taken off both sides of the sheet: sw subtracts it once, and body subtracts
        // it again from sw.
        val bodyEdge: Float = with(density) { SheetInset.toPx() }
        // rest holds the play box's root bounds; subtracting heroAt.value moves them into the
        // coordinates used here, and this stays null until the play box has been positioned once.
        val pr: Rect? = rest.value?.translate(-heroAt.value)
        // Before the play box is measured, 56dp stands in for its height, so sheetY can still be
        // computed on the first pass.
        val mr: Float = pr?.height ?: with(density) { 56.dp.toPx() }
        val clearance: Float = with(density) { 16.dp.toPx() }
        val sheetY: Float = sheetTop(
            fullH,
            mr,
            clearance,
            with(density) { 3.dp.toPx() }
        )
        // dy is how far the play box must move so that its vertical centre sits 3dp below sheetY;
        // for example, with 3dp equal to 6px, sheetY 800, mr 112 and pr.top 1000, dy = 6 + 800 −
        // 56 − 1000 = −250, which lifts the box 250px.
        val dy: Float = if (pr != null) {
            with(density) { 3.dp.toPx() } + sheetY - mr / 2f - pr.top
        } else {
            0f
        }
        val sheetH: Float = fullH - sheetY
        // Publishes the sheet height in the shared one-element array; the floor of 1 keeps it
        // positive even when sheetY reaches fullH.
        travelPx[0] = sheetH.coerceAtLeast(1f)
        val lifted: Rect? = pr?.translate(0f, dy)
        // On wide layouts the chips start 20dp to the right of the lifted play box; subtracting
        // bodyEdge converts that x into the sheet box's own coordinates, because the sheet box is
        // offset by bodyEdge.
        val controlsX: Float = if (!narrow && lifted != null) {
            lifted.right + with(density) { 20.dp.toPx() } - bodyEdge
        } else {
            with(density) { 16.dp.toPx() }
        }
        val chipsKept: Int = tabs.size
        // Uses the same width as the chip box further down, fullW − 2·bodyEdge − controlsX − 64dp
        // clamped at zero, so the width handed to sheetChipWidth matches the space the chips
        // actually get.
        val cardW: Dp = sheetChipWidth(
            with(density) {
                (fullW - 2 * bodyEdge - controlsX - 64.dp.toPx()).coerceAtLeast(0f).toDp()
            },
            chipsKept
        )
        // How far the hero has sunk away, from its own sink or the drop sheet's.
        val sunk: () -> Float = {
            max(sink.value, drop?.sink?.value ?: 0f)
        }

        Box(
            modifier = Modifier
                .fillMaxSize()
                .clipToBounds()
                .graphicsLayer {
                    // A fully sunk hero (sunk() = 1) scales the background to 0.95; this read
                    // happens inside the layer block, so only the layer is redrawn as sink
                    // animates.
                    val scale = 1f - sunk() * 0.05f
                    scaleX = scale
                    scaleY = scale
                }
        ) {
            background()
        }
        // The scrim receives a lambda rather than a value, so it reads sink.value at draw time.
        scrim { sink.value }
        // This dark overlay stays in place while the sheet is either shown or open, so it covers
        // both the rising and falling phases.
        if (shown.value || open.value) {
            val source: MutableInteractionSource = remember { MutableInteractionSource() }
            // Tapping the dim area closes the sheet only while it is open and no launch is under
            // way; the overlay itself can never take focus.
            val tap: Boolean = open.value && !launching.value
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer { alpha = sink.value }
                    .background(Color.Black.copy(alpha = 0.42f))
                    .focusProperties { canFocus = false }
                    .clickable(
                        interactionSource = source,
                        indication = null,
                        enabled = tap
                    ) {
                        closeSheet(open, ff, inputMode)
                    }
            )
        }
        // Everything in this block, the drawn outline and the sheet box, exists only while shown
        // is true.
        if (shown.value) {
            // sy slides from the bottom edge (lift 0) to sheetY (lift 1); for example, fullH 1080,
            // sheetY 600 and lift 0.5 give 840.
            val sy: Float = lerp(fullH, sheetY, lift.value)
            val sw: Float = fullW - bodyEdge
            // Both paths are remembered and reset on every draw instead of being allocated per
            // frame.
            val outline: Path = remember { Path() }
            val edge: Path = remember { Path() }
            val cornerPx: Float = with(density) { SheetCorner.toPx() }
            val lipH: Float = with(density) { 1.4.dp.toPx() }
            Canvas(modifier = Modifier.fillMaxSize()) {
                // fold drives the horizontal edges and foldTop drives the vertical ones, so the
                // sheet can narrow and drop onto the lifted play rectangle as two separate
                // motions; at 1 for both, the outline equals lifted with a 12dp radius.
                val foldX = fold.value
                val foldY = foldTop.value
                val left = if (lifted != null) lerp(bodyEdge, lifted.left, foldX) else bodyEdge
                val right = if (lifted != null) lerp(sw, lifted.right, foldX) else sw
                val top = if (lifted != null) lerp(sy, lifted.top, foldY) else sy
                // floor sits cornerPx below the screen bottom, so the flat sheet's lower edge is
                // never visible.
                val floor = fullH + cornerPx
                val base = if (lifted != null) lerp(floor, lifted.bottom, foldY) else floor
                val radius = if (lifted != null) {
                    lerp(cornerPx, with(this@LiftHeroContent.density) { 12.dp.toPx() }, foldY)
                } else {
                    cornerPx
                }
                // The bottom corners only round once the sheet folds into the hero.
                val bottomRadius = if (foldY > 0f) radius else 0f
                outline.reset()
                outline.addRoundRect(
                    RoundRect(
                        left,
                        top,
                        right,
                        base,
                        CornerRadius(radius),
                        CornerRadius(radius),
                        CornerRadius(bottomRadius),
                        CornerRadius(bottomRadius)
                    )
                )
                // The fill tints toward pal.signal by at most 22% as hot reaches 1.
                drawPath(outline, lerpColor(colors.surface, pal.signal, hot.value * 0.22f))
                // The rim's alpha rises from 0.55 when hot is 0 to 0.9 when hot is 1.
                val rim = pal.signal.copy(alpha = lerp(0.55f, 0.9f, hot.value))
                if (foldY > 0f) {
                    drawPath(outline, rim, style = Stroke(width = lipH))
                } else {
                    // While the sheet lies flat only its top and sides get a rim.
                    edge.reset()
                    // The open path runs from bottom-left up the left side, around the top-left
                    // arc (from 180°, sweeping 90°), along the top, around the top-right arc (from
                    // −90°, sweeping 90°) and down the right side, leaving the bottom unstroked.
                    edge.moveTo(left, base)
                    edge.lineTo(left, top + radius)
                    val d = 2 * radius
                    edge.arcTo(Rect(left, top, left + d, top + d), 180f, 90f, false)
                    edge.lineTo(right - radius, top)
                    edge.arcTo(Rect(right - d, top, right, top + d), -90f, 90f, false)
                    edge.lineTo(right, base)
                    drawPath(edge, rim, style = Stroke(width = lipH))
                }
            }
            // On narrow layouts the chips sit 10dp below the lifted play box, measured from sheetY
            // because the sheet box's top is sheetY once lift reaches 1; otherwise they use the
            // fixed ChipsTop.
            val cardTop: Float = if (narrow && lifted != null) {
                lifted.bottom - sheetY + with(density) { 10.dp.toPx() }
            } else {
                with(density) { ChipsTop.toPx() }
            }
            // The rows start at RowsTop or 52dp below the chips, whichever is lower, so they never
            // overlap the chip strip.
            val chromeTopPx: Float = max(
                with(density) { RowsTop.toPx() },
                with(density) { 52.dp.toPx() } + cardTop
            )
            val body: Float = sw - bodyEdge
            // The sheet box is placed at sy, not sheetY, so its contents ride up and down with
            // lift.
            Box(
                modifier = Modifier
                    .offset { IntOffset(bodyEdge.roundToInt(), sy.roundToInt()) }
                    .size(
                        width = with(density) { body.toDp() },
                        height = with(density) { sheetH.coerceAtLeast(0f).toDp() }
                    )
                    .pointerInput(Unit) {
                        // Keeps taps on the sheet from reaching the scrim behind it.
                        detectTapGestures { }
                    }
                    .controllerBack {
                        closeSheet(open, ff, inputMode)
                    }
                    .bumpers(
                        {
                            // Each bumper moves one tab within 0..tabs.lastIndex and does nothing
                            // at either end; travel is set first so the slide direction is already
                            // known when tab changes.
                            if (tab.value > 0) {
                                travel.value = -1
                                tab.value = tab.value - 1
                                // runCatching keeps a failed focus request (for example, a
                                // requester that is not attached) from undoing or interrupting the
                                // tab change.
                                runCatching { chipFocus[tab.value].requestFocus() }
                            }
                        },
                        {
                            if (tab.value < tabs.lastIndex) {
                                travel.value = 1
                                tab.value = tab.value + 1
                                runCatching { chipFocus[tab.value].requestFocus() }
                            }
                        }
                    )
                    .focusProperties {
                        // This decides where focus may go when it leaves the sheet's focus group.
                        exit = { direction ->
                            if (openState.value && !launchingState.value) {
                                // While the sheet is open and not launching, leaving to the left
                                // goes to ff.primary, and leftForPlay is set so the play box's
                                // focus handler closes the sheet when focus arrives.
                                if (direction == FocusDirection.Left && ff != null) {
                                    leftForPlay[0] = true
                                    ff.primary
                                } else {
                                    // Any other direction is refused, so focus stays trapped in
                                    // the open sheet.
                                    FocusRequester.Cancel
                                }
                            } else {
                                // Once the sheet is closed or launching, focus leaves normally.
                                FocusRequester.Default
                            }
                        }
                    }
                    .focusGroup()
            ) {
                // zIndex 1 keeps the chips above the rows box, which starts lower down but spans
                // the full width.
                Box(
                    modifier = Modifier
                        .offset { IntOffset(controlsX.roundToInt(), cardTop.roundToInt()) }
                        .zIndex(1f)
                        .width(
                            with(density) {
                                (body - controlsX - 64.dp.toPx()).coerceAtLeast(0f).toDp()
                            }
                        )
                        .graphicsLayer {
                            // pieces[0] fades the chips in and lifts them from 6dp below their
                            // place.
                            val appear = pieces[0].value
                            alpha = appear
                            translationY = (1f - appear) * 6.dp.toPx()
                        }
                        .onPreviewKeyEvent { event ->
                            // Up from the chips leaves the sheet.
                            if (event.type == KeyEventType.KeyDown && event.key == Key.DirectionUp) {
                                closeSheet(open, ff, inputMode)
                                true
                            } else {
                                false
                            }
                        }
                ) {
                    // Only the second element of each tab pair is passed as the chip label; a chip
                    // click sets travel to 1 when moving right and −1 otherwise (including
                    // reselecting the current tab) before changing tab.
                    SheetChips(
                        tabs.map { it.second },
                        tab.value,
                        chipFocus,
                        onSelect = { i ->
                            travel.value = if (i > tab.value) 1 else -1
                            tab.value = i
                        }
                    )
                }
                // The rows area fills what is left of the sheet below chromeTopPx, and its nested
                // scroll goes through rowsPull.
                Box(
                    modifier = Modifier
                        .offset { IntOffset(0, chromeTopPx.roundToInt()) }
                        .nestedScroll(rowsPull)
                        .fillMaxWidth()
                        .height(
                            with(density) { (sheetH - chromeTopPx).coerceAtLeast(0f).toDp() }
                        )
                ) {
                    // With step 1 the new tab slides in from 24dp to the right while the old one
                    // slides out to the left; step −1 mirrors this. Both halves run for 240
                    // through Motion.tw.
                    AnimatedContent(
                        targetState = tab.value,
                        transitionSpec = {
                            val step = travel.value
                            val shift = with(this@LiftHeroContent.density) { 24.dp.roundToPx() }
                            (slideInHorizontally(Motion.tw(240)) { shift * step } +
                                fadeIn(Motion.tw(240))) togetherWith
                                (slideOutHorizontally(Motion.tw(240)) { -shift * step } +
                                    fadeOut(Motion.tw(240)))
                        },
                        label = "sheetTab"
                    ) { index ->
                        Box(modifier = Modifier.graphicsLayer { alpha = pieces.last().value }) {
                            // The first element of each tab pair selects the rows content; the
                            // rows fade with the last entry of pieces, so pieces must not be
                            // empty.
                            rows(tabs[index].first)
                        }
                    }
                }
                val closeSrc: MutableInteractionSource = remember { MutableInteractionSource() }
                // closeHot decides whether glideBorder draws the close button's border.
                val closeHot: Boolean = rememberHot(closeSrc)
                Box(
                    modifier = Modifier
                        .offset {
                            // 52dp from the right edge of the body leaves 8dp of margin beside the
                            // 44dp button, level with the chips.
                            IntOffset(
                                (body - 52.dp.toPx()).roundToInt(),
                                cardTop.roundToInt()
                            )
                        }
                        .zIndex(1f)
                        .size(44.dp)
                        .testTag("sheet-close")
                        .clip(CircleShape)
                        .glideBorder(closeHot, CircleShape, pal.signal)
                        .hoverable(closeSrc)
                        .clickable(
                            interactionSource = closeSrc,
                            indication = LocalIndication.current,
                            enabled = open.value && !launching.value,
                            role = Role.Button
                        ) {
                            closeSheet(open, ff, inputMode)
                        }
                        .controllerConfirm(open.value && !launching.value) {
                            closeSheet(open, ff, inputMode)
                        },
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.Filled.Close,
                        contentDescription = stringResource(R.string.common_close),
                        modifier = Modifier.size(20.dp),
                        tint = colors.onSurfaceVariant
                    )
                }
            }
        }
        // The play row is anchored to the bottom start corner and stays composed in every sheet
        // state.
        Column(
            modifier = with(maxW) { Modifier.align(Alignment.BottomStart) }
                .padding(start = start, end = 20.dp, bottom = bottom)
        ) {
            // The words fade out completely as sunk() reaches 1.
            Box(modifier = Modifier.graphicsLayer { alpha = 1f - sunk() }) {
                words()
            }
            Spacer(Modifier.height(18.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The play box's bounds feed rest, which becomes pr on the next pass, so every
                // sheet geometry calculation depends on this box being laid out.
                Box(
                    modifier = Modifier
                        .onGloballyPositioned { rest.value = it.boundsInRoot() }
                        .graphicsLayer {
                            // With ride at 1, the play box moves by dy onto the sheet's top edge;
                            // it fades only with the drop sheet's sink, not with the hero's own
                            // sink.
                            translationY = dy * ride.value
                            alpha = 1f - (drop?.sink?.value ?: 0f)
                        }
                        .onFocusChanged {
                            // This consumes the flag set when focus left the sheet to the left,
                            // closing the sheet once play actually holds focus, and only if it is
                            // still open and not launching.
                            if (it.hasFocus && leftForPlay[0]) {
                                leftForPlay[0] = false
                                if (openState.value && !launchingState.value) {
                                    closeSheet(open, ff, inputMode)
                                }
                            }
                            playFocused.value = it.hasFocus
                        }
                        .hoverable(playSrc)
                        .onPreviewKeyEvent { event ->
                            // Down from play opens the sheet or moves to the lip.
                            if (event.type != KeyEventType.KeyDown || event.key != Key.DirectionDown) {
                                return@onPreviewKeyEvent false
                            }
                            // When downOpens is true, Down opens the sheet and focuses the chip
                            // for the current tab; otherwise it moves focus to the lip. Either way
                            // the key is consumed.
                            if (downOpens) {
                                if (!open.value) open.value = true
                                runCatching { chipFocus[tab.value].requestFocus() }
                            } else {
                                runCatching { lipFocus.requestFocus() }
                            }
                            true
                        }
                ) {
                    // While a launch is pending, presses are ignored. From the idle state a press
                    // calls onPrimary; with the sheet open or still shown, it marks launching and
                    // closes the sheet instead.
                    button(onPress@{
                        if (launching.value) return@onPress
                        if (!open.value && !shown.value) {
                            onPrimary()
                        } else {
                            launching.value = true
                            open.value = false
                        }
                    })
                }
                // The buttons beside play can only take focus when the sheet is neither open nor
                // shown.
                val idle: Boolean = !open.value && !shown.value
                Row(
                    modifier = Modifier
                        .graphicsLayer { alpha = 1f - sunk() }
                        .focusProperties { canFocus = idle },
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // They remain composed while idle, and otherwise only until sink reaches 0.99.
                    if (idle || sink.value < 0.99f) {
                        beside()
                    }
                }
            }
        }
        // The lip needs a measured play box. It appears while fading in or being pulled, and it is
        // always present when Down leads to it (downOpens false) and the sheet is fully closed.
        if (
            pr != null && (lipShow.value > 0.01f ||
                pull.value > 0.5f ||
                !downOpens && !open.value && !shown.value)
        ) {
            // lipW starts at 0, so on the first frame the lip's left edge sits on the play centre
            // until onSizeChanged reports its width.
            val lipW: MutableState<Float> = remember { mutableStateOf(0f) }
            // The handle widens by one dp per unit of pull; for example, a pull of 10 gives 42dp.
            val handleW: Dp = 32.dp + pull.value.dp
            // floorSnap only ever opens the sheet and never closes it.
            val floorSnap: () -> Unit = {
                if (!open.value) open.value = true
            }
            Box(
                modifier = Modifier
                    .offset {
                        // The lip is centred under the play box and follows it as it rides. At
                        // lipShow 0 it sits 8dp higher, and it settles into place as lipShow
                        // reaches 1.
                        IntOffset(
                            (pr.center.x - lipW.value / 2f).roundToInt(),
                            (pr.bottom + dy * ride.value + (lipShow.value - 1f) * 8.dp.toPx()).roundToInt()
                        )
                    }
                    .onSizeChanged { lipW.value = it.width.toFloat() }
                    .graphicsLayer {
                        // The lip's alpha is the product of three factors, so any one of them at
                        // its limit hides the lip.
                        alpha = lipShow.value * (1f - lipGone.value) * (1f - (drop?.sink?.value ?: 0f))
                    }
                    .heightIn(min = 44.dp)
                    .testTag("sheet-open")
                    .semantics { contentDescription = settingsLabel }
                    .then(
                        if (downOpens) {
                            // When Down opens the sheet directly, the lip is pointer-only and
                            // never takes focus.
                            Modifier.focusProperties { canFocus = false }
                        } else {
                            // Otherwise the lip is the focus target for Down from play, and a
                            // controller confirm opens the sheet.
                            Modifier
                                .focusRequester(lipFocus)
                                .onFocusChanged { lipFocused.value = it.isFocused }
                                .controllerConfirm(onClick = floorSnap)
                        }
                    )
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        role = Role.Button,
                        onClick = floorSnap
                    )
            ) {
                // lipFocused is only updated in the focusable branch, and the border is drawn only
                // while it is true.
                val drawn: Boolean = lipFocused.value
                val floorShape = RoundedCornerShape(bottomEnd = 12.dp, bottomStart = 12.dp)
                Box(
                    modifier = Modifier.glideBorder(drawn, floorShape, LocalPalette.current.signal)
                ) {
                    Handle(handleW)
                }
            }
        }
        // The overlay and its descendants receive the chip width and the play rectangle computed
        // on this pass; pr may be null before the first layout.
        CompositionLocalProvider(
            LocalSheetChipWidth provides cardW,
            LocalPlayRect provides pr
        ) {
            // As with the scrim, the overlay reads sink through a lambda.
            overlay(maxW, { sink.value })
        }
    }
}
