/*
 * Turns a row of settings pills into a search field and back, and lists grouped results for a
 * query. SettingsPillSearch springs a value t from 0 to 1 while searching. That value fades and
 * shifts the pills, widens the field, and decides when the closed search icon is shown again. The
 * caller owns whether search is open, through searching, onOpen and onClose. Local flags track the
 * focus still due after opening and the focus hand-back to the icon after closing.
 * SettingsSearchResults looks up hits through SettingsIndex, groups them by place, and can focus
 * the first hit that has a section or tab.
 */
package com.taldevik.launcher.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.lerp
import com.taldevik.launcher.R

/** Row of pills that turns into a search field with a close button while searching. */
@OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
@Composable
internal fun SettingsPillSearch(
  modifier: Modifier,
  searching: Boolean,
  query: String,
  onQuery: (String) -> Unit,
  onOpen: () -> Unit,
  onClose: () -> Unit,
  keepOpen: Boolean = false,
  onSearch: () -> Unit = {},
  pills: @Composable () -> Unit,
) {
  val cs = MaterialTheme.colorScheme
  // t springs toward 1 while searching and toward 0 otherwise, and every width and alpha below
  // interpolates on it.
  val t by animateFloatAsState(if (searching) 1f else 0f, Motion.sp(0.75f, 420f), label = "settingsSearch")
  val openRequester = remember { FocusRequester() }
  // Set by close, so that focus moves back to the search icon once the collapse finishes.
  var vacateSearchFocus by remember { mutableStateOf(false) }
  var openFocus by remember { mutableStateOf(false) }
  // Holds ScreenTaps.count from the tap that opened search, and is passed to the field as
  // focusTapCount.
  var openFocusTap by remember { mutableStateOf(0) }
  var fieldFocused by remember { mutableStateOf(false) }
  // When CancelPendingFocus calls back, the pending open is dropped and an empty search closes,
  // unless keepOpen holds it open.
  CancelPendingFocus(openFocus, openFocusTap, fieldFocused) {
    openFocus = false
    if (query.isEmpty() && !keepOpen) onClose()
  }
  val close = {
    vacateSearchFocus = true
    openFocus = false
    onClose()
  }
  // Back is intercepted only while searching is true.
  BackHandler(searching, onBack = close)
  // When keepOpen turns false, an empty, unfocused search with no pending open focus is closed,
  // not left hanging open.
  LaunchedEffect(keepOpen) {
    if (!keepOpen && searching && !fieldFocused && !openFocus && query.isEmpty()) close()
  }
  // Once the field has collapsed, hand focus back to the search icon.
  LaunchedEffect(vacateSearchFocus, searching, t <= 0.01f) {
    // While searching, any pending hand-back is cleared, so a reopen cancels it.
    if (searching) vacateSearchFocus = false
    else if (vacateSearchFocus && t <= 0.01f) {
      // Waits until t is at most 0.01, when the else branch below composes the icon again, so
      // openRequester is attached by then.
      focusSoon { openRequester }
      vacateSearchFocus = false
    }
  }

  BoxWithConstraints(modifier, contentAlignment = Alignment.CenterEnd) {
    val orbW = 44.dp
    // For example, maxWidth 400dp gives 360dp, and 60dp gives 20dp, which is raised to 44dp. Also,
    // 800dp gives 760dp, which is capped at 640dp.
    val fieldMax = (maxWidth - 40.dp).coerceIn(orbW, 640.dp)
    // With fieldMax 360dp at t 0.5, the width is 44 + 316 × 0.5 = 202dp.
    val fieldW = lerp(orbW, fieldMax, t)
    Box(
      Modifier.fillMaxWidth().padding(end = orbW + 8.dp).graphicsLayer {
        alpha = 1f - t
        translationX = -24.dp.toPx() * t
      }.focusProperties {
        // While searching, focus cannot move into the pills, matching the cleared semantics and
        // swallowed touches.
        enter = { if (searching) FocusRequester.Cancel else FocusRequester.Default }
      }.focusGroup()
        .then(if (searching) Modifier.clearAndSetSemantics {} else Modifier)
        .then(
          if (searching) Modifier.pointerInput(Unit) {
            // Swallow touches on the pills while the field is open.
            awaitPointerEventScope {
              // Consuming in the Initial pass means the pills never see these touches.
              while (true) awaitPointerEvent(PointerEventPass.Initial).changes.forEach { it.consume() }
            }
          } else Modifier,
        ),
    ) { pills() }

    // The field stays composed through the closing animation until t drops to 0.01, so it fades
    // out rather than vanishing.
    if (searching || t > 0.01f) {
      Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        Box(
          Modifier.width(fieldW).graphicsLayer {
            // The field is fully opaque from t = 0.625 (1 / 1.6), before it reaches full width.
            alpha = (t * 1.6f).coerceAtMost(1f)
          },
        ) {
          AdbTextField(
            query, onQuery, "", KeyboardType.Text, ImeAction.Search,
            placeholder = stringResource(R.string.settings_search),
            focusable = true,
            onFocusChanged = { focused ->
              fieldFocused = focused
              if (!focused && query.isEmpty() && searching) {
                // Losing focus with an empty query ends the pending open and closes, unless
                // keepOpen holds it open.
                openFocus = false
                if (!keepOpen) onClose()
              }
            },
            autoShowSoftKeyboard = !searching,
            onDone = onSearch,
            clearFocusOnHide = openFocus,
            selectAllOnFocus = false,
            focusTapCount = openFocusTap,
          )
        }
        SmallIconButton(Icons.Filled.Close, stringResource(R.string.settings_search_clear),
          cs.onSurfaceVariant, close)
      }
    } else {
      Box(Modifier.focusRequester(openRequester)) {
        // The tap count is saved before onOpen, so the field gets the tap that opened it.
        SearchIcon(stringResource(R.string.settings_search)) { openFocusTap = ScreenTaps.count; openFocus = true; onOpen() }
      }
    }
  }
}

/**
 * Search results grouped by place. When asked, the first hit that opens a
 * section or tab takes keyboard focus.
 */
@Composable
fun SettingsSearchResults(
  query: String, includeHidden: Boolean, focusFirst: Boolean = false,
  onSearched: () -> Unit = {}, onOpen: (SettingsSection) -> Unit,
) {
  val ctx = LocalContext.current
  // Recomputed only when query or includeHidden changes.
  val results = remember(query, includeHidden) {
    SettingsIndex.search(ctx, query, includeHidden)
  }
  if (results.isEmpty()) {
    // With no hits, a note shows the trimmed query and the function returns before any other state
    // is remembered.
    Note(stringResource(R.string.settings_search_none, query.trim())); return
  }
  val firstResult = remember { FocusRequester() }
  val grouped = results.groupBy { it.place }
  // This is the first hit in display order that has a section or tab. It is handed with
  // firstResult to SettingsSearchEntries.
  val focusableResultKey = grouped.values.flatten().firstOrNull {
    it.section != null || it.tab != null
  }
  val inputModeManager = LocalInputModeManager.current
  // Keyed on Unit, so this runs once per composition entry. It focuses only when focusFirst is
  // set, a focusable hit exists and input is in keyboard mode.
  LaunchedEffect(Unit) {
    if (focusFirst && focusableResultKey != null &&
      inputModeManager.inputMode == InputMode.Keyboard) focusSoon { firstResult }
  }

  // LocalSearchTargets is provided as false for everything in the result list.
  CompositionLocalProvider(LocalSearchTargets provides false) {
    Column {
      grouped.forEach { (place, entries) ->
        SettingsGroup(title = stringResource(place.title)) {
          SettingsSearchEntries(entries, focusableResultKey, firstResult, onSearched, onOpen, ctx)
        }
      }
    }
  }
}

/** The round search button the pill shows while closed. */
@Composable
private fun SearchIcon(label: String, onClick: () -> Unit) {
  SmallIconButton(Icons.Filled.Search, label, MaterialTheme.colorScheme.onSurfaceVariant, onClick)
}
