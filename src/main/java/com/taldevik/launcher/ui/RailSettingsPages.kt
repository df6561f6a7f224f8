/*
 * Builds the rail's settings pages and the edit-tabs side sheet as composables. Storage, Sync and
 * Steam pages each show a header above a panel in a scrolling column with bottom padding. The Sync
 * page swaps to an advanced page while a saved flag is set. The Steam page triggers a settings
 * action once and then renders a mode sheet chosen by its key. The edit sheet opens and closes on
 * the shared MoreTabs.editing flag and offers a reset row, confirmed through a Steps prompt, only
 * while the tabs differ from their defaults.
 */
package com.taldevik.launcher.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.graphics.Color
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import com.taldevik.launcher.R

@Composable
fun StorageTabPage(s: FrontEndState, a: FrontEndActions, modifier: Modifier) {
  Column(
    modifier = modifier.verticalScroll(rememberScrollState()).padding(bottom = 24.dp),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    PageHeader(stringResource(R.string.rail_storage), null)
    StoragePanel(s, a)
  }
}

@Composable
fun SyncTabPage(s: FrontEndState, modifier: Modifier) {
  val host = rememberMenuHost()
  // rememberSaveable keeps the advanced flag across activity recreation, so a rotation does not
  // drop the user back to the basic page.
  val advanced = rememberSaveable { mutableStateOf(false) }
  if (advanced.value) {
    // The back handler exists only while the advanced page shows, so back returns to the basic
    // page instead of leaving the screen.
    BackHandler(enabled = true) { advanced.value = false }
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
      SyncAdvancedPage(host) { advanced.value = false }
    }
    // Returning early keeps the basic column from being composed alongside the advanced page.
    return
  }
  Column(
    modifier = modifier.verticalScroll(rememberScrollState()).padding(bottom = 24.dp),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    PageHeader(stringResource(R.string.rail_sync), null)
    // The panel is enabled only when all three hold, e.g. ready true, busy false and
    // removalPending true gives false.
    SyncPanel(host, s.ready && !s.busy && !s.removalPending) {
      advanced.value = true
    }
  }
}

@Composable
fun SteamTabPage(key: String, a: FrontEndActions, modifier: Modifier) {
  // Keyed on Unit, this runs once each time the page enters composition; a later change of key
  // does not run it again.
  LaunchedEffect(Unit) { a.onSteamSettings() }
  Column(
    modifier = modifier.verticalScroll(rememberScrollState()).padding(bottom = 24.dp),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    // Any key other than "decky" gets the boot-movies title and sheet id.
    PageHeader(
      stringResource(if (key == "decky") R.string.rail_decky else R.string.rail_boot_movies),
      null,
    )
    a.modeSheet(
      "steam",
      if (key == "decky") "decky" else "boot-movies",
      SheetExtras(),
    )
  }
}

@Composable
private fun ResetTabsRow() {
  val ctx = LocalContext.current
  val colors = MaterialTheme.colorScheme
  val pal = LocalPalette.current
  val resetTitle = stringResource(R.string.tabs_reset_title)
  val resetBody = stringResource(R.string.tabs_reset_body)
  val cancelLabel = stringResource(R.string.common_cancel)
  val resetLabel = stringResource(R.string.tabs_reset)
  // Holds the button's bounds in root coordinates, set on each layout pass; it stays null until
  // the button has been positioned once.
  val anchor = remember { mutableStateOf<Rect?>(null) }
  Box(modifier = Modifier.padding(top = 12.dp)) {
    SettingsRow(
      title = stringResource(R.string.tabs_reset_title),
      hint = stringResource(R.string.tabs_reset_hint),
    ) {
      Box(modifier = Modifier.onGloballyPositioned { anchor.value = it.boundsInRoot() }) {
        SecondaryButton(
          resetLabel,
          modifier = Modifier.testTag("tabs-reset"),
          onClick = {
            // Without a measured anchor the reset runs at once; otherwise a confirm step points at the button.
            val a = anchor.value
            if (a == null) {
              NavTabs.reset(ctx)
              return@SecondaryButton
            }
            Steps.ask(
              StepAsk(
                a,
                StepSide.Left,
                pal.signal,
                20.dp,
                3,
                maxWidth = 360.dp,
                header = { DT(resetLabel, pal.signal, TextUnit.Unspecified, FontWeight.SemiBold) },
                body = {
                  Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Title and body texts are read outside the lambdas because stringResource is
                    // composable and the step content is built from captured strings.
                    DT(resetTitle, colors.onSurface, TextUnit.Unspecified, FontWeight.Medium)
                    DT(resetBody, colors.onSurfaceVariant, TextUnit.Unspecified, FontWeight.Normal)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                      SecondaryButton(cancelLabel, onClick = { Steps.dismiss() })
                      // The prompt is dismissed before the reset so the step closes even if the
                      // reset changes the tabs under it.
                      PrimaryButton(resetLabel, onClick = {
                        Steps.dismiss()
                        NavTabs.reset(ctx)
                      })
                    }
                  }
                },
              ),
            )
          },
        )
      }
    }
  }
}

/** One line of the reset step's text. */
@Composable
private fun DT(text: String, color: Color, size: TextUnit, weight: FontWeight) {
  // Passing TextUnit.Unspecified as size keeps the font size from the surrounding text style.
  Text(text, color = color, fontSize = size, fontWeight = weight)
}

@Composable
fun EditTabsSheet(s: FrontEndState, a: FrontEndActions) {
  DisposableEffect(Unit) {
    // Clearing the flag on dispose keeps MoreTabs.editing from staying true after the sheet leaves
    // composition, which would reopen it next time.
    onDispose { MoreTabs.editing = false }
  }
  SideSheet(MoreTabs.editing, { MoreTabs.editing = false }, MoreTabs.button, "edit-tabs-sheet") {
    PageHeader(stringResource(R.string.more_edit_tabs)) {
      SecondaryButton(stringResource(R.string.common_cancel), onClick = { MoreTabs.editing = false })
    }
    // weight(1f) gives the scrolling column the sheet's remaining height below the header, so its
    // contents scroll instead of overflowing.
    Column(
      modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      TabsSettingsGroup(rememberMenuHost(), s, a)
      // The reset row is shown only while NavTabs.isDefault() returns false.
      if (!NavTabs.isDefault()) ResetTabsRow()
    }
  }
}
