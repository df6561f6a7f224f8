package com.taldevik.launcher.ui

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R
import com.taldevik.launcher.frontend.Library
import com.taldevik.launcher.session.LoadingState
import com.taldevik.launcher.session.SessionLogShare
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Small monospaced status line pinned to the top-end corner, tinted by [tone]
 * and dimmed by [level] (clamped to 30..100).
 */
@Composable
fun HudText(text: String, tone: String = "mint", level: Int = 70) {
  // Empty text draws nothing, not even the veil.
  if (text.isEmpty()) return
  val c = hudInk(tone)
  // Out-of-range levels are clamped first, so signal always lies in 0.3..1.0. A level of 0 still
  // draws at 30%.
  val signal = level.coerceIn(30, 100) / 100f
  // Level 70 gives signal 0.7 and alpha 0.5 + 0.35 = 0.85. Level 30 or lower gives signal 0.3 and
  // alpha 0.65, so the text never drops below that.
  val underAlpha = (0.5f + signal * 0.5f).coerceIn(0.62f, 1.0f)
  val ink = c.copy(alpha = underAlpha)
  Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopEnd) {
    Column(
      Modifier
        .padding(12.dp)
        .background(
          // Tinted veil behind the text, fading to black.
          Brush.verticalGradient(
            listOf(c.copy(alpha = 0.28f * signal), Color.Black.copy(alpha = 0.72f * signal)),
          ),
          RoundedCornerShape(8.dp),
        )
        .padding(horizontal = 8.dp, vertical = 5.dp),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.End,
    ) {
      Text(
        text,
        color = ink,
        fontSize = 12.sp,
        fontFamily = FontFamily.Monospace,
        textAlign = TextAlign.End,
      )
    }
  }
}

/**
 * Any tone not listed here, including a misspelt one, falls back to mint.
 */
private fun hudInk(tone: String): Color = when (tone) {
  "violet" -> Color(0xFFD0A2FF)
  "sky" -> Color(0xFF66C0F4)
  "amber" -> Color(0xFFFFB74D)
  "white" -> Color(0xFFF2F5F8)
  else -> Color(0xFF3DDC84) // mint
}

/** One step of the loading screen: its [label] and the [detail] line under it. */
private class LoadStage(val label: Int, val detail: Int)

private fun loadStages(steam: Boolean): List<LoadStage> = if (steam) {
  listOf(
    LoadStage(R.string.load_runtime, R.string.load_runtime_detail),
    LoadStage(R.string.load_session, R.string.load_session_detail),
    LoadStage(R.string.load_steam, R.string.load_steam_detail),
    LoadStage(R.string.load_opening_steam, R.string.load_opening_steam_detail),
  )
} else {
  listOf(
    LoadStage(R.string.load_runtime, R.string.load_runtime_detail),
    LoadStage(R.string.load_desktop, R.string.load_desktop_detail),
    LoadStage(R.string.load_opening, R.string.load_opening_detail),
  )
}

/** Stage index for a topic, or -1 when the topic maps to no stage of this run,
 *  so it holds the current stage rather than regressing it. */
private fun stageOf(topic: LoadingState.Topic, steam: Boolean): Int = when (topic) {
  // Indices point into the list loadStages(steam) returns. In a desktop run, SESSION and DESKTOP
  // both land on index 1, the desktop stage.
  LoadingState.Topic.RUNTIME -> 0
  LoadingState.Topic.SESSION -> 1
  LoadingState.Topic.STEAM -> if (steam) 2 else -1
  LoadingState.Topic.STEAM_STARTING -> if (steam) 3 else -1
  LoadingState.Topic.DESKTOP -> if (steam) -1 else 1
  LoadingState.Topic.OTHER -> -1
}

/** Full-screen loading overlay: throbber, title, detail and staged progress
 *  while loading; the outcome text and failure actions once [ended]. Touches
 *  are blocked. */
@Composable
fun LoadingOverlay(
  step: String,
  stage: Int,
  elapsed: String,
  hint: String,
  ended: Boolean,
  topic: LoadingState.Topic,
  active: Boolean,
  title: String = stringResource(R.string.load_starting_steam),
  steam: Boolean = true,
  /** Non-null shows the cancel hint in the bottom-end corner while loading. */
  onCancel: (() -> Unit)? = null,
  /** End-state only: monospace detail line under the outcome, ellipsized at
   *  3 lines. Null hides the line. */
  footnote: String? = null,
  onRetry: (() -> Unit)? = null,
  onRepair: (() -> Unit)? = null,
  /** End-state only: the "Share logs" action; its detail shows the
   *  [SessionLogShare] progress. Null hides it. */
  onShareLogs: (() -> Unit)? = null,
  /** End-state only: the "Back" action. Null hides it. */
  onBack: (() -> Unit)? = null,
  /** Non-null draws the flood in this colour over everything, seeded from the
   *  throbber ball; [onFloodEnd] is handed to it. */
  floodColor: Color? = null,
  onFloodEnd: () -> Unit = {},
) {
  val cs = MaterialTheme.colorScheme
  // The throbber's measured ball, used as the flood's seed.
  val ballSpot = remember { mutableStateOf<Pair<Offset, Float>?>(null) }
  val stages = remember(steam) { loadStages(steam) }
  // Monotone progress: high-water mark, so an unmapped topic can't move the
  // progress back.
  val reached = remember { mutableStateOf(0) }
  // Keyed on step as well as topic, so every new step re-checks its topic. The -1 of an unmapped
  // topic never beats the starting 0.
  LaunchedEffect(step, topic, steam) {
    val topicStage = stageOf(topic, steam)
    if (topicStage > reached.value) reached.value = topicStage
  }
  // reached is not reset when steam changes, so it is capped to the current list. A mark of 3 from
  // a Steam run shows as 2 in a three-stage desktop run.
  val shownStage = reached.value.coerceAtMost(stages.lastIndex)
  // With a percent or an active step the step itself shows; otherwise the
  // current stage's detail.
  val detail = if (stage >= 0 || active) {
    // Locale.ROOT keeps the capitalisation the same on every device locale, e.g. an "i" does not
    // become a dotted capital under Turkish rules.
    step.replaceFirstChar { it.uppercase(Locale.ROOT) }
  } else {
    stringResource(stages[shownStage].detail)
  }
  // Once ended, the step text shows as given, without the capitalisation applied while loading.
  val shown = if (ended) step else detail
  // Background wall of game capsules, loaded off the main thread; empty until
  // loaded.
  val bgCtx = LocalContext.current
  // Runs once when the overlay enters composition. The wall stays empty until the read on the IO
  // dispatcher returns.
  val bgGames by produceState(emptyList<Library.SteamGame>()) {
    value = withContext(Dispatchers.IO) { readSteamGames(bgCtx) }
  }
  Box(
    Modifier
      .fillMaxSize()
      .background(cs.background)
      .blockTouches(),
    contentAlignment = Alignment.TopStart,
  ) {
    // Faded capsule wall behind everything.
    CapsuleWall(bgGames, seed = 65000, modifier = Modifier.alpha(0.30f))
    // Ink the wall so the centered logo, title, and progress sit on calm canvas.
    Box(
      Modifier
        .fillMaxSize()
        .drawBehind {
          // Densest behind the logo column, thinning towards the edges.
          drawRect(
            Brush.radialGradient(
              0f to cs.background.copy(alpha = 0.94f),
              0.60f to cs.background.copy(alpha = 0.72f),
              1f to cs.background.copy(alpha = 0.55f),
              center = Offset(size.width / 2f, size.height * 0.46f),
              radius = 0.55f * maxOf(size.width, size.height),
            ),
          )
        },
    )
    // Bottom-weighted scrim so the hint text at the bottom edge stays legible.
    Box(
      Modifier.fillMaxSize().background(
        Brush.verticalGradient(
          0.70f to Color.Transparent,
          1.0f to cs.background.copy(alpha = 0.95f),
        ),
      ),
    )
    Column(
      Modifier
        .align(Alignment.Center)
        .verticalScroll(rememberScrollState())
        .padding(horizontal = 32.dp, vertical = 24.dp),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      // Keyed on whether a flood plays, so the throbber is recreated when it
      // starts or stops.
      key(floodColor == null) {
        // The second argument stops the throbber's animation once ended or while a flood plays.
        LogoThrobber(
          Modifier
            .width(if (ended) 88.dp else 110.dp)
            .onGloballyPositioned {
              // Share the ball's position and keep it as the flood's seed.
              val rect = it.boundsInRoot()
              // Runs after every layout pass, so a moved or resized throbber updates the seed.
              // Until the first pass, ballSpot is null and FloodGather receives null.
              val spot = throbberBall(rect)
              // The shared spot and the local state are set to the same value. The local one
              // recomposes this overlay's flood.
              ThrobberSpot.ball = spot
              ballSpot.value = spot
            },
          !ended && floodColor == null,
        )
      }
      Spacer(Modifier.height(30.dp))
      Text(
        if (ended) stringResource(R.string.load_ended) else title,
        color = cs.onBackground,
        fontSize = 20.sp,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
      )
      Text(
        shown,
        color = cs.onSurfaceVariant,
        fontSize = 14.sp,
        textAlign = TextAlign.Center,
        modifier = Modifier
          .padding(top = 6.dp)
          .widthIn(max = 520.dp),
        lineHeight = 20.sp,
        maxLines = if (ended) 12 else 2,
        overflow = TextOverflow.Ellipsis,
      )
      // The stage percent goes straight through; a negative value selects the shimmer.
      if (!ended) LoadSegments(stages.size, shownStage, stage, Modifier.padding(top = 18.dp))
      if (ended && footnote != null) {
        Text(
          footnote,
          color = cs.onSurfaceVariant.copy(alpha = 0.80f),
          fontSize = 12.sp,
          fontFamily = FontFamily.Monospace,
          textAlign = TextAlign.Center,
          maxLines = 3,
          overflow = TextOverflow.Ellipsis,
          modifier = Modifier
            .padding(top = 12.dp)
            .widthIn(max = 520.dp),
        )
      }
      if (ended) EndedActions(onRetry, onRepair, onShareLogs, onBack)
    }
    // Hint line pinned to the bottom while loading.
    if (!ended && hint.isNotEmpty()) {
      Text(
        hint,
        color = cs.onSurfaceVariant.copy(alpha = 0.80f),
        fontSize = 13.sp,
        textAlign = TextAlign.Center,
        lineHeight = 18.sp,
        maxLines = 3,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier
          .align(Alignment.BottomCenter)
          .padding(start = 120.dp, end = 120.dp, bottom = 28.dp),
      )
    }
    if (!ended && onCancel != null) {
      CancelHint(
        onCancel,
        modifier = Modifier
          .align(Alignment.BottomEnd)
          .padding(end = 16.dp, bottom = 16.dp),
      )
    }
    // Flood drawn above everything.
    if (floodColor != null) FloodGather(floodColor, ballSpot.value, onFloodEnd)
  }
}

/** Failure-card actions in one row: Repair, Try again, Share logs, Back. Try
 *  again is the primary button unless Repair is offered; the first shown
 *  action takes the initial focus. */
@Composable
private fun EndedActions(
  onRetry: (() -> Unit)?,
  onRepair: (() -> Unit)?,
  onShareLogs: (() -> Unit)?,
  onBack: (() -> Unit)?,
) {
  // Only the first action that asks for it gets the focus requester.
  val focusReq = remember { FocusRequester() }
  // A plain var, reset on every recomposition. The first action composed in row order (Repair, Try
  // again, Share logs, Back) always gets the requester.
  var leadTaken = false
  fun Modifier.leadFocus(): Modifier = if (!leadTaken) {
    leadTaken = true
    focusRequester(focusReq)
  } else {
    this
  }
  // Keyed on Unit, so focus is requested only on the first composition, not after later
  // recompositions.
  LaunchedEffect(Unit) {
    // Land focus on the lead action once it's composed; withFrameNanos orders
    // this after composition with no magic delay.
    withFrameNanos {}
    // requestFocus throws when no node holds the requester, e.g. when every action is null.
    // runCatching turns that into a no-op.
    runCatching { focusReq.requestFocus() }
  }
  Row(
    Modifier.padding(top = 22.dp),
    horizontalArrangement = Arrangement.spacedBy(10.dp),
    verticalAlignment = Alignment.Top,
  ) {
    if (onRepair != null) {
      PrimaryButton(stringResource(R.string.runtime_repair), modifier = Modifier.leadFocus(), onClick = onRepair)
    }
    if (onRetry != null) {
      // With Repair offered, Repair is the primary button and Try again drops to secondary, so
      // only one primary shows.
      if (onRepair != null) {
        SecondaryButton(stringResource(R.string.store_try_again), modifier = Modifier.leadFocus(), onClick = onRetry)
      } else {
        PrimaryButton(stringResource(R.string.store_try_again), modifier = Modifier.leadFocus(), onClick = onRetry)
      }
    }
    // The detail line shows the share progress.
    if (onShareLogs != null) {
      // The progress is read during composition, so the button shows whatever
      // SessionLogShare.progress holds at each recomposition.
      SecondaryButton(
        stringResource(R.string.drawer_share_logs),
        modifier = Modifier.leadFocus(),
        progress = SessionLogShare.progress,
        onClick = onShareLogs,
      )
    }
    if (onBack != null) {
      SecondaryButton(stringResource(R.string.mode_back), modifier = Modifier.leadFocus(), onClick = onBack)
    }
  }
}

/** Segmented progress: reached stages lit, the current one filled to [percent]
 *  (or a shimmer when [percent] is negative), the rest dim. */
@Composable
private fun LoadSegments(count: Int, current: Int, percent: Int, modifier: Modifier = Modifier) {
  val pal = LocalPalette.current
  val track = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.12f)
  // A motion scale of 0 means reduced motion.
  val reduceMotion = Motion.scale == 0f
  val shimmer = rememberInfiniteTransition(label = "segment")
  // The bar is 0.40 of the segment wide. At -0.40 it spans -0.40..0 and at 1.0 it spans 1.0..1.4,
  // so each run starts and ends fully outside the clipped segment.
  val shimmerPos by shimmer.animateFloat(
    -0.40f,
    1.0f,
    infiniteRepeatable(
      animation = tween(1300, easing = FastOutSlowInEasing),
    ),
    label = "run",
  )
  // Announced 1-based: current 1 of 4 stages reads as step 2 of 4.
  val description = stringResource(R.string.load_step, current + 1, count)
  Row(
    modifier.semantics { contentDescription = description },
    horizontalArrangement = Arrangement.spacedBy(6.dp),
    verticalAlignment = Alignment.Top,
  ) {
    for (i in 0..<count) {
      Box(
        Modifier
          .width(44.dp)
          .height(3.dp)
          .clip(RoundedCornerShape(2.dp))
          .background(if (i < current) pal.signal else track)
          .drawBehind {
            // Only the current segment gets an overlay; later ones stay plain track.
            if (i != current) return@drawBehind
            if (percent >= 0) {
              // The percent is clamped to 0..100. On a 44 dp segment, 50 fills 22 dp and 150 fills
              // all 44 dp.
              drawRect(pal.signal, Offset.Zero, Size(size.width * percent.coerceIn(0, 100) / 100f, size.height))
            } else if (reduceMotion) {
              // Reduced motion: a STATIC lit segment — still marks the live
              // stage without the shimmer's continuous motion.
              drawRect(pal.signal.copy(alpha = 0.5f))
            } else {
              drawRect(
                pal.signal,
                Offset(size.width * shimmerPos, 0f),
                Size(size.width * 0.40f, size.height),
              )
            }
          },
      )
    }
  }
}

/** B-button cancel chip, highlighted while hovered or focused. */
@Composable
private fun CancelHint(onClick: () -> Unit, modifier: Modifier = Modifier) {
  val cs = MaterialTheme.colorScheme
  val interaction = remember { MutableInteractionSource() }
  // Either hover (pointer) or focus (controller or keyboard) lights the chip.
  val hovered = interaction.collectIsHoveredAsState().value
  val focused = interaction.collectIsFocusedAsState().value
  val lit = hovered || focused
  val chipShape = RoundedCornerShape(22.dp)
  val pal = LocalPalette.current
  Row(
    modifier
      .heightIn(min = 44.dp)
      .clip(RoundedCornerShape(22.dp))
      .background(if (lit) cs.onBackground.copy(alpha = 0.08f) else Color.Transparent)
      .glideBorder(lit, chipShape, pal.signal)
      .hoverable(interaction)
      .clickable(
        interactionSource = interaction,
        indication = LocalIndication.current,
        role = Role.Button,
        onClick = onClick,
      )
      .padding(horizontal = 12.dp),
    horizontalArrangement = Arrangement.spacedBy(8.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // Round "B" button badge.
    Box(
      Modifier.size(20.dp).clip(CircleShape).background(cs.onBackground),
      contentAlignment = Alignment.Center,
    ) {
      Text(
        "B",
        color = cs.background,
        // No font padding and a centred, trimmed line height keep the glyph
        // centred in the badge.
        style = TextStyle(
          fontSize = 12.sp, fontWeight = FontWeight.Bold,
          lineHeight = 12.sp,
          platformStyle = PlatformTextStyle(includeFontPadding = false),
          lineHeightStyle = LineHeightStyle(
            LineHeightStyle.Alignment.Center, LineHeightStyle.Trim.Both,
          ),
        ),
      )
    }
    Text(
      stringResource(R.string.common_cancel),
      color = cs.onSurfaceVariant,
      fontSize = 13.sp,
    )
  }
}
