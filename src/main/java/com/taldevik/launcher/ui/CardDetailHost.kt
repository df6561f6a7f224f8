/*
 * Hosts a card grid with a detail page layered over it, where the page floods out from the opened
 * card's on-screen bounds and retracts before it is removed. A change of the open key runs an
 * effect that takes the card's mark from StoresMotion and fills the shared state (shown, leaving,
 * from, art, hero). That state drives the grid's sink and fade, the focus fences and whether the
 * detail is wrapped in PageFlood. The viewport position measured during layout does two jobs: it
 * makes the card bounds local and it computes the floor handed to the detail through
 * LocalDetailFloor. The bleed modifier lets the whole host spread past its parent's padding.
 */
package com.taldevik.launcher.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.rememberAsyncImagePainter
import coil.request.ImageRequest
import kotlinx.coroutines.delay

/**
 * Y of the detail viewport's floor in root px, less the bottom padding and the current
 * scroll. Read through a lambda so it is evaluated when needed.
 */
val LocalDetailFloor = compositionLocalOf { { Float.MAX_VALUE } }

/**
 * The host's edge bleed, for a detail body sizing its own band to reach the viewport's
 * edges; zero by default.
 */
val LocalDetailInset = compositionLocalOf { DetailInset(0.dp, 0.dp) }

/**
 * Measures the child wider by twice the horizontal bleed and taller by the top bleed, then places
 * it up and left. Example: maxWidth 1000 and h 24 give a 1048 wide child placed at x -24, so 24 px
 * hang past each side.
 */
private fun Modifier.bleed(
  horizontal: Dp,
  top: Dp,
): Modifier {
  // With no bleed the modifier is returned as is, adding no layout node.
  if (horizontal == 0.dp && top == 0.dp) return this
  return layout { measurable, constraints ->
    val h = horizontal.roundToPx()
    val t = top.roundToPx()
    val placeable =
      measurable.measure(
        Constraints.fixed(
          constraints.maxWidth + h * 2,
          if (constraints.hasBoundedHeight) constraints.maxHeight + t else constraints.minHeight,
        ),
      )
    // Reports only maxWidth, so siblings see no extra width; the height drops t because those
    // pixels sit above the box's top.
    layout(constraints.maxWidth, placeable.height - t) {
      placeable.place(-h, -t)
    }
  }
}

/**
 * Hosts the card grid and, over it, the detail page of the opened card. On open, the card's
 * bounds taken from StoresMotion, made relative to this viewport, become the origin the page
 * floods out from; while the detail covers, the grid sinks, fades and refuses focus. Closing
 * waits for the flood to retract before the detail is dropped.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun CardDetailHost(
  open: String?,
  detailScroll: ScrollState,
  gridScrolled: () -> Boolean,
  onDetailFocus: (Boolean) -> Unit,
  modifier: Modifier = Modifier,
  bleedHorizontal: Dp = 0.dp,
  bleedTop: Dp = 0.dp,
  container: @Composable (String, @Composable () -> Unit) -> Unit = { _, body -> body() },
  grid: @Composable () -> Unit,
  detail: @Composable (String) -> Unit,
) {
  val context = LocalContext.current
  val focus = LocalFrontFocus.current

  val density = LocalDensity.current
  // shown lags behind open: it clears only after the exit flood has run, so the detail stays
  // composed while it retracts.
  var shown by remember { mutableStateOf<String?>(null) }
  var leaving by remember { mutableStateOf(false) }
  var from by remember { mutableStateOf<Origin?>(null) }
  var art by remember { mutableStateOf<String?>(null) }
  var hero by remember { mutableStateOf<String?>(null) }
  var viewportAt by remember { mutableStateOf(Offset.Zero) }
  var viewportH by remember { mutableStateOf(0) }
  // Keyed on open, so a new key cancels any pending close delay before the new card is set up.
  LaunchedEffect(open) {
    if (open != null) {
      val mark = StoresMotion.takeCard(open)
      // Card bounds are in root pixels; subtracting the last measured viewport position makes them
      // local. Example: a card at (300, 500) with the viewport at (0, 120) gives an origin of
      // (300, 380).
      from = mark?.let { Origin(it.bounds.translate(-viewportAt), it.corner) }
      art = mark?.art
      hero = mark?.hero

      StoresMotion.setHeroLands(mark != null)
      leaving = false
      shown = open
    } else if (shown != null) {
      // With no origin there is no flood to retract, so the detail is dropped at once.
      if (from != null) {
        leaving = true
        delay(Motion.ms(900))
      }
      shown = null
      leaving = false
      from = null
    }
  }
  // Resets the detail to the top whenever the shown key changes, clearing included.
  LaunchedEffect(shown) { detailScroll.scrollTo(0) }

  // False while leaving, so the grid starts coming back while the flood retracts.
  val covering = shown != null && !leaving
  // The focus lambdas read this, so they see the current covering value rather than the one from
  // when they were made.
  val coveringNow by rememberUpdatedState(covering)
  // Sinking in and rising back use different timings, and the rise starts after a short delay.
  val gridScale by
    animateFloatAsState(
      if (covering) 0.95f else 1f,
      if (covering) Motion.tw(480) else Motion.tw(460, delayMs = 40),
      label = "gridSink",
    )
  val gridAlpha by
    animateFloatAsState(
      if (covering) 0f else 1f,
      if (covering) Motion.tw(320, delayMs = 80) else Motion.tw(300, delayMs = 100),
      label = "gridFade",
    )
  // Height of the faded top band, in pixels.
  val toPx = with(density) { 14.dp.toPx() }
  Box(
    modifier =
      modifier
        .bleed(bleedHorizontal, bleedTop)
        .clipToBounds()
        .onGloballyPositioned {
          viewportAt = it.positionInRoot()
          viewportH = it.size.height
        }
        .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
        .drawWithContent {
          drawContent()

          // Fade the top edge out once the visible content has scrolled.
          if ((if (shown != null) detailScroll.value > 0 else gridScrolled()) && size.height > toPx) {
            // DstIn keeps content only where the brush is opaque, so the top band fades in from
            // transparent.
            drawRect(
              brush =
                Brush.verticalGradient(
                  0f to Color.Transparent,
                  toPx / size.height to Color.Black,
                ),
              blendMode = BlendMode.DstIn,
            )
          }
        },
    contentAlignment = Alignment.TopStart,
  ) {
    // Grid content sees no front focus while the detail covers it.
    CompositionLocalProvider(LocalFrontFocus provides if (covering) null else focus) {
      Column(
        modifier =
          Modifier.fillMaxSize()
            .padding(horizontal = bleedHorizontal)
            .padding(top = bleedTop)
            .graphicsLayer {
              scaleX = gridScale
              scaleY = gridScale
              alpha = gridAlpha
            }
            .focusProperties {
              // Cancels focus entering the grid while it is covered, so directional moves cannot
              // reach the hidden cards.
              enter = { if (coveringNow) FocusRequester.Cancel else FocusRequester.Default }
            }
            .focusGroup(),
      ) {
        grid()
      }
    }

    shown?.let { key ->
      container(key) {
        // Built once and then shown either bare or inside PageFlood.
        val body: @Composable () -> Unit = {
          Column(
            modifier =
              Modifier.fillMaxSize()
                .pointerInput(Unit) {
                  // Swallows taps so they don't fall through to the grid underneath.
                  detectTapGestures {}
                }
                .verticalScroll(detailScroll)
                .padding(bottom = 16.dp),
          ) {
            Column(
              modifier =
                Modifier.fillMaxWidth()
                  .onFocusChanged { onDetailFocus(it.hasFocus) }
                  .focusProperties {
                    // Keeps focus inside the detail while it covers, unless Steps.step or
                    // StoresMotion.step is set; in those cases the default exit applies.
                    exit = {
                      if (
                        coveringNow && Steps.step == null && StoresMotion.step == null
                      ) {
                        FocusRequester.Cancel
                      } else {
                        FocusRequester.Default
                      }
                    }
                  }
                  .focusGroup(),
            ) {
              CompositionLocalProvider(
                LocalDetailFloor provides
                  {
                    // Example: viewport y 120, height 1800, 16 dp as 42 px and scroll 300 give a
                    // floor of 120 + 1800 - 42 - 300 = 1578.
                    viewportAt.y + viewportH - with(density) { 16.dp.toPx() } - detailScroll.value
                  },
                LocalDetailInset provides DetailInset(bleedHorizontal, bleedTop + 4.dp),
              ) {
                detail(key)
              }
            }

          }
        }
        val origin = from
        // A card with no mark opens without a flood.
        if (origin == null) {
          body()
        } else {
          val artPainter =
            art?.let { url ->
              val request =
                remember(url) {
                  ImageRequest.Builder(context)
                    .data(url)
                    .size(1280, 720)
                    .placeholderMemoryCacheKey(url)
                    .build()
                }
              rememberAsyncImagePainter(request)
            }
          // Treats the theme as light when its background luminance is above 0.5.
          val light = MaterialTheme.colorScheme.background.luminance() > 0.5f
          // The hero gets its own painter only when its url differs from the art; otherwise the
          // art painter is reused and no second load starts.
          val heroPainter =
            hero
              ?.takeIf { it != art }
              ?.let { url ->
                val request =
                  remember(url) {
                    ImageRequest.Builder(context)
                      .data(url)
                      .size(1280, 720)
                      .placeholderMemoryCacheKey(url)
                      .build()
                  }
                rememberAsyncImagePainter(request)
              } ?: artPainter
          val look =
            HeroLook(
              rememberArtBrightness(hero ?: art),
              light,
              MaterialTheme.colorScheme.background,
            )
          PageFlood(
            origin,
            leaving,
            artPainter,
            onto = { StoresMotion.heroAt },
            cornerRadius = 0.dp,
            look = look,
            ontoArt = heroPainter,
          ) {
            body()
          }
        }
      }
    }
  }
}
