/*
 * Holds the composables and helpers behind the added-game artwork editor: a selectable artwork
 * tile, a red close button, one-line readers and setters for the dialogs' state holders, and the
 * SteamGridDB search flow. Searching runs in the order sgdbStartSearch, sgdbSearch, then
 * optionally showImages. Picking a game runs sgdbFoundGame, then sgdbShowImages. Both flows launch
 * in a scope supplied by the caller. They write only into MutableState holders the caller owns,
 * and the dialogs recompose from those writes. Loading is set true before each network call and
 * false after the results are stored.
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.taldevik.launcher.frontend.AddedGameArt
import com.taldevik.launcher.frontend.AddedGames
import com.taldevik.launcher.frontend.SteamGridDb
import java.io.File
import kotlin.Pair
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// State readers and callbacks of the SteamGridDB search dialog.
private fun sgdbSearchQuery(state: MutableState<String>) = state.value
/**
 * Each reader returns the holder's current value. Reading it during composition subscribes that
 * composition to later writes.
 */
private fun sgdbSearchGames(state: MutableState<List<SteamGridDb.Game>>) = state.value
private fun sgdbSearchPicked(state: MutableState<SteamGridDb.Game?>) = state.value
private fun sgdbSearchOptions(state: MutableState<List<AddedGameArt.Option>>) = state.value
private fun sgdbSearchLoading(state: MutableState<Boolean>) = state.value
/**
 * sgdbShowImages sets this true before the image request and false after the results are stored,
 * so readers see loading only while the request is pending.
 */
private fun sgdbSetSearchLoading(state: MutableState<Boolean>, loading: Boolean) {
  state.value = loading
}
private fun sgdbSearchStatus(state: MutableState<SteamGridDb.Status?>) = state.value

/**
 * Loads images for a game chosen from the result list. launch returns at once, so the caller is
 * not blocked. The work belongs to sgdbSearchCoroutineScope and stops if that scope is cancelled.
 */
private fun sgdbFoundGame(
  sgdbSearchCoroutineScope: CoroutineScope, picked: MutableState<SteamGridDb.Game?>,
  status: MutableState<SteamGridDb.Status?>, options: MutableState<List<AddedGameArt.Option>>,
  loading: MutableState<Boolean>, context: Context, slot: AddedGameArt.Slot, game: SteamGridDb.Game,
) {
  sgdbSearchCoroutineScope.launch {
    sgdbShowImages(game, picked, status, options, loading, context, slot)
  }
}

/**
 * Holders arrive star-projected and sgdbSearch casts them back. So query must hold a String,
 * loading a Boolean, picked a nullable Game, status a nullable Status, and games a list of games.
 * showImages must accept a single Game.
 */
private fun sgdbStartSearch(
  sgdbSearchCoroutineScope: CoroutineScope, showImages: Function1<*, *>,
  query: MutableState<*>, loading: MutableState<*>, picked: MutableState<*>,
  context: Context, status: MutableState<*>, games: MutableState<*>,
) {
  sgdbSearchCoroutineScope.launch {
    sgdbSearch(showImages, query, loading, picked, context, status, games)
  }
}

// One selectable artwork option, outlined with the signal border while hot.
@Composable
internal fun ArtOption(slot: AddedGameArt.Slot, option: AddedGameArt.Option, selected: Boolean, focusRequester: FocusRequester?, description: String, onClick: () -> Unit) {
  // One interaction source feeds rememberHot, hoverable and clickable, so the hot flag is derived
  // from the same events that hover and click report.
  val palette = LocalPalette.current
  val interactionSource = remember { MutableInteractionSource() }
  val hot = rememberHot(interactionSource)
  // The cap passed to SlotThumb depends on the slot: cover 1.9, icon 1.6, and every other slot
  // 1.5.
  val cap = when (slot) {
    AddedGameArt.Slot.COVER -> 1.9f
    AddedGameArt.Slot.ICON -> 1.6f
    else -> 1.5f
  }
  // A focus requester is attached only when one is given. Passing null leaves the tile with no
  // programmatic focus target, because plain Modifier adds nothing.
  Box(
    modifier = Modifier
      .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
      .clip(RoundedCornerShape(8.dp))
      .glideBorder(hot, RoundedCornerShape(8.dp), palette.signal)
      .hoverable(interactionSource = interactionSource)
      .clickable(interactionSource = interactionSource, indication = LocalIndication.current, role = Role.Button, onClick = onClick)
      .controllerConfirm(onConfirm = onClick)
      .semantics {
        // The description lives on the tile itself, so the thumbnail inside needs none of its own.
        contentDescription = description
      }
      .padding(2.dp),
    contentAlignment = Alignment.TopStart,
  ) {
    // Remote thumbnails load by URL, everything else from a local file.
    SlotThumb(slot, if (option.thumb.startsWith("https://")) option.thumb else File(option.thumb), cap, selected)
  }
}

// Small state accessors and setters used by the editor dialogs, and a red close button.
private fun addedGamesSummaryDialogLambda238(state: MutableState<List<Pair<AddedGames.Game, File>>>): List<Pair<AddedGames.Game, File>> {
    return state.value
}
internal fun addedGamesSummaryDialogLambda241(state: MutableState<Set<String>>): Set<String> {
    return state.value
}
internal fun addedGamesSummaryDialogLambda244(state: MutableState<String>): String {
    return state.value
}
private fun addedGamesSummaryDialogLambda248(state: MutableState<Map<String, Pair<AddedGames.Game, File>>>): Map<String, Pair<AddedGames.Game, File>> {
    return state.value
}
// Square close button; filled with the error colour when selected, tinted when hovered or focused.
@Composable
internal fun RemoveX(selected: Boolean, description: String, onClick: () -> Unit) {
    // Selected takes precedence over hot. Selected gives a solid error fill, hot alone gives error
    // at 15% alpha, and otherwise the background is transparent.
    val colors = MaterialTheme.colorScheme
    val interaction = remember { MutableInteractionSource() }
    val hot = rememberHot(interaction)
    Box(
        modifier = Modifier
            .size(32.dp)
            .clip(Shape12)
            .background(
                if (selected) colors.error
                else if (hot) colors.error.copy(alpha = 0.15f)
                else Color.Transparent
            )
            .glideBorder(hot, Shape12, colors.error)
            .hoverable(interaction)
            .clickable(
                interactionSource = interaction,
                indication = LocalIndication.current,
                role = Role.Button,
                onClick = onClick,
            )
            .controllerConfirm(onConfirm = onClick)
            .semantics { contentDescription = description },
        contentAlignment = Alignment.Center,
    ) {
        // The icon has no description because the Box's semantics already carry one, which avoids
        // a duplicate announcement. Its tint switches to onError when selected so it stays visible
        // on the solid fill.
        Icon(
            Icons.Filled.Close,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = if (selected) colors.onError else colors.error,
        )
    }
}
/**
 * Each setter replaces the held value whole, and the write triggers recomposition of every reader.
 * The MutableIntState variants write intValue, which avoids boxing the Int.
 */
private fun storeGameArtEditorLambda9(state: MutableState<AddedGames.Game>, value: AddedGames.Game) {
    state.value = value
}
private fun artOnlyEditorLambda21(state: MutableIntState, value: Int) {
    state.intValue = value
}
private fun artOnlyEditorLambda24(state: MutableState<List<AddedGameArt.SlotState>>, value: List<AddedGameArt.SlotState>) {
    state.value = value
}
internal fun artOnlyEditorLambda27(state: MutableState<AddedGameArt.Slot?>, value: AddedGameArt.Slot?) {
    state.value = value
}
internal fun artOnlyEditorLambda33(state: MutableState<String>, value: String) {
    state.value = value
}
internal fun artOnlyEditorLambda36(state: MutableIntState, value: Int) {
    state.intValue = value
}
internal fun artOnlyEditorLambda39(state: MutableState<String?>, value: String?) {
    state.value = value
}
internal fun artOnlyEditorLambda45(state: MutableState<Int?>, value: Int?) {
    state.value = value
}
/**
 * Stores the loaded logo position, or null to clear it.
 */
private fun rememberLogoPositionLambda72(state: MutableState<LoadedPosition?>, value: LoadedPosition?) {
    state.value = value
}
/**
 * Setters used by the added-game editor for its index, game, slot states, file list, optional text
 * and current slot.
 */
internal fun addedGameEditorLambda81(state: MutableIntState, value: Int) {
    state.intValue = value
}
internal fun addedGameEditorLambda84(state: MutableState<AddedGames.Game>, value: AddedGames.Game) {
    state.value = value
}
internal fun addedGameEditorLambda87(state: MutableState<List<AddedGameArt.SlotState>>, value: List<AddedGameArt.SlotState>) {
    state.value = value
}
internal fun addedGameEditorLambda90(state: MutableState<List<File>>, value: List<File>) {
    state.value = value
}
internal fun addedGameEditorLambda99(state: MutableState<String?>, value: String?) {
    state.value = value
}
internal fun addedGameEditorLambda105(state: MutableState<AddedGameArt.Slot>, value: AddedGameArt.Slot) {
    state.value = value
}
/**
 * Setters for the text entry dialog and the art chooser's option list and status. A null option
 * list is allowed.
 */
private fun textEntryDialogLambda163(state: MutableState<String>, value: String) {
    state.value = value
}
private fun artChooserDialogLambda171(state: MutableState<List<AddedGameArt.Option>?>, value: List<AddedGameArt.Option>?) {
    state.value = value
}
private fun artChooserDialogLambda174(state: MutableState<SteamGridDb.Status?>, value: SteamGridDb.Status?) {
    state.value = value
}
/**
 * Setters for the search dialog's query, result list, picked game, image options and status. They
 * pair with the readers at the top of the file.
 */
private fun sgdbSearchDialogLambda201(state: MutableState<String>, value: String) {
    state.value = value
}
internal fun sgdbSearchDialogLambda204(state: MutableState<List<SteamGridDb.Game>>, value: List<SteamGridDb.Game>) {
    state.value = value
}
internal fun sgdbSearchDialogLambda207(state: MutableState<SteamGridDb.Game?>, value: SteamGridDb.Game?) {
    state.value = value
}
internal fun sgdbSearchDialogLambda210(state: MutableState<List<AddedGameArt.Option>>, value: List<AddedGameArt.Option>) {
    state.value = value
}
internal fun sgdbSearchDialogLambda216(state: MutableState<SteamGridDb.Status?>, value: SteamGridDb.Status?) {
    state.value = value
}
/**
 * Setters for the summary dialog's game list, string set, text and keyed map. They pair with the
 * readers above RemoveX.
 */
private fun addedGamesSummaryDialogLambda239(state: MutableState<List<Pair<AddedGames.Game, File>>>, value: List<Pair<AddedGames.Game, File>>) {
    state.value = value
}
internal fun addedGamesSummaryDialogLambda242(state: MutableState<Set<String>>, value: Set<String>) {
    state.value = value
}
internal fun addedGamesSummaryDialogLambda245(state: MutableState<String>, value: String) {
    state.value = value
}
private fun addedGamesSummaryDialogLambda249(state: MutableState<Map<String, Pair<AddedGames.Game, File>>>, value: Map<String, Pair<AddedGames.Game, File>>) {
    state.value = value
}

/** Shows [game]'s SteamGridDB images for [slot]: clears the previous ones, loads, then stores them. */
private suspend fun sgdbShowImages(
  game: SteamGridDb.Game, picked: MutableState<SteamGridDb.Game?>, status: MutableState<SteamGridDb.Status?>,
  options: MutableState<List<AddedGameArt.Option>>, loading: MutableState<Boolean>, context: Context,
  slot: AddedGameArt.Slot,
) {
  // The pick is set and the old options are cleared before loading starts, so the previous game's
  // images never show beside the new pick. Status is reset to OK so an earlier failure is hidden
  // during the load.
  picked.value = game
  options.value = emptyList()
  sgdbSetSearchLoading(loading, true)
  status.value = SteamGridDb.Status.OK
  // Suspends until the request returns. Options and status are written only afterwards, and
  // loading is cleared last.
  val found = SteamGridDb.images(context, game, slot)
  options.value = found.options
  status.value = found.status
  sgdbSetSearchLoading(loading, false)
}

/**
 * Searches SteamGridDB for the query held in [query]; a lone match, or one whose name matches
 * fully, opens its images through [showImages].
 */
@Suppress("UNCHECKED_CAST")
private suspend fun sgdbSearch(
  showImages: Function1<*, *>, query: MutableState<*>, loading: MutableState<*>, picked: MutableState<*>,
  context: Context, status: MutableState<*>, games: MutableState<*>,
) {
  (loading as MutableState<Boolean>).value = true
  (picked as MutableState<SteamGridDb.Game?>).value = null
  (status as MutableState<SteamGridDb.Status?>).value = SteamGridDb.Status.OK
  // The query is read once, so the same text drives both the search and the match test, even if
  // the field changes while the request is pending.
  val text = (query as MutableState<String>).value
  // Results and status are stored, and loading is cleared, before any automatic pick. The list is
  // therefore already visible when showImages starts its own load.
  val found = SteamGridDb.searchGames(context, text)
  (games as MutableState<List<SteamGridDb.Game>>).value = found.games
  status.value = found.status
  loading.value = false
  // The first game whose nameMatch score is 3 wins; otherwise the only game wins if exactly one
  // was found. Results [X, Y] with Y scoring 3 give Y. [X, Y] with no score of 3 give null. [X]
  // gives X whatever its score. An empty list gives null.
  val game = found.games.firstOrNull { AddedGameArt.nameMatch(text, it.name) == 3 } ?: found.games.singleOrNull()
  // When nothing was chosen, no call is made, and the stored list stays for the user to pick from.
  if (game != null) (showImages as (SteamGridDb.Game) -> Unit)(game)
}
