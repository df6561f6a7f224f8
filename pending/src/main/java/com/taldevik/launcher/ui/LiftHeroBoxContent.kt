/*
 * Lays out and animates a hero screen inside a BoxWithConstraints. It draws a background that
 * shrinks as it sinks, a scrim, and a dim that closes on tap. A sheet rises from the bottom on a
 * Canvas and can fold back into the play pill's rectangle, and it holds tab chips, tab rows and a
 * close button. Below that come the words and play row, a lip that opens the sheet, and an
 * overlay. LiftHeroBoxContent holds every animatable and mutable state it is handed and reads them
 * on each composition. It writes back into travelPx[0], rest and leftForPlay[0]. The pill's
 * measured root bounds in rest drive the sheet and lip geometry on the next pass, so a pass
 * without them falls back to defaults. drawHeroFrame is the Canvas painter: it blends the sheet
 * rectangle toward the pill rectangle.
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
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
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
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

/** Content of the hero's BoxWithConstraints: backdrop, scrim, dim, sheet,
 *  pill row, lip and overlay. Captures the states and handles it uses as
 *  constructor params. */
internal class LiftHeroBoxContent(
    private val density: Density,
    private val travelPx: FloatArray,
    private val sink: Animatable<Float, AnimationVector1D>,
    private val drop: DropSheetState?,
    private val scrim: @Composable (sinkOffset: () -> Float) -> Unit,
    private val ff: FrontFocus?,
    private val inputMode: InputModeManager?,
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
    private val onTextBounds: (Rect) -> Unit,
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
    private val button: @Composable (PlayAction: () -> Unit) -> Unit,
    private val onPrimary: () -> Unit,
    private val beside: @Composable () -> Unit,
    private val lipFocused: MutableState<Boolean>,
    private val overlay: @Composable (BoxWithConstraintsScope, sink: () -> Float) -> Unit,
) {

    // Works in pixels under the captured density. The pill's position, measured on an earlier
    // pass, decides where the sheet's head, the chips and the lip go. open, shown and launching
    // decide which layers exist and which of them take clicks and focus.
    @Composable operator fun invoke(box: BoxWithConstraintsScope) {
        with(density) {
            // Width and height come from the box's max constraints, in pixels; every offset below
            // is local to this box.
            val w = box.constraints.maxWidth.toFloat()
            val h = box.constraints.maxHeight.toFloat()
            val inset = SheetInset.toPx()

            // Geometry: the sheet rises from the bottom while the pill glides
            // from its button to the sheet head.
            val restLocal = rest.value?.translate(-heroAt.value)
            // rest holds root coordinates, so translating by -heroAt.value turns the rectangle
            // into box-local coordinates. With no measurement yet the pill height falls back to
            // 56dp, and pillTravel becomes 0.
            val pillH = restLocal?.height ?: 56.dp.toPx()
            val sheetTop = sheetTop(h, pillH, 16.dp.toPx(), 3.dp.toPx())
            // How far the pill rides to sit on the sheet's head.
            val pillTravel = if (restLocal != null) {
                // Places the pill's centre 3dp below sheetTop. For example, at density 1 with
                // sheetTop 600, pillH 56 and a pill top of 900, the travel is 3 + 600 - 28 - 900 =
                // -325. A negative value moves the pill up.
                3.dp.toPx() + sheetTop - pillH / 2f - restLocal.top
            } else 0f
            // This value also feeds travelPx[0], clamped to at least 1px. It sizes the sheet's
            // content box and the rows band.
            val sheetHeight = h - sheetTop

            // Shared with the caller; never below 1px.
            travelPx[0] = sheetHeight.coerceAtLeast(1f)

            // The pill rectangle as it sits on the sheet head once ride reaches 1. The sheet folds
            // into it, and the chip and narrow-layout offsets are measured from it.
            val pillRest = restLocal?.translate(0f, pillTravel)
            // On wide screens the chips start 20dp past the pill's right edge. That edge is
            // shifted by -inset because the chips live in the content box, which is offset by
            // inset.
            val chipRight = if (narrow || pillRest == null) 16.dp.toPx()
                else pillRest.right + 20.dp.toPx() - inset
            // Equals contentBand - chipRight - 64dp, the same width as the chip box further down.
            // For example, w 1000, inset 24, chipRight 16 at density 1 give 1000 - 48 - 16 - 64 =
            // 872px. The result is floored at 0.
            val chipAreaW = (w - 2 * inset - chipRight - 64.dp.toPx()).coerceAtLeast(0f).toDp()
            // The width is handed to the overlay through LocalSheetChipWidth at the end of invoke.
            val chipTabWidth = sheetChipWidth(chipAreaW, tabs.size)

            // The deeper of the hero's own sink and the drop sheet's.
            val sinkOffset: () -> Float = remember(sink, drop) {
                { max(sink.value, drop?.sink?.value ?: 0f) }
            }

            // ── whole-app contents, scaled down slightly as they sink ──────────
            Box(
                Modifier.fillMaxSize().clipToBounds().graphicsLayer {
                    // The scale is read inside graphicsLayer, so sinking only changes the layer
                    // and does not recompose. At a sink of 1 the contents draw at 0.95 scale.
                    val wholeScale = 1f - sinkOffset() * 0.05f
                    scaleX = wholeScale; scaleY = wholeScale
                },
                contentAlignment = Alignment.TopStart,
            ) { background() }

            // The scrim gets only the hero's own sink, not the deeper of the hero and drop sheet
            // values used elsewhere.
            scrim { sink.value }

            // ── the dim behind the sheet; tapping it closes. ──
            if (shown.value || open.value) {
                // Present while the sheet is shown or open, and faded by sink. It cannot take
                // focus, so D-pad focus never lands on it. Taps close the hero only while open and
                // not launching.
                Box(
                    Modifier.fillMaxSize()
                        .overhang()
                        .graphicsLayer { alpha = sink.value }
                        .background(Color.Black.copy(alpha = 0.42f))
                        .focusProperties { canFocus = false }
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            enabled = open.value && !launching.value,
                        ) { closeHero(open, ff, inputMode) },
                )
            }

            // ── the sheet: one shape, growing from the pill ────────────────────
            if (shown.value) {
                // A vertical coordinate, the sheet's top edge. It moves from h (just off the
                // bottom) to sheetTop as lift goes from 0 to 1. With h 1000, sheetTop 400 and lift
                // 0.5 it is 700.
                val sheetLeft = lerp(h, sheetTop, lift.value)
                // The sheet's right edge, which is w - inset. It is also the value the fold
                // shrinks from toward the pill's right edge.
                val foldH = w - inset
                // Both paths are remembered so each draw resets and refills them instead of
                // allocating new ones.
                val folded = remember { Path() }
                val unfolded = remember { Path() }
                val sheetRadius = SheetCorner.toPx()
                // Stroke width for the sheet's outline.
                val sinkW = 1.4.dp.toPx()

                // fold, foldTop and hot are passed as Animatables and read inside the draw block,
                // so changes to them redraw the Canvas without recomposing it.
                Canvas(Modifier.fillMaxSize()) { drawHeroFrame(
                    fold = fold,
                    foldTop = foldTop,
                    pillRest = pillRest,
                    inset = inset,
                    foldH = foldH,
                    sheetLeft = sheetLeft,
                    h = h,
                    sheetRadius = sheetRadius,
                    density = density,
                    folded = folded,
                    colors = colors,
                    pal = pal,
                    hot = hot,
                    sinkW = sinkW,
                    unfolded = unfolded,
                ) }

                // On narrow screens the chip row sits just under the pill.
                val articleTop = if (narrow && pillRest != null)
                    // Top of the chip row in the content box's coordinates. On narrow screens it
                    // sits 10dp below the pill on the sheet head, and otherwise at ChipsTop. The
                    // close button shares this top.
                    pillRest.bottom - sheetTop + 10.dp.toPx() else ChipsTop.toPx()

                // The rows start at least 52dp below the chip row, so a lowered narrow chip row
                // pushes the rows down instead of overlapping them.
                val rowsTop = max(RowsTop.toPx(), 52.dp.toPx() + articleTop)
                // Width of the sheet's content, w - 2 * inset. The chip width, close button
                // position and rows all derive from it.
                val contentBand = foldH - inset
                // Offset to (inset, sheetLeft), so the content rides up with lift. It keeps
                // sheetHeight as its height, so while the sheet is still low the lower part
                // extends past the box.
                Box(
                    Modifier
                        .offset { IntOffset(inset.roundToInt(), sheetLeft.roundToInt()) }
                        .size(contentBand.toDp(), sheetHeight.coerceAtLeast(0f).toDp())
                        // Swallows taps so they don't reach the dim below.
                        .pointerInput(Unit) { detectTapGestures { } }
                        .controllerBack { closeHero(open, ff, inputMode) }
                        .bumpers(
                            {
                                // The left bumper moves one tab left and stops at 0. travel is set
                                // before tab so that AnimatedContent's transitionSpec reads the
                                // new direction. runCatching keeps a chip requester that is not
                                // attached yet from throwing.
                                if (tab.value > 0) {
                                    travel.value = -1
                                    tab.value = tab.value - 1
                                    runCatching { chipFocus[tab.value].requestFocus() }
                                }
                            },
                            {
                                // The right bumper mirrors the left one, stopping at
                                // tabs.lastIndex and marking a rightward slide.
                                if (tab.value < tabs.lastIndex) {
                                    travel.value = 1
                                    tab.value = tab.value + 1
                                    runCatching { chipFocus[tab.value].requestFocus() }
                                }
                            },
                        )
                        // Leaving the sheet leftwards goes to the play button;
                        // every other exit is blocked while it is open.
                        .focusProperties {
                            // While open and not launching, a Left exit goes to ff.primary and
                            // raises leftForPlay[0]. The play box's focus handler then sees the
                            // flag and closes the sheet. Other exits are cancelled, and when there
                            // is no ff, Left is cancelled too. Once closed or launching, focus
                            // moves as usual.
                            exit = { direction ->
                                if (openState.value && !launchingState.value) {
                                    if (direction == FocusDirection.Left && ff != null) {
                                        leftForPlay[0] = true
                                        ff.primary
                                    } else {
                                        FocusRequester.Cancel
                                    }
                                } else {
                                    FocusRequester.Default
                                }
                            }
                        }
                        .focusGroup(),
                ) {
                    // The chip row is raised above the rows by zIndex. It fades in with pieces[0]
                    // and rises 6dp into place.
                    Box(
                        Modifier
                            .offset { IntOffset(chipRight.roundToInt(), articleTop.roundToInt()) }
                            .zIndex(1f)
                            .width((contentBand - chipRight - 64.dp.toPx()).coerceAtLeast(0f).toDp())
                            .graphicsLayer {
                                // pieces[0] at 0.5 gives half opacity and a 3dp downward shift; at
                                // 1 the row sits in place.
                                val piece = pieces[0].value
                                alpha = piece
                                translationY = (1f - piece) * 6.dp.toPx()
                            }
                            .onPreviewKeyEvent { event ->
                                if (event.type == KeyEventType.KeyDown && event.key == Key.DirectionUp &&
                                    open.value
                                ) {
                                    // Up from any chip closes the sheet and consumes the key. If
                                    // the sheet is not open the key passes on.
                                    closeHero(open, ff, inputMode)
                                    true
                                } else {
                                    false
                                }
                            },
                    ) {
                        // Picking a chip sets the direction by comparing the index to the current
                        // tab. Picking the current chip gives -1 and leaves tab unchanged, so no
                        // transition runs.
                        SheetChips(tabs.map { it.second }, tab.value, chipFocus) { i ->
                            travel.value = if (i > tab.value) 1 else -1
                            tab.value = i
                        }
                    }

                    // The rows band fills from rowsTop to the sheet's bottom, floored at 0 height.
                    // Its nested scroll passes through rowsPull, so the caller's connection sees
                    // the rows' scroll.
                    Box(
                        Modifier
                            .offset { IntOffset(0, rowsTop.roundToInt()) }
                            .nestedScroll(rowsPull)
                            .fillMaxWidth()
                            .height((sheetHeight - rowsTop).coerceAtLeast(0f).toDp()),
                    ) {
                        // Slides 24dp in the direction of travel. With travel 1 the new tab enters
                        // from 24dp to the right while the old one leaves 24dp to the left; with
                        // -1 both are reversed. Both parts take 240ms and fade.
                        AnimatedContent(
                            targetState = tab.value,
                            transitionSpec = {
                                val dir = travel.value
                                val shift = 24.dp.roundToPx()
                                (slideInHorizontally(Motion.tw(240)) { shift * dir } +
                                    fadeIn(Motion.tw(240))) togetherWith
                                    (slideOutHorizontally(Motion.tw(240)) { -shift * dir } +
                                        fadeOut(Motion.tw(240)))
                            },
                            label = "sheetTab",
                        ) { index -> rows(tabs[index].first) }
                    }

                    // The close button's own interaction source drives its hover state and its
                    // click, and rememberHot turns it into the value the glide border draws.
                    val closeSrc = remember { MutableInteractionSource() }
                    val closeHot = rememberHot(closeSrc)
                    Box(
                        Modifier
                            .offset {
                                // The 44dp button sits 52dp in from the content band's right edge,
                                // which leaves an 8dp gap. It is level with the chip row.
                                IntOffset(
                                    (contentBand - 52.dp.toPx()).roundToInt(),
                                    articleTop.roundToInt(),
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
                                role = Role.Button,
                            ) { closeHero(open, ff, inputMode) }
                            .controllerConfirm(open.value && !launching.value) {
                                // Controller confirm has the same open and not launching gate as
                                // the click.
                                closeHero(open, ff, inputMode)
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        // The icon carries the close string as its content description, for
                        // accessibility.
                        Icon(
                            Icons.Filled.Close,
                            stringResource(R.string.common_close),
                            Modifier.size(20.dp),
                            tint = colors.onSurfaceVariant,
                        )
                    }
                }
            }

            // ── words, play button and the controls beside it ──────────────────
            Column(
                with(box) { Modifier.align(Alignment.BottomStart) }
                    .padding(start = start, end = 20.dp, bottom = bottom)
                    .onGloballyPositioned { onTextBounds(it.boundsInRoot()) },
            ) {
                // The words fade out as the deeper of the two sinks grows and are invisible at a
                // sink of 1.
                Box(Modifier.graphicsLayer { alpha = 1f - sinkOffset() }) { words() }
                Spacer(Modifier.height(18.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Records the play box's root bounds on every placement. rest feeds restLocal,
                    // so the sheet geometry lags one layout behind the pill's real position.
                    Box(
                        Modifier
                            .onGloballyPositioned { rest.value = it.boundsInRoot() }
                            .graphicsLayer {
                                // ride scales the travel computed above; at ride 1 the pill sits
                                // centred on the sheet head.
                                translationY = pillTravel * ride.value
                                // The pill fades only with the drop sheet's sink, not the hero's
                                // own sink.
                                alpha = 1f - (drop?.sink?.value ?: 0f)
                            }
                            .onFocusChanged { state ->
                                // Focus came back here by leaving the sheet leftwards: close it.
                                if (state.hasFocus && leftForPlay[0]) {
                                    // The flag is cleared first so that one leftward exit triggers
                                    // at most one close. The close also needs the sheet to be open
                                    // and not launching.
                                    leftForPlay[0] = false
                                    if (openState.value && !launchingState.value) {
                                        closeHero(open, ff, inputMode)
                                    }
                                }
                                // Tracks focus anywhere inside the play box, including the button
                                // within it.
                                playFocused.value = state.hasFocus
                            }
                            .hoverable(playSrc)
                            .onPreviewKeyEvent { event ->
                                if (event.type != KeyEventType.KeyDown || event.key != Key.DirectionDown) {
                                    // Only a Down key press is handled; everything else passes on.
                                    return@onPreviewKeyEvent false
                                }
                                when {
                                    // Down goes to the current tab's chip when open. Otherwise it
                                    // opens the sheet when downOpens is set, or else moves to the
                                    // lip. In every branch the key is consumed.
                                    open.value -> {
                                        runCatching { chipFocus[tab.value].requestFocus() }
                                    }
                                    downOpens -> {
                                        open.value = true
                                    }
                                    else -> {
                                        runCatching { lipFocus.requestFocus() }
                                    }
                                }
                                true
                            },
                    ) {
                        // While not launching, the button runs onPrimary if the sheet is neither
                        // open nor shown. Otherwise it sets launching and closes the sheet, and
                        // launching then blocks any further press.
                        button {
                            if (!launching.value) {
                                if (!open.value && !shown.value) {
                                    onPrimary()
                                } else {
                                    launching.value = true
                                    open.value = false
                                }
                            }
                        }
                    }

                    // The controls beside the button can take focus only while the sheet is closed
                    // and hidden.
                    val besideLive = !open.value && !shown.value
                    Row(
                        Modifier
                            .graphicsLayer { alpha = 1f - sinkOffset() }
                            .focusProperties { canFocus = besideLive },
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The controls stay composed while sink is below 0.99 so they can fade
                        // out. They are dropped once the sink is almost complete.
                        if (besideLive || sink.value < 0.99f) {
                            beside()
                        }
                    }
                }
            }

            // ── the lip under the pill that opens the sheet ────────────────────
            if (restLocal != null && (lipShow.value > 0.01f || pull.value > 0.5f ||
                    !downOpens && !open.value && !shown.value)
            ) {
                // Starts at 0, so on its first frame the lip is placed from the pill's centre.
                // onSizeChanged corrects this once the lip is measured. The lip itself exists only
                // while the pill has bounds.
                var lipWidth by remember { mutableStateOf(0f) }
                // Remembered so that the same lambda serves the click and controller confirm. It
                // only sets open when the sheet is not already open.
                val openLip: () -> Unit = remember {
                    {
                        if (!open.value) {
                            open.value = true
                        }
                    }
                }
                Box(
                    Modifier
                        .offset {
                            // Centres the lip under the pill and follows the pill's ride. The
                            // (lipShow - 1) * 8dp term tucks it 8dp up at lipShow 0 and sits it
                            // flush at 1.
                            IntOffset(
                                (restLocal.center.x - lipWidth / 2f).roundToInt(),
                                (restLocal.bottom + pillTravel * ride.value +
                                    (lipShow.value - 1f) * 8.dp.toPx()).roundToInt(),
                            )
                        }
                        .onSizeChanged { lipWidth = it.width.toFloat() }
                        .graphicsLayer {
                            // Opacity is the product of lipShow, 1 - lipGone and 1 - the drop
                            // sheet's sink; any one of them at its hiding end hides the lip.
                            alpha = lipShow.value * (1f - lipGone.value) *
                                (1f - (drop?.sink?.value ?: 0f))
                        }
                        .heightIn(min = 44.dp)
                        .testTag("sheet-open")
                        .semantics { contentDescription = settingsLabel }
                        .then(
                            if (downOpens) {
                                // With downOpens, Down on the play button opens the sheet itself,
                                // so the lip takes no focus. Otherwise the lip is the Down target
                                // through lipFocus.
                                Modifier.focusProperties { canFocus = false }
                            } else {
                                Modifier.focusRequester(lipFocus)
                                    .onFocusChanged { lipFocused.value = it.isFocused }
                                    .controllerConfirm { openLip() }
                            }
                        )
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            role = Role.Button,
                            onClick = openLip,
                        ),
                ) {
                    // The rounded-bottom border shows while the lip holds focus.
                    Box(
                        Modifier.glideBorder(
                            lipFocused.value,
                            RoundedCornerShape(bottomEnd = 12.dp, bottomStart = 12.dp),
                            LocalPalette.current.signal,
                        ),
                    ) {
                        // The handle widens by 1dp per unit of pull: pull 12 gives 44dp.
                        Handle(32.dp + pull.value.dp)
                    }
                }
            }

            // The overlay reads the chip width and the pill's local rectangle, or null, through
            // these locals.
            CompositionLocalProvider(
                LocalSheetChipWidth provides chipTabWidth,
                LocalPlayRect provides restLocal,
            ) {
                // Like the scrim, the overlay gets only the hero's own sink.
                overlay(box) { sink.value }
            }
        }
    }
}

/** Draws the sheet's fill and edge, folded towards the pill rect as
 *  [fold] (horizontal) and [foldTop] (vertical) rise. */
private fun DrawScope.drawHeroFrame(
    fold: Animatable<Float, AnimationVector1D>,
    foldTop: Animatable<Float, AnimationVector1D>,
    pillRest: Rect?,
    inset: Float,
    foldH: Float,
    sheetLeft: Float,
    h: Float,
    sheetRadius: Float,
    density: Density,
    folded: Path,
    colors: ColorScheme,
    pal: Palette,
    hot: Animatable<Float, AnimationVector1D>,
    sinkW: Float,
    unfolded: Path,
) {
    // fold moves the sides toward the pill and foldTop moves the top, bottom and corner radius. At
    // 0 the sheet is drawn open; at 1 it matches pillRest.
    val foldX = fold.value
    val foldY = foldTop.value
    var left = inset
    var right = foldH
    var top = sheetLeft
    var radius = sheetRadius
    if (pillRest != null) {
        // For example, with inset 24, pill left 40 and fold 0.5, the left edge is 32. Without a
        // pill rectangle the edges stay at the open sheet's values.
        left = lerp(left, pillRest.left, foldX)
    }
    if (pillRest != null) {
        right = lerp(right, pillRest.right, foldX)
    }
    if (pillRest != null) {
        // Moves from the risen sheet top toward the pill's top as foldTop grows.
        top = lerp(top, pillRest.top, foldY)
    }
    // The open sheet's bottom lies one radius below the box, so even rounded lower corners stay
    // out of view.
    val floor = h + sheetRadius
    // Pulls the bottom up from below the screen to the pill's bottom as foldTop grows.
    val bottom = if (pillRest != null) lerp(floor, pillRest.bottom, foldY) else floor
    if (pillRest != null) {
        // The corner radius eases from the sheet's corner toward 12dp. The lower corners are
        // rounded only once foldTop is above 0.
        radius = lerp(radius, with(density) { 12.dp.toPx() }, foldY)
    }
    // Lower corners round only once the sheet starts folding into the pill.
    val lowerRadius = if (foldY > 0f) radius else 0f

    // The same path is reset and refilled on each draw.
    folded.reset()
    folded.addRoundRect(
        RoundRect(
            left, top, right, bottom,
            CornerRadius(radius),
            CornerRadius(radius),
            CornerRadius(lowerRadius),
            CornerRadius(lowerRadius),
        )
    )
    // Tints the surface toward the signal colour, up to 22% at a hot value of 1.
    drawPath(folded, lerp(colors.surface, pal.signal, hot.value * 0.22f))

    // The edge opacity runs from 0.55 to 0.9 as hot grows.
    val edge = pal.signal.copy(alpha = lerp(0.55f, 0.9f, hot.value))
    if (foldY > 0f) {
        // While folding, the whole rounded shape is outlined, bottom included.
        drawPath(folded, edge, style = Stroke(width = sinkW))
    } else {
        // Open sheet: outline the top and sides only.
        unfolded.reset()
        // Starts at the bottom-left, then climbs the left side, turns the top-left arc, crosses
        // the top and comes down the right side. The bottom edge is left unstroked.
        unfolded.moveTo(left, bottom)
        unfolded.lineTo(left, top + radius)
        val diameter = 2 * radius
        // A quarter arc from 180° sweeping 90° inside the top-left corner square, which has a side
        // of twice the radius.
        unfolded.arcTo(Rect(left, top, left + diameter, top + diameter), 180f, 90f, false)
        unfolded.lineTo(right - radius, top)
        // A quarter arc from -90° sweeping 90° in the top-right corner square.
        unfolded.arcTo(Rect(right - diameter, top, right, top + diameter), -90f, 90f, false)
        // Ends at the bottom-right, one radius below the box, so the stroke runs off the bottom.
        unfolded.lineTo(right, bottom)
        drawPath(unfolded, edge, style = Stroke(width = sinkW))
    }
}
