package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Sort
import androidx.compose.material.icons.filled.ViewList
import androidx.compose.material.icons.filled.ViewModule
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.taldevik.launcher.R
import com.taldevik.launcher.session.SessionPrefs

@Composable
fun DisplayButton() {
    val p = localPalette.current; val ctx = LocalContext.current
    val displayLabel = stringResource(R.string.library_display)
    // The anchor stays null until the first layout pass reports bounds, so a click before then
    // opens nothing.
    var anchor by remember { mutableStateOf<Rect?>(null) }
    Box(
        contentAlignment = Alignment.TopStart,
        modifier = Modifier.onGloballyPositioned { anchor = it.boundsInRoot() },
    ) {
        HeaderIconButton(
            displayLabel, Icons.Filled.Visibility, "display",
            onClick = {
                anchor?.let { rect ->
                    Steps.ask(
                        StepAsk(
                            anchor = rect,
                            side = StepSide.Left,
                            color = p.signal,
                            row = 8.dp,
                            optionCount = 4,
                            contentOne = {
                                DisplayRow(labelRes = R.string.library_cover_info, bodyRes = R.string.library_cover_info_body)
                                DisplayRow(labelRes = R.string.library_tile_size, bodyRes = R.string.library_tile_size_body)
                                DisplayRow(labelRes = R.string.library_show_favorites, bodyRes = R.string.library_show_favorites_body)
                                DisplayRow(labelRes = R.string.soundtrack_in_use, bodyRes = R.string.soundtrack_in_use_body)
                            },
                            contentTwo = {
                                OptionRow(labelRes = R.string.library_mark_off_cover, bodyRes = R.string.library_mark_off_cover_body) { CoverChoices(it, ctx) }
                                OptionRow(labelRes = R.string.library_mark_off_tile, bodyRes = R.string.library_mark_off_tile_body) { TileChoices(it, ctx) }
                                OptionRow(labelRes = R.string.library_mark_off_fav, bodyRes = R.string.library_mark_off_fav_body) { FavoritesToggle(it) }
                                OptionRow(labelRes = R.string.soundtracks_mark_off, bodyRes = R.string.soundtrack_in_use_min_body) { SoundtrackChoice(it) }
                            },
                        ),
                    )
                }
            },
        )
    }
}

@Composable
private fun SortButton(state: FrontEndState, actions: FrontEndActions) {
    val p = localPalette.current
    val sortLabel = stringResource(R.string.stores_sort)
    var anchor by remember { mutableStateOf<Rect?>(null) }
    Box(
        contentAlignment = Alignment.TopStart,
        modifier = Modifier.onGloballyPositioned { anchor = it.boundsInRoot() },
    ) {
        HeaderIconButton(
            sortLabel, Icons.Filled.Sort, "sort",
            onClick = {
                anchor?.let { rect ->
                    Steps.ask(
                        StepAsk(
                            anchor = rect,
                            side = StepSide.Left,
                            color = p.signal,
                            row = 8.dp,
                            optionCount = SessionPrefs.STORES_SORTS.size,
                            contentOne = {
                                StepGlyph(Icons.Filled.Sort, p.signal)
                            },
                            contentTwo = { index ->
                                val sort = SessionPrefs.STORES_SORTS[index]
                                StepChoice(sortLabel, sort, selected = state.storesSort == sort) { actions.onStoresSort(sort) }
                            },
                        ),
                    )
                }
            },
        )
    }
}

@Composable
private fun ViewButton(state: FrontEndState, actions: FrontEndActions) {
    // The button offers the view that follows the current one, wrapping around.
    val views = SessionPrefs.STORES_VIEWS
    // If the current view is not in STORES_VIEWS, indexOf gives -1 and the button offers the first
    // view. With three views and the current one at index 2, (2 + 1) % 3 = 0 wraps back to the
    // start. The list must not be empty, because the modulo by zero would throw.
    val next = views[(views.indexOf(state.storesView) + 1) % views.size]
    // Any name other than "capsules" or "list" gets the cards label. This mapping and the icon
    // mapping below must stay in step.
    val viewLabel = stringResource(
        when (next) {
            "capsules" -> R.string.stores_view_capsules
            "list" -> R.string.stores_view_list
            else -> R.string.stores_view_cards
        },
    )
    val icon = when (next) {
        "capsules" -> Icons.Filled.ViewModule
        "list" -> Icons.Filled.ViewList
        else -> Icons.Filled.GridView
    }
    HeaderIconButton(viewLabel, icon, "view", onClick = { actions.onStoresView(next) })
}

@Composable private fun CoverChoices(entry: @Composable (Int, Boolean, () -> Unit) -> Unit, ctx: Context) {
    val ck = SessionPrefs.LIB_COVER_INFO_KEY; val m = mutableStateOf(SessionPrefs.enumPos(ctx, ck, SessionPrefs.LIB_COVER_INFO, SessionPrefs.LIB_COVER_INFO_DEFAULT))
    // The option resources are read at the same index as the enum entries, so
    // LIB_COVER_INFO_OPT_RES needs at least as many entries as LIB_COVER_INFO. The position is
    // stored, not the value.
    SessionPrefs.LIB_COVER_INFO.forEachIndexed { i, _ -> entry(SessionPrefs.LIB_COVER_INFO_OPT_RES[i], m.value == i) { m.value = i; SessionPrefs.setEnumPos(ctx, ck, SessionPrefs.LIB_COVER_INFO, i) } }
}
@Composable private fun TileChoices(entry: @Composable (Int, Boolean, () -> Unit) -> Unit, ctx: Context) {
    val tk = SessionPrefs.LIB_TILE_SIZE_KEY; val m = mutableStateOf(SessionPrefs.enumPos(ctx, tk, SessionPrefs.LIB_TILE_SIZE, SessionPrefs.LIB_TILE_SIZE_DEFAULT))
    // LIB_TILE_SIZE_OPT_RES is indexed in parallel with LIB_TILE_SIZE in the same way.
    SessionPrefs.LIB_TILE_SIZE.forEachIndexed { i, _ -> entry(SessionPrefs.LIB_TILE_SIZE_OPT_RES[i], m.value == i) { m.value = i; SessionPrefs.setEnumPos(ctx, tk, SessionPrefs.LIB_TILE_SIZE, i) } }
}
@Composable private fun FavoritesToggle(entry: @Composable (Int, Boolean, () -> Unit) -> Unit) {
    val ctx = LocalContext.current; val favs = mutableStateOf(SessionPrefs.libraryShowFavorites(ctx))
    // Only one of the two entries is ever marked selected, since they test the same flag with
    // opposite signs.
    entry(R.string.step_on, favs.value) { favs.value = true; SessionPrefs.setLibraryShowFavorites(ctx, true) }
    entry(R.string.step_off, !favs.value) { favs.value = false; SessionPrefs.setLibraryShowFavorites(ctx, false) }
}

@Composable private fun SoundtrackChoice(
    entry: @Composable (Int, Boolean, () -> Unit) -> Unit,
) {
    val ctx = LocalContext.current
    val cur = mutableStateOf(SessionPrefs.soundtrackMinVolume(ctx))
    // The stored minimum is the option's index, not its label resource.
    SessionPrefs.SOUNDTRACK_MIN_OPT_RES.forEachIndexed { i, lbl ->
        entry(lbl, cur.value == i) {
            cur.value = i
            SessionPrefs.setSoundtrackMinVolume(ctx, i)
            // Playback is stopped on every pick, even when the entry that is already selected is
            // chosen again.
            com.taldevik.launcher.audio.SoundtrackPlayer.stop()
        }
    }
}

// Only the favorites entry of the collection source gets a badge.
@Composable
private fun LibraryEntry.favoritesBadge(): String? = if (game?.appId == 2000000000 && source == "collection")
        stringResource(R.string.soundtracks_favorites) else null

/**
 * The condition must match favoritesBadge, so an entry gets its badge and its colours together.
 */
private fun LibraryEntry.favoritesColours(): SourceColours? =
    if (game?.appId == 2000000000 && source == "collection") favoritesColours else null

@Composable private fun DisplayRow(labelRes: Int, bodyRes: Int) {
    Box(Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 3.dp)) {
        StepText(stringResource(labelRes), bodyRes, StepWeight.Body)
    }
}
