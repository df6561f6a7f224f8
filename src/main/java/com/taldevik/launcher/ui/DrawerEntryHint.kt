/*
 * Draws three drawer controls that each fill the screen and place one small target on the right
 * edge. The first is a hint pill that slides in at mid-right and opens the drawer when tapped. The
 * second is a thin edge strip that calls back on a long enough leftward drag. The third is a
 * corner square whose tap opens the drawer. Only the hint keeps state: the top-level hintedSession
 * for this process, and a persisted count read and bumped through SessionPrefs.
 */
package com.taldevik.launcher.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R
import com.taldevik.launcher.input.PhysicalShortcuts
import com.taldevik.launcher.session.SessionPrefs
import com.taldevik.launcher.session.SessionState
import kotlinx.coroutines.delay

// Briefly shows a hint pointing at the drawer: at most once per session, and only
// for the first few sessions.
private const val HINT_MS = 6000L
/**
 * The count is checked before it is bumped, so sessions one to three show the hint and later
 * sessions do not.
 */
private const val HINT_SESSIONS = 3

// The session that has already been shown the hint in this process.
private var hintedSession: Any? = null

@Composable
fun DrawerEntryHint(steam: Boolean, inverted: Boolean, onOpen: () -> Unit) {
  val context = LocalContext.current
  // This becomes true only inside the effect below, so the pill starts hidden and stays hidden
  // when the checks return early.
  var shown by remember { mutableStateOf(false) }
  // The Unit key runs this once each time the composable enters composition. Recompositions never
  // restart it.
  LaunchedEffect(Unit) {
    val session = SessionState.sessionId
    // Already shown in this session, or shown in enough sessions overall.
    if (hintedSession == session || SessionPrefs.drawerHintShown(context) >= HINT_SESSIONS) return@LaunchedEffect
    // This is set before anything else, so a re-entry within the same session returns at the check
    // above.
    hintedSession = session
    // The count goes up when the hint is shown, not when it is tapped.
    SessionPrefs.countDrawerHint(context)
    shown = true
    // After six seconds the hint hides. If a tap already hid it, setting false again changes
    // nothing.
    delay(HINT_MS)
    shown = false
  }
  // The cutout padding keeps the pill clear of a notch, and CenterEnd holds it vertically centred
  // against the right edge.
  Box(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.displayCutout), contentAlignment = Alignment.CenterEnd) {
    AnimatedVisibility(
      visible = shown,
      enter = slideInHorizontally { it } + fadeIn(),
      exit = slideOutHorizontally { it } + fadeOut(),
    ) {
      val open = stringResource(R.string.drawer_handle)
      Row(
        Modifier
          .clip(RoundedCornerShape(topStart = 14.dp, bottomStart = 14.dp))
          .background(Color(0xE6101216))
          .clickable(onClickLabel = open, role = Role.Button) {
            // Hiding first lets the exit animation start while onOpen runs.
            shown = false
            onOpen()
          }
          .padding(start = 10.dp, top = 10.dp, end = 14.dp, bottom = 10.dp)
          .widthIn(max = 260.dp)
          .testTag("drawer-hint"),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // The icon has no description because the clickable row carries the spoken label.
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, null, Modifier.size(20.dp), tint = Color.White)
        // Labels of the physical buttons bound to opening the drawer, if any.
        val buttons = remember {
          // This is remembered without keys, so bindings are read once per appearance of the pill.
          // For example, two bindings on a button labelled A and one on B give "A / B".
          PhysicalShortcuts.read(context)
            .filter { it.action == PhysicalShortcuts.Action.TALDEVIK }
            .map { it.button.label }
            .distinct()
            .joinToString(" / ")
        }
        // Bound buttons take priority. Without any, steam chooses the Steam wording, and inverted
        // only matters when steam is true.
        Text(
          if (buttons.isNotEmpty()) stringResource(R.string.drawer_hint_button, buttons)
          else stringResource(
            if (!steam) R.string.drawer_hint
            else if (inverted) R.string.drawer_hint_steam_inverted
            else R.string.drawer_hint_steam
          ),
          color = Color.White,
          fontSize = 13.sp,
          fontWeight = FontWeight.SemiBold,
        )
      }
    }
  }
}

@Composable
fun DrawerEdgeSwipe(onBack: () -> Unit) {
  val density = LocalDensity.current
  // At density 2 this is 96 px, so a drag totalling -100 px calls onBack and -90 px does not.
  val thresholdPx = with(density) { 48.dp.toPx() }
  // Int.toDp reads 12 as pixels, so the strip stays 12 px wide at every density.
  val edgeWidth = with(density) { 12.toDp() }
  Box(Modifier.fillMaxSize(), contentAlignment = Alignment.CenterEnd) {
    Box(
      Modifier
        .fillMaxHeight()
        .width(edgeWidth)
        .testTag("drawer-edge")
        .pointerInput(Unit) {
          // A leftward drag past the threshold triggers onBack.
          var dragX = 0f
          // Drag deltas are signed, so any rightward movement in the same gesture cancels out
          // leftward distance. Consuming each change keeps enclosing handlers from also seeing the
          // drag.
          detectHorizontalDragGestures(
            onDragStart = { dragX = 0f },
            onDragEnd = { if (dragX <= -thresholdPx) onBack() },
            onHorizontalDrag = { change, dx ->
              change.consume()
              dragX += dx
            },
          )
        },
    )
  }
}

@Composable
fun DrawerCornerTap(onOpen: () -> Unit) {
  // The 64 dp square sits inside the cutout padding at the top-right, and any tap on it calls
  // onOpen.
  Box(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.displayCutout), contentAlignment = Alignment.TopEnd) {
    Box(
      Modifier
        .size(64.dp)
        .testTag("drawer-corner")
        .pointerInput(Unit) { detectTapGestures { onOpen() } },
    )
  }
}
