package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.taldevik.launcher.frontend.AddedGameArt
import com.taldevik.launcher.frontend.SteamGridDb
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// State readers and callbacks of the SteamGridDB search dialog.
private fun sgdbSearchQuery(state: MutableState<String>) = state.value
private fun sgdbSearchGames(state: MutableState<List<SteamGridDb.Game>>) = state.value
private fun sgdbSearchPicked(state: MutableState<SteamGridDb.Game?>) = state.value
private fun sgdbSearchOptions(state: MutableState<List<AddedGameArt.Option>>) = state.value
private fun sgdbSearchLoading(state: MutableState<Boolean>) = state.value
private fun sgdbSetSearchLoading(state: MutableState<Boolean>, loading: Boolean) {
  state.value = loading
}
private fun sgdbSearchStatus(state: MutableState<SteamGridDb.Status?>) = state.value

private fun sgdbFoundGame(
  sgdbSearchCoroutineScope: CoroutineScope, state: MutableState<SteamGridDb.Game?>,
  state1: MutableState<SteamGridDb.Status?>, state2: MutableState<List<AddedGameArt.Option>>,
  state3: MutableState<Boolean>, context: Context, slot: AddedGameArt.Slot, game: SteamGridDb.Game,
) {
  // Launch returns at once, so sgdbFoundGame ends before the images load, and cancelling the scope
  // stops the load.
  sgdbSearchCoroutineScope.launch {
    sgdbShowImages(game, state, state1, state2, state3, context, slot)
  }
}

private fun sgdbStartSearch(
  sgdbSearchCoroutineScope: CoroutineScope, function: Function1<*, *>,
  state: MutableState<*>, state1: MutableState<*>, state2: MutableState<*>,
  context: Context, state3: MutableState<*>, state4: MutableState<*>,
) {
  // The search runs in the scope, and this function returns before any results arrive.
  sgdbSearchCoroutineScope.launch {
    sgdbSearch(function, state, state1, state2, context, state3, state4)
  }
}

// One selectable artwork option, outlined with the signal border while hot.
@Composable
private fun ArtOption(slot: AddedGameArt.Slot, option: AddedGameArt.Option, selected: Boolean, focusRequester: FocusRequester?, description: String, onClick: () -> Unit) {
  val palette = LocalPalette.current
  val interactionSource = remember { MutableInteractionSource() }
  val hot = rememberHot(interactionSource)
  // Cover gets the largest cap and icon the next, and every other slot falls back to 1.5. The
  // value only goes on to SlotThumb.
  val cap = when (slot) {
    AddedGameArt.Slot.COVER -> 1.9f
    AddedGameArt.Slot.ICON -> 1.6f
    else -> 1.5f
  }
  // hoverable and clickable share one interaction source, so both hover and press feed hot and
  // light the border. Controller confirm calls the same onClick as a tap.
  Box(
    modifier = Modifier
      .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
      .clip(RoundedCornerShape(8.dp))
      .glideBorder(hot, RoundedCornerShape(8.dp), palette.signal)
      .hoverable(interactionSource = interactionSource)
      .clickable(interactionSource = interactionSource, indication = LocalIndication.current, role = Role.Button, onClick = onClick)
      .controllerConfirm(onConfirm = onClick)
      .semantics {
        // The thumbnail has no text of its own, so this description is what accessibility services
        // announce for the option.
        contentDescription = description
      }
      .padding(2.dp),
    contentAlignment = Alignment.TopStart,
  ) {
    // Remote thumbnails load by URL, everything else from a local file.
    SlotThumb(slot, if (option.thumb.startsWith("https://")) option.thumb else File(option.thumb), cap, selected)
  }
}
