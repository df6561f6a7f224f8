/*
 * Shows a full-screen grid of the selected icon pack's drawables so the user can choose the icon
 * for one app tile. The pack's resource names load off the main thread and are filtered or ranked
 * by iconMatches against the search query and the app label. Each cell draws its drawable into a
 * bitmap on the IO dispatcher and shares results through one LruCache. Choosing a cell stores it
 * with HomeIcons.set and closes through goBack. Focus stays trapped inside the picker, and in
 * keyboard mode it starts on the first icon and returns to the opener's tile on close.
 */
package com.taldevik.launcher.ui

import android.graphics.Bitmap
import android.util.LruCache

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.drawable.toBitmap

import com.taldevik.launcher.HomeApp
import com.taldevik.launcher.HomeIcons
import com.taldevik.launcher.IconPack
import com.taldevik.launcher.R

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Serves as both the on-screen image size and the square raster size of each bitmap, so icons are
 * drawn at their native pixel size.
 */
private val CELL_ICON = 44.dp

/** Keeps focus inside the picker: moving off the group's edge in any direction is cancelled. */
@OptIn(ExperimentalComposeUiApi::class)
private fun Modifier.focusTrap(): Modifier =
    focusProperties {
        // Only the four arrow directions are cancelled; Next, Previous and the other directions
        // fall through to the default behaviour.
        exit = { direction ->
            if (direction == FocusDirection.Up || direction == FocusDirection.Down ||
                direction == FocusDirection.Left || direction == FocusDirection.Right
            ) FocusRequester.Cancel else FocusRequester.Default
        }
    }.focusGroup()

/**
 * Lowercases the text and drops everything but letters and digits, so "Google Maps" and
 * "google_maps" both become "googlemaps" and can be compared.
 */
private fun normalized(s: String): String =
    s.lowercase().filter { it.isLetterOrDigit() }

/**
 * Pack icons matching [query], or — when the query is empty — all icons with those
 * containing [label] sorted first.
 */
fun iconMatches(names: List<String>, label: String, query: String): List<String> {
    val q = normalized(query)
    // A query made only of punctuation normalizes to empty and falls through to label ranking; a
    // real query filters in the original order.
    if (q.isNotEmpty()) return names.filter { normalized(it).contains(q) }
    val key = normalized(label)
    // Partition keeps the relative order in both halves, so labels "Maps" and names [calendar,
    // google_maps, maps] give [google_maps, maps, calendar]; a label that normalizes to empty
    // matches every name.
    val (exact, rest) = names.partition { normalized(it).contains(key) }
    return exact + rest
}

/**
 * Picks which icon a tile shows, from the drawables of the selected icon pack
 * ([IconPack.names]); the choice is stored by resource name.
 */
@Composable
fun AppIconPicker(app: HomeApp.LaunchableApp, padding: Dp, onClose: () -> Unit) {
    SwipeLock()
    val context = LocalContext.current
    val colors = MaterialTheme.colorScheme
    // Read once, with no key, so the pack stays fixed while the picker is open even if the
    // selection changes elsewhere.
    val pack = remember { IconPack.selected(context) }
    // Stays null until the IO load finishes, and reloads if pack changes.
    val names by produceState<List<String>?>(null, pack) {
        value = withContext(Dispatchers.IO) { IconPack.names(context, pack) }
    }
    var query by remember { mutableStateOf("") }
    // Null while names load, which selects the loading row below; it is recomputed only when names
    // or query change.
    val shown = remember(names, query) { names?.let { iconMatches(it, app.label, query) } }
    // Holds at most 256 bitmaps, counted per entry, keyed by name only, and lives as long as the
    // picker stays composed.
    val cache = remember { LruCache<String, Bitmap>(256) }

    val mode = LocalInputModeManager.current.inputMode
    val front = LocalFrontFocus.current
    val gridFocus = remember { FocusRequester() }
    // Set before onClose so the focus effect below, which may still be waiting for frames, does
    // not grab focus after closing.
    var dismissed by remember { mutableStateOf(false) }
    // On keyboard, closing returns focus to the opener's tile, else to the first tile.
    val goBack: () -> Unit = {
        dismissed = true
        onClose()
        if (mode == InputMode.Keyboard && front != null) {
            // getValue throws when no "tile:<key>" entry exists; that failure falls back to the
            // first tile, and a second failure is swallowed.
            runCatching { front.items.getValue("tile:${app.key}").requestFocus() }
                .onFailure { runCatching { front.firstTile.requestFocus() } }
        }
    }
    // On keyboard, focus the first icon two frames after the names have loaded.
    LaunchedEffect(names != null, mode) {
        if (names == null || dismissed || mode != InputMode.Keyboard) return@LaunchedEffect
        // Waiting two frames gives the grid time to compose its first cell and attach gridFocus;
        // an earlier requestFocus would fail inside runCatching.
        repeat(2) { withFrameNanos {} }
        // Uses the same "icon:<name>" form as the cells' paneItem keys.
        front?.last = "icon:${shown?.firstOrNull()}"
        // Checked again because the user may have closed the picker during the two-frame wait.
        if (!dismissed) {
            runCatching { gridFocus.requestFocus() }
        }
    }
    // System back closes the picker the same way the back link does, including the focus return.
    BackHandler { goBack() }

    Column(
        Modifier
            .fillMaxSize()
            .imePadding()
            .background(colors.background)
            .blockTouches()
            .focusTrap()
    ) {
        val pickLabel = stringResource(R.string.touch_icon_for, app.label)
        Box(Modifier.fillMaxWidth().padding(start = padding, top = 8.dp, end = padding)) {
            ModeHeader(
                pickLabel,
                query = query,
                onQuery = { query = it },
                placeholder = stringResource(R.string.apps_icons_search),
                lead = {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        BackLink(stringResource(R.string.rail_apps), true, goBack)
                        Text(
                            text = pickLabel,
                            color = colors.onBackground,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                },
                forceSearch = true,
                trailing = {},
            )
        }

        // Adaptive columns fit as many 64dp cells as the width allows: 300dp of space with 4dp
        // gaps gives (300+4)/(64+4) = 4 columns.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(64.dp),
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = padding, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Three states: still loading (null), nothing matched (empty), or the icon cells; the
            // message rows span the full width.
            if (shown == null) {
                item(key = "loading", span = { GridItemSpan(maxLineSpan) }) {
                    Text(stringResource(R.string.apps_icons_loading))
                }
            } else if (shown.isEmpty()) {
                item(key = "none", span = { GridItemSpan(maxLineSpan) }) {
                    Text(stringResource(R.string.apps_icons_none))
                }
            } else {
                // Names serve as item keys, so the list must not contain the same name twice.
                items(shown, key = { it }) { name ->
                    val focusSelf = if (name == shown.first()) {
                        Modifier.focusRequester(gridFocus)
                    } else Modifier
                    PackIconCell(pack, name, cache, focusSelf) {
                        // The choice is stored before closing, so the tile being refocused already
                        // has its new icon.
                        HomeIcons.set(context, app.key, pack, name)
                        goBack()
                    }
                }
            }
        }
    }
}

@Composable
private fun PackIconCell(
    pack: String,
    name: String,
    cache: LruCache<String, Bitmap>,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val context = LocalContext.current
    val density = LocalDensity.current
    // For example, 44dp at density 2.75 gives 121px.
    val sizePx = with(density) { CELL_ICON.roundToPx() }
    // A cache hit starts with the bitmap and returns at once; a miss loads the drawable at the
    // screen's dpi on IO and rasterizes it to sizePx square.
    val bitmap by produceState<Bitmap?>(cache[name], name) {
        if (value != null) return@produceState
        value = withContext(Dispatchers.IO) {
            // A missing drawable or any load error yields null and leaves the blank spacer; null
            // is not cached, so the cell tries again when it is next composed.
            val bitmap = runCatching {
                IconPack.drawable(context, pack, name, context.resources.displayMetrics.densityDpi)
                    ?.toBitmap(sizePx, sizePx)
            }.getOrNull()
            // LruCache methods are synchronized, so writing from the IO thread is allowed.
            bitmap?.also { cache.put(name, it) }
        }
    }

    val palette = LocalPalette.current
    val source = remember { MutableInteractionSource() }
    val hot = source.rememberHot()
    val tileShape = Shape12
    // The hover state from the interaction source drives both the tinted background and the
    // border; mouse clicks and controller confirm both run onClick, and the accessibility text
    // shows underscores as spaces, e.g. "google_maps" becomes "google maps".
    Box(
        modifier
            .fillMaxWidth()
            .paneItem("icon:$name")
            .clip(tileShape)
            .background(if (hot) palette.signal.copy(alpha = 0.14f) else Color.Transparent)
            .glideBorder(hot, tileShape, palette.signal)
            .hoverable(interactionSource = source)
            .clickable(interactionSource = source, indication = LocalIndication.current, role = Role.Button, onClick = onClick)
            .controllerConfirm { onClick() }
            .semantics { contentDescription = name.replace('_', ' ') }
            .padding(10.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The spacer has the same size as the image, so cells keep their layout while the bitmap
        // loads or when it fails.
        bitmap?.let {
            Image(
                bitmap = it.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.size(CELL_ICON),
                contentScale = ContentScale.Fit,
            )
        } ?: Spacer(Modifier.size(CELL_ICON))
    }
}
