/*
 * Builds the library page: it merges local games, Xbox cloud rows and each signed-in store's owned
 * catalog into one list of LibraryEntry tiles. LibraryPage then filters that list by source tab,
 * search query, Xbox facet and chosen collection, sorts it, and places installed tiles before
 * uninstalled ones. A LazyVerticalGrid shows the result, with header items, a source chip row and
 * a row that folds the uninstalled block open or shut. Tiles and rows read art, download progress,
 * update flags and sizes from shared singletons such as StoresState and StoreSizes. Focus is
 * tracked by string keys in the shared front focus, and several effects retry focus requests over
 * a few dozen frames until the target is attached.
 */
package com.taldevik.launcher.ui

import android.content.Context
import android.os.Build
import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.FilterAlt
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.ManageAccounts
import androidx.compose.material.icons.filled.Sort
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.ViewList
import androidx.compose.material.icons.filled.ViewModule
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInParent
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.taldevik.launcher.R
import com.taldevik.launcher.frontend.Library
import com.taldevik.launcher.frontend.Soundtrack
import com.taldevik.launcher.frontend.SoundtrackCollections
import com.taldevik.launcher.frontend.SoundtrackIndex
import com.taldevik.launcher.session.SessionPrefs
import com.taldevik.launcher.stores.CatalogItem
import com.taldevik.launcher.stores.InstalledStoreGame
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreSizes
import com.taldevik.launcher.stores.StoresState
import com.taldevik.launcher.stores.arrangeStoreTabs
import com.taldevik.launcher.stores.download.DownloadEntry
import com.taldevik.launcher.stores.download.DownloadStage
import com.taldevik.launcher.stores.download.DownloadState
import com.taldevik.launcher.stores.ea.EaUpdates
import com.taldevik.launcher.stores.entryTime
import com.taldevik.launcher.stores.formatBytes
import com.taldevik.launcher.stores.gamejolt.GameJoltCollections
import com.taldevik.launcher.stores.gamejolt.GameJoltUpdates
import com.taldevik.launcher.stores.gog.GogMaintenance
import com.taldevik.launcher.stores.itch.ItchCollections
import com.taldevik.launcher.stores.itch.ItchUpdates
import com.taldevik.launcher.stores.retainOrder
import com.taldevik.launcher.stores.sortGames
import com.taldevik.launcher.stores.xbox.XboxLibraryFilter
import com.taldevik.launcher.stores.xbox.xboxCloud
import java.io.File
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The id for no source filter. keepsXbox, the chip row and LibraryPage's fallback all compare
 * against the same "all" string, so this value must stay equal to it.
 */
const val LIBRARY_ALL = "all"

/**
 * The toggle row's key. NotInstalledRow's pane item and test tag, the grid item keys and the focus
 * check in LibraryGrid all spell the same value as a literal, so changing it means changing every
 * one of those places.
 */
private const val NOT_INSTALLED_ROW = "library-not-installed"

/**
 * Base card width before the display level is applied. libraryTileWidth multiplies it by the
 * current scale, and LibraryGrid uses it as the cell base in every view except capsules.
 */
private val LibraryCardWidth = 150.dp

/**
 * Merges local games with each store's owned catalog into one list of tiles. It makes two passes
 * that share the claimed set. First, every game becomes an entry and records the store key it
 * covers. Then every owned catalog item whose key was not recorded becomes an extra tile with no
 * game attached. Entries from the first pass therefore keep their position ahead of the
 * catalog-only tiles.
 */
fun libraryEntries(
    games: List<Library.SteamGame>,
    owned: Map<Store, List<CatalogItem>>,
    installedStore: Set<String>,
): List<LibraryEntry> {
    // The set is shared by both passes. A catalog item whose key equals a pair recorded by a local
    // game gets no second tile. For example, a game with source "itch" and storeId "42" records
    // "itch:42", so an owned itch item keyed "itch:42" is skipped later.
    val claimed = HashSet<String>() // "source:key" pairs that found a tile
    val out = ArrayList<LibraryEntry>()
    // Cloud entries sort last, so a cloud tile whose store entry is already
    // claimed is dropped. Epic Launcher entries are skipped.
    for (g in games.sortedBy { it.library == "xbox-cloud" }) {
        if (g.library == "epic-launcher") continue
        // Games read from the Steam client also claim the Steam store pair for their appId. An
        // owned Steam catalog item with that key then adds no duplicate tile in the second pass.
        if (Library.fromSteamClient(g)) claimed += "${Store.STEAM.id}:${g.appId}"
        val storeKey = g.storeId?.let { "${g.source}:$it" }
        // Only resolved when the game has a storeId, its source names a known store and that
        // store's owned list holds the same key. Sideloaded games and unknown sources get a null
        // item.
        val catalog = storeKey?.let { key ->
            Store.byId(g.source)?.let { store -> owned[store]?.find { it.key == key } }
        }
        if (storeKey != null && g.library == "xbox-cloud" && storeKey in claimed) continue
        // The key is claimed even when no catalog item matched, so the second pass never adds a
        // catalog tile for a game that already has an entry here.
        if (storeKey != null) claimed += storeKey
        // Every non-cloud game counts as installed. A cloud row counts as installed only when its
        // store key appears in installedStore, for example a cloud title whose store build is also
        // installed locally.
        out += LibraryEntry(
            key = GameRef.key(g),
            source = g.source,
            title = g.name,
            game = g,
            item = catalog,
            installed = g.library != "xbox-cloud" || storeKey in installedStore,
        )
    }
    // Stores are visited in Store.entries order. HashSet.add returns false for a key already
    // claimed, so when two stores somehow list the same key, only the first store's item becomes a
    // tile.
    for (store in Store.entries) {
        for (item in owned[store].orEmpty()) {
            if (claimed.add(item.key)) out += LibraryEntry(
                key = GameRef.key(item),
                source = store.librarySource,
                title = item.title,
                game = null,
                item = item,
                installed = item.key in installedStore,
            )
        }
    }
    // One tile per key; the first one wins.
    return out.distinctBy { it.key }
}

/** Installed tiles before uninstalled, order kept. */
fun installedFirst(entries: List<LibraryEntry>): List<LibraryEntry> =
    entries.partition { it.installed }.let { (a, b) -> a + b }

/** The [store]'s entries from [all] that are in [items], then the items
 *  without such an entry as uninstalled tiles. */
fun collectionEntries(
    all: List<LibraryEntry>, items: List<CatalogItem>, store: Store = Store.ITCH,
): List<LibraryEntry> {
    // The keys of the collection's items are used for the first filter below. Their order plays no
    // part, because the result follows the library's order.
    val keys = items.map { it.key }.toSet()
    // Only this store's entries take part. A collection never pulls in tiles from another source.
    val own = all.filter { it.source == store.id }
    // The store keys that already have a library tile. Items outside this set are the ones that
    // still need a placeholder.
    val matched = own.mapNotNull { it.storeKey }.toSet()
    // Known entries come first, in library order, followed by placeholders in the collection's
    // order. For example, with items [a, b, c] where only b has an entry, the result is [entry b,
    // placeholder a, placeholder c]. Placeholders are always uninstalled and carry no game.
    return own.filter { it.storeKey in keys } +
        items.filter { it.key !in matched }.map { item ->
            LibraryEntry(GameRef.key(item), store.id, item.title, null, item, false)
        }
}

/** Library tabs to show: the shown store tabs and the library's own tabs,
 *  placed per [places], then the collection tab. A tab without visible
 *  entries is dropped unless it is in [always]; the hidden tab always stays. */
fun librarySources(
    entries: List<LibraryEntry>,
    order: List<String>,
    /** Tabs shown even with no games. */
    always: Set<String> = emptySet(),
    /** Favorite keys; the favorites tab shows only while one of them is
     *  visible. */
    favorites: Set<String> = emptySet(),
    /** Entries the user hid — a source whose entries are all hidden is
     *  as empty as one with none. */
    hidden: (LibraryEntry) -> Boolean = { false },
    /** Hidden store tabs. */
    offStores: Set<String> = emptySet(),
    /** Where the library's own tabs are placed among the store tabs. */
    places: List<Pair<String, String?>> = DEFAULT_LIBRARY_PLACES,
    /** Library tabs the user hid. */
    offTabs: Set<String> = setOf("hidden"),
): List<String> {
    // arrangeStoreTabs takes the user's tab order and the hidden store ids. Its result supplies
    // both the full ordering and the shown flag read just below.
    val arranged = arrangeStoreTabs(order, offStores)
    // Store tabs switched on, plus the library's own tabs, minus any tab the user turned off.
    // Because offTabs defaults to containing "hidden", the hidden tab only appears when the caller
    // passes a set without it, even though the final filter always keeps it.
    val shown = arranged.filter { it.shown }
        .map { it.store.id }
        .toSet() + LIBRARY_OWN_TABS - offTabs
    // placeLibraryTabs sets the order of store and library tabs from places. Anything not in the
    // shown set is then dropped, so the ordering never brings back a tab the user turned off.
    val stock = placeLibraryTabs(
        arranged.map { it.store.id }, places,
    ).filter { it in shown }
    // "collection" is always appended last, after placement, and kept only when some visible entry
    // has that source. The when checks its cases in order: favorites is tested before the always
    // set, so listing "favorites" in always does not keep an empty favorites tab.
    return (stock + "collection").filter { source ->
        when (source) {
            "hidden" -> true
            "favorites" -> entries.any { it.favoriteKey in favorites && !hidden(it) }
            in always -> true
            else -> entries.any { it.source == source && !hidden(it) }
        }
    }
}

/** Tabs shown even when empty: the signed-in stores' tabs (none in sound
 *  mode), plus "added" and Battle.net when [stores] is set. */
fun alwaysLibraryTabs(
    signedIn: Collection<Store>, stores: Boolean, soundMode: Boolean,
): Set<String> {
    // In sound mode no store tab is forced, so a signed-in store with no soundtracks drops out of
    // the chip row like any other empty source.
    val accounts = if (soundMode) emptyList() else signedIn.map { it.librarySource }
    // For example, signed in to two stores with stores on and sound mode off, the result holds
    // those two library sources plus "added" and the Battle.net id. With stores off, only the
    // account sources remain.
    return accounts.toSet() + listOfNotNull(
        "added".takeIf { stores },
        Store.BATTLENET.id.takeIf { stores },
    )
}

/**
 * Draws the full-width row that folds the uninstalled block open or shut. It shows a label with
 * the count, a rule that takes the spare width, and an arrow that points toward the action a click
 * performs. The caller supplies the key handling through modifier and learns about focus through
 * onFocusChange.
 */
@Composable
private fun NotInstalledRow(
    count: Int,
    expanded: Boolean,
    modifier: Modifier,
    onFocusChange: (Boolean) -> Unit,
    onClick: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    val palette = LocalPalette.current
    val interaction = remember { MutableInteractionSource() }
    // rememberHot turns the interaction source into one highlight flag. The background wash,
    // border, text tint and the arrow nudge's start delay all read this flag.
    val hot = rememberHot(interaction)
    val shape = RoundedCornerShape(12.dp)
    // An uppercase label with the count, a divider line and the arrow make
    // up the row. Focus or hover shows a signal wash and a border glide.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 6.dp, bottom = 2.dp)
            .then(modifier)
            .paneItem("library-not-installed")
            .onFocusChanged { onFocusChange(it.isFocused) }
            .testTag("library-not-installed")
            .heightIn(min = 44.dp)
            .clip(shape)
            .background(if (hot) palette.signal.copy(alpha = 0.12f) else Color.Transparent)
            .glideBorder(hot, shape, palette.signal, Color.Transparent)
            .hoverable(interaction)
            .clickable(interactionSource = interaction, indication = LocalIndication.current, role = Role.Button, onClick = onClick)
            .controllerConfirm(onConfirm = onClick)
            .padding(horizontal = 4.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label is uppercased with Locale.ROOT, so the result does not depend on the device
        // language's casing rules. The count is appended after a middle dot.
        Text(
            "${stringResource(R.string.stores_section_not_installed).uppercase(Locale.ROOT)}  ·  $count",
            color = if (hot) colors.onBackground else colors.onSurfaceVariant,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.2.sp,
            maxLines = 1,
        )
        // weight(1f) gives the divider whatever width the label and arrow leave over, which pins
        // the arrow to the row's end.
        Box(Modifier.weight(1f).height(1.dp).background(palette.line))
        // Nudges the arrow in the action's direction (down = expand, up =
        // collapse): two ticks, then 3.5s of stillness, repeated. Skipped
        // entirely when the motion scale is 0.
        val nudge = remember { Animatable(0f) }
        // A negative translationY moves the arrow up. While expanded, the arrow points toward
        // collapsing, and 3.5 here becomes 3.5 dp of travel in the graphicsLayer below.
        val target = if (expanded) -3.5f else 3.5f
        // The effect restarts whenever the direction, the highlight or the motion scale changes.
        // Each restart cancels the running loop, so the nudge never keeps its old direction.
        LaunchedEffect(expanded, hot, Motion.scale) {
            // Resets any offset left over from a cancelled animation before checking the motion
            // scale, so a zero scale leaves the arrow at rest rather than frozen mid-nudge.
            nudge.snapTo(0f)
            if (Motion.scale == 0f) return@LaunchedEffect
            // A highlighted row nudges right away, while an idle one waits 1.2 s before the first
            // cycle.
            delay(if (hot) 0L else 1200L)
            while (true) {
                repeat(2) {
                    nudge.animateTo(target, tween(150, easing = FastOutSlowInEasing))
                    nudge.animateTo(0f, spring(dampingRatio = 0.45f, stiffness = 1500f))
                }
                delay(3500L)
            }
        }
        // The content description names the state a click leads to: the installed-only filter
        // while expanded, browsing owned games while collapsed.
        Icon(
            imageVector = if (expanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
            contentDescription = stringResource(
                if (expanded) R.string.library_filter_installed else R.string.library_browse_owned,
            ),
            modifier = Modifier
                .size(22.dp)
                .graphicsLayer { translationY = nudge.value.dp.toPx() },
            tint = if (hot) colors.onBackground else colors.onSurfaceVariant,
        )
    }
}

/**
 * How many library columns to render for [width]: the number of [base]-wide
 * cells separated by [gap] that fit (at least one), plus two, minus [level],
 * never fewer than one.
 * Pure arithmetic, unit-testable.
 */
fun libraryColumns(width: Int, base: Int, gap: Int, level: Int): Int =
    (((width + gap) / (base + gap)).coerceAtLeast(1) + 2 - level).coerceAtLeast(1)

private fun readSoundtrackAdding(state: MutableState<Boolean>): Boolean = state.value

internal fun writeSoundtrackAdding(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readShowUninstalled(state: MutableState<Boolean>): Boolean = state.value

private fun writeShowUninstalled(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readCollectionPick(state: MutableState<Pair<String, Boolean>>): Pair<String, Boolean> = state.value

private fun writeCollectionPick(state: MutableState<Pair<String, Boolean>>, value: Pair<String, Boolean>) {
    state.value = value
}

/**
 * Routes the show-uninstalled choice by the current tab. On the itch.io or Game Jolt tab with a
 * collection selected, the choice is stored beside that collection's id. Everywhere else,
 * including those tabs with no collection picked, it updates the shared state and the saved
 * preference.
 */
private fun onShowUninstalledChange(
    context: Context,
    collectionPick: MutableState<Pair<String, Boolean>>,
    showUninstalled: MutableState<Boolean>,
    show: Boolean
) {
    // An API store keeps the choice beside its selected collection; other libraries persist it.
    val selected = when (LibraryView.source) {
        Store.ITCH.id -> ItchCollections.selected
        Store.GAMEJOLT.id -> GameJoltCollections.selected
        else -> null
    }
    if (selected != null) {
        writeCollectionPick(collectionPick, selected to show)
    } else {
        writeShowUninstalled(showUninstalled, show)
        SessionPrefs.setLibraryShowUninstalled(context, show)
    }
}

/**
 * Entries without game files cannot be played, so the hit is dropped before any coroutine starts.
 * Otherwise playback runs in the given scope and outlives this call.
 */
private fun playHit(scope: CoroutineScope, context: Context, hit: SoundtrackIndex.Hit) {
    val gameFiles = hit.game.gameFiles ?: return
    scope.launch {
        playSoundtrackHit(context, hit, gameFiles)
    }
}

private fun readSortBySize(state: MutableState<Boolean>): Boolean = state.value

internal fun writeSortBySize(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/** The known size of [entry]: the measured on-disk size for an installed store item,
 *  the folder size for local game files, the store's listed size otherwise. */
private fun sizeOf(measured: Set<String>, entry: LibraryEntry): Long? {
    val storeKey = entry.storeKey
    // Checks in this order. First, the measured on-disk size of an installed store item whose key
    // has been measured. Next, the folder scan for local game files. Next, the store's listed
    // size, with zero mapped to null. An entry that matches none of these reports 0.
    return if (storeKey != null && entry.installed && measured.contains(storeKey)) {
        StoreSizes.onDisk[storeKey]
    } else if (entry.game?.gameFiles != null) {
        FolderSizes.known[entry.game.gameFiles.path]
    } else if (entry.item != null) {
        StoreSizes.size(entry.item).takeIf { it > 0L }
    } else {
        // Zero here means there is nothing to size, which sorts the same as an unknown size under
        // a zero default.
        0L
    }
}

private fun readSizesRequested(state: MutableState<Boolean>): Boolean = state.value

private fun writeSizesRequested(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/** Whether a size for [entry] is still being worked out. */
private fun sizeComing(measured: Set<String>, pending: Set<String>, entry: LibraryEntry): Boolean {
    // For a measured store key, the size is still coming only while the key is pending.
    return if (entry.storeKey != null && entry.storeKey in measured) {
        entry.storeKey in pending
    } else if (entry.game?.gameFiles != null) {
        // Local game files always count as pending here, whether or not the folder scan has
        // finished.
        true
    } else if (entry.item != null) {
        StoreSizes.coming(entry.item)
    } else {
        false
    }
}

private fun readEntries(state: MutableState<List<LibraryEntry>>): List<LibraryEntry> = state.value

private fun writeEntries(state: MutableState<List<LibraryEntry>>, value: List<LibraryEntry>) {
    state.value = value
}

/**
 * While a soundtrack folder is being added, the list is left as it is, so the grid does not
 * reshuffle under the folder picker.
 */
private fun updateEntriesUnlessBusy(
    adding: Boolean,
    next: List<LibraryEntry>,
    state: MutableState<List<LibraryEntry>>
) {
    if (!adding) writeEntries(state, next)
}

private fun selectSectionName(onSelectSection: (String) -> Unit, soundtracks: Boolean) {
    onSelectSection(if (soundtracks) "soundtracks" else "games")
}

private fun readSearchOpen(state: MutableState<Boolean>): Boolean = state.value

private fun writeSearchOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSearchQuery(state: MutableState<String>): String = state.value

internal fun readFocusedIndex(state: MutableIntState): Int = state.intValue

/**
 * The adding flag is cleared before the action runs, so the picker is already gone when the new
 * folder's entries arrive.
 */
private fun onSoundtrackAdded(actions: FrontEndActions, adding: MutableState<Boolean>, dir: File) {
    writeSoundtrackAdding(adding, false)
    actions.onSoundtrackAdded(dir)
}

/**
 * Shown instead of the grid when the library has nothing to list. It has a header, a note, the add
 * actions and the game-file folder controls, stacked from the top-left.
 */
@Composable
private fun LibraryEmpty(state: FrontEndState, actions: FrontEndActions, modifier: Modifier) {
    val narrow = LocalNarrowPane.current
    Column(
        modifier.padding(horizontal = if (narrow) 16.dp else 22.dp, vertical = if (narrow) 12.dp else 18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Rise(0) {
            PageHeader(stringResource(R.string.rail_games)) {
                LibraryEmptyHeaderContent(state)
            }
        }
        Rise(1) {
            // While the shortcut picker is still scanning, the scanning message replaces the
            // empty-library text, so the page does not claim to be empty too early.
            Note(stringResource(
                if (state.shortcutPicker && state.shortcutLibraryScanning)
                    R.string.game_shortcut_scanning
                else
                    R.string.games_empty,
            ))
        }
        // Inside the shortcut picker the add actions are left out, so only the note and folder
        // controls remain.
        if (!state.shortcutPicker) Rise(2) {
            Actions {
                LibraryEmptyActionsContent(state, actions)
            }
        }
        // wide = true makes the folder controls spell out the synced folder path next to the stop
        // button.
        Box(Modifier.padding(top = 12.dp)) {
            GameFileFolderActions(state, actions, true)
        }
    }
}


/**
 * Lays out the library as one LazyVerticalGrid. Full-width header items come first: LibraryHeader,
 * the source chips when steerable, the stores header and one chip per store. Then come the tiles,
 * with the not-installed row at the top, between installed and uninstalled tiles, or after them.
 * Track hits and the empty-state cards follow. Because the header items share item indexes with
 * the tiles, toIcon and toggleIcon translate entry positions into grid indexes for scrolling and
 * focus moves.
 */
@Composable
internal fun LibraryGrid(
    state: FrontEndState, actions: FrontEndActions,
    gridState: LazyGridState, entries: List<LibraryEntry>, split: Int, selectedIndex: Int,
    sources: List<String>, filter: String, showStores: Boolean, storeChips: List<Pair<Store, String>>,
    showUninstalled: Boolean?,
    onShowUninstalled: (Boolean) -> Unit,
    notInstalledCount: Int,
    onSourceSelected: (String) -> Unit, onBumper: (Int) -> Unit,
    onOpen: (String) -> Unit, onFocusChanged: (Boolean) -> Unit, compact: Boolean,
    embedded: Boolean = false,
    emptyText: Int = R.string.stores_nothing_matches,
    onRefresh: () -> Unit = {},
    onManage: () -> Unit = {},
    trackHits: List<SoundtrackIndex.Hit> = emptyList(),
    onTrackHit: (SoundtrackIndex.Hit) -> Unit = {},
    store: Store? = null,
    extraItems: () -> List<Any> = { emptyList() },
) {
    // storesView picks one of three layouts. "list" forces a single column, "capsules" switches to
    // the narrower card width, and any other value uses the standard card width.
    val isList = state.storesView == "list"
    val isCapsules = state.storesView == "capsules"
    val cardWidth = if (isCapsules) CapsuleWidth else LibraryCardWidth
    // The display level is subtracted from the measured column count below, so a higher level
    // means fewer, wider cells.
    val level = LibraryDisplay.level
    val focus = LocalFrontFocus.current
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    // Measured below: the grid's column count and height, and the header's height.
    val columnsState = remember { mutableIntStateOf(1) }
    var columns by columnsState
    var gridHeight by remember { mutableIntStateOf(0) }
    var headerHeight by remember { mutableIntStateOf(0) }
    val gap = 10.dp
    // The custom-games tab, but not when the grid is embedded elsewhere.
    val addedTab = !embedded && filter == "added"
    // The custom-games tab is treated as truly empty only when it has no tiles, no hidden
    // uninstalled entries and no active search. Only then does CustomGamesCard replace the empty
    // message.
    val addedEmpty = addedTab && entries.isEmpty() && notInstalledCount == 0 && LibraryView.query.isBlank()
    // Decides whether the source chip row is added as the second header item. An empty
    // custom-games tab and store-specific grids leave it out, except on the Battle.net tab. The
    // tabs count below depends on this choice.
    val steerable = embedded || (store == null && !addedEmpty) || filter == Store.BATTLENET.id
    // Header items ahead of the first tile.
    val tabs = (if (steerable) 2 else 1) + (if (showStores) 1 else 0) + storeChips.size
    // A null showUninstalled means the caller offers no toggle at all, so expanded is false and
    // the toggle below resolves to NONE.
    val expanded = showUninstalled == true
    // While expanded, the row counts the uninstalled entries actually in the list. While
    // collapsed, they are not in entries, so the caller passes their count in.
    val shown = if (expanded) entries.count { !it.installed } else notInstalledCount
    // Placement is checked in order. For example, expanded with 3 installed and 2 uninstalled
    // entries and split = 3 gives SPLIT. Expanded with only uninstalled entries leaves split at 0
    // and gives TOP. Any collapsed state with something hidden gives BOTTOM.
    val toggle = when {
        showUninstalled == null || embedded || shown == 0 ||
                (expanded && entries.isEmpty()) -> ToggleAt.NONE
        !expanded -> ToggleAt.BOTTOM
        split > 0 -> ToggleAt.SPLIT
        else -> ToggleAt.TOP
    }
    // Grid item index of entry i: past the header, and past the toggle row where it sits above the entry.
    val toIcon: (Int) -> Int = remember(tabs, split, toggle) {
        { i: Int -> tabs + i + if ((if (split > 0) i >= split else toggle == ToggleAt.TOP)) 1 else 0 }
    }
    // The toggle row's own grid index. For example, with tabs = 2 and split = 4, the row sits at
    // index 6, and toIcon maps entry 3 to 5 but entry 4 to 7, skipping the row. At TOP every entry
    // shifts by one. Otherwise the row follows all entries.
    val toggleIcon = when (toggle) {
        ToggleAt.TOP -> tabs
        ToggleAt.SPLIT -> tabs + split
        else -> entries.size + tabs
    }
    // One grid gap in pixels, used to back off after a jump so the row above's spacing stays in
    // view.
    val gapPx = with(density) { gap.toPx() }
    // Moves the front focus to `target` and scrolls the grid when the row first..last isn't fully shown.
    val moveFocus: (String, Int, Int, Int) -> Unit = remember(gridState, focus, scope, gapPx) {
        { target: String, index: Int, first: Int, last: Int ->
            focus?.last = target
            // The focus target is recorded synchronously, before the coroutine runs, so the focus
            // key already points at the new item while the scroll is still pending.
            scope.launch {
                val visible = gridState.layoutInfo.visibleItemsInfo.map { it.index }
                // first and last are the grid indexes of the row's first and last cells. Scrolling
                // happens only when either one is off screen, so moving within a fully visible row
                // never scrolls.
                if (first !in visible || last !in visible) {
                    gridState.scrollToItem(index)
                    // scrollToItem puts the target flush with the top edge. Scrolling back by one
                    // gap leaves the spacing above it visible.
                    gridState.animateScrollBy(-gapPx)
                }
            }
        }
    }
    // First entry of the row that holds entry i; null before the first entry.
    val rowStart: (Int) -> Int? = remember(isList) {
        { i: Int -> if (i < 0) null else if (!isList) i - i % columns.coerceAtLeast(1) else i }
    }
    // When the current filter was picked.
    val startedAt = remember(filter) { SystemClock.uptimeMillis() }
    // Each tile is built by LibraryGridTile. It gets the same column state, toggle placement and
    // index helpers the toggle row uses, and the returned composable is invoked with the entry at
    // that index.
    val tile: @Composable (Int) -> Unit = { index ->
        LibraryGridTile(
            entries, focus, isList, split, toggle, moveFocus, toggleIcon, toIcon, trackHits,
            state, actions, filter, columnsState, startedAt, onOpen, isCapsules,
        )(entries[index])
    }
    // Mirrors whether the toggle row holds focus. It is reset before the row toggles, because the
    // row moves to a new grid position at that moment.
    var rowFocused by remember { mutableStateOf(false) }
    val toggleRow: @Composable () -> Unit = {
        // Up and down leave the toggle row for the entries around it.
        val toggleHandler = if (focus == null) {
            Modifier
        } else {
            // The remember keys cover everything the handler reads, so a new split or toggle
            // placement rebuilds it instead of keeping a stale closure.
            Modifier.onPreviewKeyEvent(
                remember(toggle, split, rowStart, entries, trackHits, moveFocus, toIcon, toggleIcon) {
                    { event: KeyEvent ->
                        if (event.type != KeyEventType.KeyDown) {
                            false
                        } else when (event.key) {
                            Key.DirectionUp -> {
                                // With the toggle at TOP there is no entry above, so above is -1.
                                // rowStart returns null, the handler returns false, and the key
                                // falls through to normal focus search, which can reach the
                                // header.
                                val above = when (toggle) {
                                    ToggleAt.SPLIT -> split - 1
                                    ToggleAt.BOTTOM -> entries.lastIndex
                                    else -> -1
                                }
                                // Up lands on the first tile of the row just above the toggle. For
                                // example, with 4 columns and split = 6, entry 5's row starts at
                                // 4, so focus goes to "library-4" and visibility is checked for
                                // entries 4 through 5.
                                val first = rowStart(above)
                                if (first != null) moveFocus("library-$first", toIcon(first), toIcon(first), toIcon(above))
                                first != null
                            }
                            Key.DirectionDown -> {
                                val below = when (toggle) {
                                    ToggleAt.TOP -> 0
                                    ToggleAt.SPLIT -> split
                                    else -> entries.size
                                }
                                when {
                                    // Down enters the first entry past the toggle. When none
                                    // exists, the first track hit is tried, which sits at
                                    // toggleIcon + 1 because the track items follow the bottom
                                    // toggle row.
                                    below < entries.size -> {
                                        moveFocus("library-$below", toIcon(below), toIcon(below), toIcon(below))
                                        true
                                    }
                                    trackHits.isNotEmpty() -> {
                                        moveFocus("library-track-0", toggleIcon + 1, toggleIcon + 1, toggleIcon + 1)
                                        true
                                    }
                                    else -> false
                                }
                            }
                            else -> false
                        }
                    }
                }
            )
        }
        val onRowFocus = remember { { focused: Boolean -> rowFocused = focused } }
        val requestToggleFocus: () -> Unit = remember(expanded, tabs, split, entries, onShowUninstalled, focus, scope, gridState) {
            {
                // Cleared first: once the block flips, the row is rebuilt at another grid index
                // and its old focus flag would be wrong.
                rowFocused = false
                // Where the toggle row lands once the block opens or closes.
                val target = tabs + if (expanded) split else entries.size
                // target is computed before the flip. Collapsing moves the row to tabs + split,
                // which becomes the bottom position once only the split installed entries remain.
                // Expanding moves it to tabs + entries.size, which becomes the split position
                // because those entries are exactly the installed ones.
                onShowUninstalled(!expanded)
                // The scroll only follows when the toggle row itself holds front focus, so a mouse
                // or touch click does not move the grid.
                if (focus != null && focus.last == "library-not-installed") {
                    scope.launch { gridState.animateScrollToItem(target) }
                }
            }
        }
        NotInstalledRow(shown, expanded, toggleHandler, onRowFocus, requestToggleFocus)
    }
    // Store management is offered only on the full page, not in an embedded grid or inside the
    // shortcut picker.
    val manage = !embedded && !state.shortcutPicker
    // The list view uses one fixed column. Other views get LevelCells, remembered per card width
    // and level so the grid keeps a stable cells object between recompositions.
    val cells: GridCells = if (isList) {
        GridCells.Fixed(1)
    } else {
        remember(cardWidth, level) { LevelCells(cardWidth, level) }
    }
    val onFocus = remember(onFocusChanged) { { f: FocusState -> onFocusChanged(f.hasFocus) } }
    // Runs on every size change and sets both measurements: the grid height for the empty filler
    // and the column count that rowStart and the tiles read.
    val measured = remember(density, isList, cardWidth, level) {
        { px: IntSize ->
            gridHeight = px.height
            // For example, at 1000 px wide with a 150 px card and a 10 px gap: 1010 / 160 = 6
            // cells fit, minus level 1 leaves 5 columns, and never fewer than 1.
            columns = if (isList) 1 else with(density) {
                val gapSize = 10.dp.roundToPx()
                ((px.width + gapSize) / (cardWidth.roundToPx() + gapSize) - level).coerceAtLeast(1)
            }
        }
    }
    // focusGroup keeps directional focus inside the grid before it leaves to surrounding panes.
    val mods = Modifier.fillMaxSize().onFocusChanged(onFocus).focusGroup().let { m ->
        // The bumpers step through the sources while the source chips are shown.
        if (sourceChipsShown(sources, manage)) {
            // Remembered on onBumper so the bumper modifier keeps stable lambdas. -1 steps back a
            // source and 1 steps forward.
            val goBack = remember(onBumper) { { onBumper(-1) } }
            val goForward = remember(onBumper) { { onBumper(1) } }
            m.then(bumpers(Modifier, goBack, goForward))
        } else m
    }.onSizeChanged(measured)
    val spacing = Arrangement.spacedBy(gap)
    val pad = PaddingValues(top = 4.dp, bottom = 16.dp)
    // The same gap spaces rows and columns, which is what gapPx and the column formula assume.
    LazyVerticalGrid(
        columns = cells,
        modifier = mods,
        state = gridState,
        contentPadding = pad,
        verticalArrangement = spacing,
        horizontalArrangement = spacing,
    ) {
        // The header's measured height feeds the empty filler's height at the end of the grid.
        item(span = { GridItemSpan(maxLineSpan) }) {
            // In this grid selectedIndex carries the shown count, embedded the soundtrack mode,
            // onRefresh adds a soundtrack folder and onManage opens the saved collections.
            Column(Modifier.onSizeChanged { headerHeight = it.height }) {
                LibraryHeader(
                    state, actions, selectedIndex, compact, filter == Store.XBOX.id, showUninstalled,
                    onShowUninstalled,
                    Store.byId(filter)?.takeIf { it == Store.ITCH || it == Store.GAMEJOLT },
                    embedded, onRefresh, onManage, filter,
                )
            }
        }
        // The chip row is the second header item only when steerable, which tabs above already
        // counts.
        if (steerable) item(span = { GridItemSpan(maxLineSpan) }) {
            LibraryFilters(sources, filter, onSourceSelected, manage)
        }
        // The stores header is one more header item, counted in tabs when showStores is set.
        if (showStores) item(span = { GridItemSpan(maxLineSpan) }) { StoresHeader(state, actions, store) }
        // One full-width chip per store sync label, each counted in tabs through storeChips.size.
        items(storeChips, span = { GridItemSpan(maxLineSpan) }) { (chipStore, label) ->
            StoreChip(chipStore, label, actions)
        }
        // The toggle at the top sits at grid index tabs, ahead of every tile.
        if (toggle == ToggleAt.TOP) item(span = { GridItemSpan(maxLineSpan) }) { toggleRow() }
        // Under SPLIT only the installed tiles come before the toggle. Otherwise every entry is
        // emitted here.
        items(if (toggle == ToggleAt.SPLIT) split else entries.size) { tile(it) }
        if (toggle == ToggleAt.SPLIT) {
            // The toggle sits between the installed and uninstalled tiles, then the uninstalled
            // tiles follow, keeping their entry index through split + it.
            item(span = { GridItemSpan(maxLineSpan) }) { toggleRow() }
            items(entries.size - split) { tile(split + it) }
        }
        if (toggle == ToggleAt.BOTTOM) item(span = { GridItemSpan(maxLineSpan) }) { toggleRow() }
        // Track hits follow everything else, which is why the toggle row's Down handler can find
        // the first one at toggleIcon + 1.
        items(trackHits) { hit -> TrackHitTile(hit, compact) { onTrackHit(hit) } }
        // The added tab with nothing in it shows the custom-games card over the other games' art.
        if (addedEmpty) item(span = { GridItemSpan(maxLineSpan) }) { CustomGamesCard(cardWidth, extraItems()) }
        // The message appears only when there are no tiles, no toggle and no custom-games card.
        // Its height is the grid height minus the header height, for example 800 − 200 = 600 px,
        // kept at zero or more.
        if (entries.isEmpty() && toggle == ToggleAt.NONE && !addedEmpty) item(span = { GridItemSpan(maxLineSpan) }) {
            // Fills what the header leaves of the grid.
            EmptyLibrary(
                emptyText,
                Modifier.height(with(density) { (gridHeight - headerHeight).coerceAtLeast(0).toDp() }),
            )
        }
    }
}

/**
 * Requests focus on [target] right away when its cell is visible and its requester is
 * attached; otherwise hands the move to a coroutine. Does nothing without a [focus].
 */
private fun focusGridItem(
    state: LazyGridState,
    focus: FrontFocus?,
    scope: CoroutineScope,
    baseSize: Dp,
    target: String,
    index: Int,
    count: Int,
    offset: Int,
) {
    // Visibility is checked against the grid's laid-out items, not the requester, so an off-screen
    // item is scrolled to rather than focused blindly.
    val visible = state.layoutInfo.visibleItemsInfo.any { it.index == index }
    if (focus != null) {
        // The attached count is read with a default of 0, so a key that was never attached takes
        // the coroutine path.
        if (visible && (focus.attached[target] ?: 0) != 0) {
            // requestFocus can fail on a requester whose node has just left, so the call is
            // wrapped and a failure falls through to the scrolling path.
            val result = runCatching { focus.items.getValue(target).requestFocus() }
            if (result.isSuccess) return
        }
        // The slow path scrolls first and then retries focus over frames. See libraryMoveFocus.
        scope.launch { libraryMoveFocus(state, count, index, offset, baseSize, focus, target) }
    }
}

/**
 * Recomputes the column count and records the height on each size change, writing into the
 * caller's int states. A single column forces 1. Otherwise libraryColumns does the arithmetic with
 * a fixed 10 dp gap.
 */
private fun onGridSizeChanged(
    density: Density,
    singleColumn: Boolean,
    level: Int,
    baseSize: Dp,
    columns: MutableIntState,
    height: MutableIntState,
    size: IntSize,
) {
    val gapPx = with(density) { 10.dp.roundToPx() }
    // For example, at 1000 px wide, a 150 px base and a 10 px gap: 1010 / 160 = 6 cells fit, then
    // 6 + 2 − level 2 gives 6 columns, and level 5 gives 3.
    columns.intValue =
        if (singleColumn) 1 else libraryColumns(size.width, with(density) { baseSize.roundToPx() }, gapPx, level)
    height.intValue = size.height
}

/**
 * Emits an alternate grid's items into gridScope in order: the first header row, an optional
 * second row, sync rows, size-sort progress, then one body branch, then track hits. headerFirst
 * swaps the header and filters between the two top rows and swaps their item keys with them, so
 * each keeps its key wherever it is placed.
 */
private fun libraryGridItems(
    gridScope: LazyGridScope,
    headerFirst: Boolean,
    density: Density,
    showFilters: Boolean,
    syncs: List<Pair<Store, String>>,
    sizeSortInProgress: Boolean,
    empty: Int,
    customEmpty: Boolean,
    store: Store?,
    visibleCount: Int,
    toggleAt: ToggleAt,
    entries: List<LibraryEntry>,
    content: @Composable (LibraryEntry) -> Unit,
    tracks: List<SoundtrackIndex.Hit>,
    state: FrontEndState,
    actions: FrontEndActions,
    selectedIndex: Int,
    sortOrder: Int,
    isSearching: Boolean,
    query: String,
    showAll: Boolean?,
    onQuery: (String) -> Unit,
    onClear: () -> Unit,
    onSortToggle: () -> Unit,
    filterOptions: List<String>,
    onFilterSelect: (String) -> Unit,
    filtersEnabled: Boolean,
    headerHeight: MutableIntState,
    gridHeight: MutableIntState,
    onCustomEmpty: () -> Unit,
    notInstalledToggle: @Composable () -> Unit,
    onTrack: (SoundtrackIndex.Hit) -> Unit,
) {
    // Built once here and handed to both row helpers, so whichever of the two rows shows the
    // header uses the same arguments.
    val header: @Composable () -> Unit = {
        libraryGridHeader(
            state = state,
            actions = actions,
            headerFirst = headerFirst,
            selectedIndex = selectedIndex,
            entries = entries,
            sortOrder = sortOrder,
            isSearching = isSearching,
            query = query,
            showAll = showAll,
            onQuery = onQuery,
            onClear = onClear,
            onSortToggle = onSortToggle,
        )
    }
    // The filters get the current query as their selected value.
    val filterContent: @Composable () -> Unit = {
        libraryGridFilters(
            filters = filterOptions,
            selected = query,
            onSelect = onFilterSelect,
            enabled = filtersEnabled,
        )
    }
    // The first row is always emitted and measured. Its height, taken from the shared state, feeds
    // filterFaceWidth below.
    gridScope.item(
        key = if (headerFirst) "header" else "filters",
        span = { GridItemSpan(maxLineSpan) },
        content = {
            libraryGridHeaderRow(
                headerFirst = headerFirst,
                headerHeight = headerHeight,
                header = header,
                filterContent = filterContent,
            )
        },
    )
    // Space left below the header row, never less than 300.dp.
    val filterFaceWidth = (with(density) { (gridHeight.intValue - headerHeight.intValue).toDp() } - 28.dp)
        .coerceAtLeast(300.dp)
    // The second row exists only when filters are on. With them off, the header still appears as
    // the first row when headerFirst is set.
    if (showFilters) {
        gridScope.item(
            key = if (headerFirst) "filters" else "header",
            span = { GridItemSpan(maxLineSpan) },
            content = {
                libraryGridFiltersRow(
                    headerFirst = headerFirst,
                    filterContent = filterContent,
                    header = header,
                )
            },
        )
    }
    // Each store's sync line gets its own keyed row, so rows keep their identity when stores are
    // added or removed.
    for ((storeId, label) in syncs) {
        gridScope.item(
            key = "sync-${storeId.id}",
            span = { GridItemSpan(maxLineSpan) },
            content = { libraryGridSyncRow(storeId, label) },
        )
    }
    // The progress bar is its own keyed item, shown while a size sort is still waiting for sizes.
    if (sizeSortInProgress) {
        gridScope.item(
            key = "size-sort-progress",
            span = { GridItemSpan(maxLineSpan) },
            content = { libraryGridSizeSortProgressRow() },
        )
    }
    // The body branches are exclusive and checked in order: the custom-games card first, then a
    // signed-out store's sign-in card, then the no-visible-entries case, and finally the split
    // layout.
    if (customEmpty) {
        gridScope.item(
            key = "custom-empty",
            span = { GridItemSpan(maxLineSpan) },
            content = {
                libraryGridCustomEmptyRow(
                    onFocused = onCustomEmpty,
                    faceWidth = filterFaceWidth,
                )
            },
        )
    } else if (store != null) {
        // The sign-in card's key carries the store id, so switching between two signed-out stores
        // swaps the item instead of reusing it.
        gridScope.item(
            key = "sign-in:${store.id}",
            span = { GridItemSpan(maxLineSpan) },
            content = { libraryGridSignInRow(store, filterFaceWidth) },
        )
    } else if (visibleCount == 0) {
        // With nothing visible, the toggle may still sit above the list so the uninstalled block
        // can be opened.
        if (toggleAt == ToggleAt.TOP) {
            gridScope.item(
                key = "library-not-installed",
                span = { GridItemSpan(maxLineSpan) },
                content = { libraryGridNotInstalledTopRow(toggle = notInstalledToggle) },
            )
        }
        // The grid, or its empty message, is skipped when the only thing to show is the toggle row
        // with no entries.
        if (entries.isNotEmpty() || toggleAt == ToggleAt.NONE) {
            gridScope.libraryGrid(
                entries = entries,
                empty = empty,
                tile = content,
            )
        }
        // The bottom toggle comes after all entries when they are listed with the block collapsed.
        if (toggleAt == ToggleAt.BOTTOM) {
            gridScope.item(
                key = "library-not-installed",
                span = { GridItemSpan(maxLineSpan) },
                content = { libraryGridNotInstalledBottomRow(toggle = notInstalledToggle) },
            )
        }
    } else {
        // visibleCount splits the list into the tiles before the toggle and those after it.
        gridScope.libraryGrid(
            entries = entries.take(visibleCount),
            empty = empty,
            tile = content,
        )
        // The middle row draws the toggle only when a placement was chosen, otherwise it stays
        // empty.
        gridScope.item(
            key = "library-not-installed",
            span = { GridItemSpan(maxLineSpan) },
            content = {
                libraryGridNotInstalledMiddleRow(
                    toggleAt = toggleAt,
                    toggle = notInstalledToggle,
                )
            },
        )
        // The remaining entries follow the middle row in the same list order.
        gridScope.libraryGrid(
            entries = entries.drop(visibleCount),
            empty = empty,
            tile = content,
        )
    }
    // The label row and the track rows appear only when a search produced hits.
    if (tracks.isNotEmpty()) {
        gridScope.item(
            key = "tracks-label",
            span = { GridItemSpan(maxLineSpan) },
            content = { libraryGridTracksLabelRow() },
        )
        // Track rows are keyed by file path and share one content type, so the grid can reuse them
        // across searches.
        gridScope.items(
            tracks,
            key = { "track:${it.ref.path}" },
            span = { GridItemSpan(maxLineSpan) },
            contentType = { "track" },
        ) { hit -> libraryGridTrackRow(hit, onTrack) }
    }
}

// A composable row that shows a single soundtrack hit:
// its cover art, title, album and artist line, and duration. Tapping the row reports the hit.
@Composable
private fun TrackHitRow(hit: SoundtrackIndex.Hit, onPick: (SoundtrackIndex.Hit) -> Unit) {
    val scheme = MaterialTheme.colorScheme
    val pal = LocalPalette.current
    val interaction = remember { MutableInteractionSource() }
    val hot = rememberHot(interaction)
    val r = RoundedCornerShape(10.dp)
    // A cover is used only when its path is non-empty and names an existing file. Otherwise the
    // tile shows the hue brush derived from the album.
    val coverPath = hit.ref.cover.takeIf { it.isNotEmpty() }?.let { File(it).takeIf { f -> f.isFile } }
    Row(
        Modifier.fillMaxWidth()
            .heightIn(min = 56.dp)
            .paneItem("trackhit:${hit.ref.path}")
            .testTag("track-hit")
            .clip(r)
            .glideBorder(hot, r, pal.signal, pal.line)
            .hoverable(interaction)
            .clickable(interaction, indication = LocalIndication.current, role = Role.Button) { onPick(hit) }
            .controllerConfirm { onPick(hit) }
            .padding(horizontal = 10.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The hue comes from the album name, so every track of one album gets the same fallback
        // colour.
        Box(
            Modifier.size(44.dp).clip(RoundedCornerShape(8.dp)).background(artBrush(hueOf(hit.ref.album))),
            contentAlignment = Alignment.TopStart,
        ) {
            if (coverPath != null) {
                AsyncImage(
                    model = coverPath,
                    contentDescription = null,
                    modifier = Modifier.matchParentSize(),
                    contentScale = ContentScale.Crop,
                )
            }
        }
        Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                hit.ref.title,
                color = scheme.onBackground,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Blank album or artist parts are dropped, so a missing artist shows just the album
            // with no stray separator.
            val sub = listOf(hit.ref.album, hit.ref.artist).filter { it.isNotBlank() }.joinToString(" · ")
            Text(
                sub,
                color = scheme.onSurfaceVariant,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Tracks with no known length show nothing in the duration slot.
        if (hit.ref.durationMs > 0L) {
            Text(Soundtrack.formatLength(hit.ref.durationMs), color = scheme.onSurfaceVariant, fontSize = 12.sp, maxLines = 1)
        }
    }
}

/** Scrolls a LazyGrid so that the row next to [currentIndex] in [direction] (+1 down, -1 up)
 *  becomes fully visible, animating only by the amount that row is clipped. If [targetIndex]
 *  still isn't on screen afterwards, jumps straight onto it. */
internal suspend fun LazyGridState.revealRow(currentIndex: Int, targetIndex: Int, direction: Int, gapPx: Float) {
    // the row we're leaving; it may not be measured yet, and a row we can't see can't be scrolled from
    layoutInfo.visibleItemsInfo.firstOrNull { it.index == currentIndex }?.let { cur ->
        val rowPitch = cur.size.height + gapPx
        // how far the next row sticks out of the viewport: positive past the bottom edge when
        // moving down, negative past the top edge when moving up
        val overflow = if (direction > 0) {
            // For example, moving down with the current row at y = 500, height 200 and gap 10:
            // pitch 210, bottom edge of the next row 500 + 420 − 10 = 910, viewport 900 minus 16
            // padding = 884, so it scrolls 26 px.
            val bottom = cur.offset.y + rowPitch * 2 - gapPx - (layoutInfo.viewportSize.height - layoutInfo.afterContentPadding)
            bottom
        } else {
            // For example, moving up with the current row at y = 100, pitch 210 and 4 px top
            // padding: 100 − 210 − 4 = −114, so it scrolls 114 px back.
            val top = cur.offset.y - rowPitch - layoutInfo.beforeContentPadding
            top
        }
        // Scrolling happens only when the row overshoots in the direction of travel, so a row
        // already inside the viewport never nudges the grid.
        if (direction > 0 && overflow > 0f || direction < 0 && overflow < 0f) {
            animateScrollBy(overflow, tween(160, easing = FastOutSlowInEasing))
        }
    }
    // Safety net: if the target still isn't in view, jump straight onto it.
    if (layoutInfo.visibleItemsInfo.none { it.index == targetIndex }) scrollToItem(targetIndex)
}

/**
 * Adds either one full-width empty message or one tile per entry. Tiles are keyed by entry key,
 * which requires the keys to be unique within a grid, as libraryEntries' distinctBy provides for
 * its own output.
 */
private fun LazyGridScope.libraryGrid(
    entries: List<LibraryEntry>,
    empty: Int,
    tile: @Composable (LibraryEntry) -> Unit,
) {
    // An empty list shows the message item keyed "empty" in place of tiles.
    if (entries.isEmpty()) {
        item(key = "empty", span = { GridItemSpan(maxLineSpan) }) {
            Box(Modifier.padding(vertical = 32.dp).fillMaxWidth(), contentAlignment = Alignment.Center) {
                Text(stringResource(empty), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
            }
        }
    } else {
        // contentType lets the lazy grid reuse game tiles among each other but never with header
        // rows.
        items(entries.size, key = { entries[it].key }, contentType = { "game" }) { tile(entries[it]) }
    }
}

// Header of the library page: title, item count, search field and the header's action buttons.
// `device` is part of the signature but not read here.
@Composable
internal fun LibraryHeader(
    state: FrontEndState,
    actions: FrontEndActions,
    total: Int,
    compact: Boolean,
    xbox: Boolean,
    device: Boolean?,
    onShowUninstalled: (Boolean) -> Unit,
    collections: Store?,
    soundtracks: Boolean = false,
    onAddSoundtrack: () -> Unit = {},
    onCollections: () -> Unit = {},
    source: String = "all",
) {
    val c = MaterialTheme.colorScheme
    val narrow = LocalNarrowPane.current
    // Soundtrack mode uses its own title. Otherwise sourceTitle names the active tab, for example
    // "all" becomes the all-games label.
    val title = if (soundtracks) stringResource(R.string.rail_soundtracks) else sourceTitle(source)
    // Outside soundtracks mode the slot holds only the client tag, and only on wide panes.
    // Soundtracks mode draws its own title and count row in place of the header's heading.
    val extra: @Composable () -> Unit = if (!soundtracks) {
        { if (state.steamGamesX64 && !narrow) ClientTag() }
    } else {
        {
            Row(
                Modifier.padding(start = 2.dp, end = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weighted, so a narrow header cuts the title short and still shows the count.
                Text(
                    title, Modifier.weight(1f, fill = false), color = c.onBackground,
                    fontSize = if (narrow) 20.sp else 24.sp, fontWeight = FontWeight.Bold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                Text(
                    total.toString(), color = c.onSurfaceVariant, fontSize = 13.sp,
                    maxLines = 1,
                )
                if (state.steamGamesX64 && !narrow) ClientTag()
            }
        }
    }
    // The slots swap by mode. In soundtrack mode the title and count row becomes the lead,
    // otherwise the client tag goes in extra.
    ModeHeader(
        title = title,
        query = LibraryView.query,
        onQuery = { LibraryView.query = it },
        placeholder = stringResource(if (soundtracks) R.string.soundtracks_search else R.string.stores_search_library),
        compact = compact,
        lead = extra.takeIf { soundtracks },
        extra = extra.takeUnless { soundtracks },
        forceSearch = true,
    ) {
        // The Battle.net button appears only on that tab outside the picker. It is disabled while
        // busy or while any library preview is on.
        if (!soundtracks && !state.shortcutPicker && source == Store.BATTLENET.id) {
            SecondaryButton(
                stringResource(R.string.bnet_open),
                !state.busy && DevPreview.library == LibraryPreview.OFF,
                true,
                Modifier.testTag("library-battlenet-open"),
                onClick = actions.onBattleNet,
            )
        }
        if (soundtracks) {
            HeaderIconButton(
                stringResource(R.string.soundtracks_saved), Icons.Filled.BookmarkBorder,
                "collections", onClick = onCollections,
            )
        }
        if (!soundtracks && DeveloperTools.on && DevPreview.shortcuts) LibraryPreviewButton()
        DisplayButton()
        // The filter button on the Xbox tab shows only the Xbox facets, because owned is passed as
        // null.
        if (!soundtracks && xbox) LibraryFilterButton(null, onShowUninstalled, xbox)
        if (collections != null) CollectionsButton(collections)
        SortButton(state, actions)
        ViewButton(state, actions)
        if (!soundtracks) GameFileFolderActions(state, actions)
        // The account button appears only for a real signed-in store tab with no preview on, and
        // never in soundtrack mode.
        val storePage = Store.byId(source)
            ?.takeIf {
                !soundtracks && DevPreview.library == LibraryPreview.OFF &&
                    StoresState.isSignedIn(it)
            }
        storePage?.let {
            StoreAccountButton(it)
        }
        // On the custom-games tab the add button needs at least one game. The empty tab shows
        // CustomGamesCard's own add button instead. Soundtrack mode always shows it.
        if (!state.shortcutPicker && (soundtracks || source == "added" && total > 0)) {
            AddGameButton(onClick = {
                if (soundtracks) {
                    onAddSoundtrack()
                } else {
                    GamesDialogState.adding = true
                }
            })
        }
    }
    // On narrow panes the client tag moves under the header instead of sitting in its slot.
    if (state.steamGamesX64 && narrow) {
        Box(Modifier.padding(top = 4.dp), contentAlignment = Alignment.TopStart) { ClientTag() }
    }
}

// Source chips are worth showing when there is a real choice, or when only the hidden list is left.
private fun sourceChipsShown(sources: List<String>, manage: Boolean): Boolean =
    (manage && sources.isNotEmpty()) || sources.size >= 2 ||
        sources.singleOrNull() == "hidden"

/**
 * Draws the horizontally scrolling source chips, plus the manage chip at the row's end when manage
 * is set. The highlight colour follows the focused chip, falling back to the selected source, and
 * the chip row scrolls to keep the focused chip clear of the faded edges.
 */
@Composable
fun LibraryFilters(sources: List<String>, source: String, onSource: (String) -> Unit, manage: Boolean) {
    // Returns only when there is neither a chip row nor a manage chip. With manage set and no
    // sources, the row still draws, holding just the manage chip.
    if (!sourceChipsShown(sources, manage) && !manage) return
    val pal = LocalPalette.current
    val chipScroll = rememberScrollState()
    // "all" is always the first chip whenever any chips are shown.
    val chipKeys = if (sourceChipsShown(sources, manage)) listOf("all") + sources else emptyList()
    val chipFocus = remember { mutableStateOf<String?>(null) }
    // A focused chip takes over the highlight while it is still one of the shown keys.
    val focusedKey = chipFocus.value?.takeIf { it in chipKeys } ?: source
    // Chip bounds are relative to the scrolling row's content, so they can be compared directly
    // with the scroll offset below.
    val bounds = remember { mutableStateMapOf<String, Rect>() }
    val density = LocalDensity.current
    // In keyboard mode a focused chip gets no fill wash. The hot border alone marks it.
    val fillShown = LocalInputModeManager.current.inputMode.let {
        it != InputMode.Keyboard
    }
    // The focused source's store theme tints the whole row, and the dot colour is the animation
    // target for the tint.
    StoreTheme(Store.byId(focusedKey)) {
        val dot = sourceDot(focusedKey)
        val chipTint by animateColorAsState(dot ?: LocalPalette.current.signal,
            Motion.tw(160), label = "libChipTint")
        Row(Modifier.fillMaxWidth().padding(top = 4.dp, bottom = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            BoxWithConstraints(Modifier.weight(1f)) {
            // A third of the row width serves as both the edge-fade length and the margin kept
            // clear around the focused chip.
            val peak = maxWidth / 3
            Row(Modifier.fillMaxWidth()
                .focusGroup()
                .edgeFade(chipScroll, peak)
                .horizontalScroll(chipScroll),
                horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            chipKeys.forEach { s ->
                val selected = s == source
                val focused = s == focusedKey
                val tint = if (focused) chipTint else pal.primary
                // Precedence: the selected chip gets a strong wash, a focused chip a light wash in
                // the focused tint, and every other chip a neutral grey.
                val fill = when { selected -> tint.copy(alpha = .26f); focused && fillShown -> tint.copy(alpha = .14f); else -> pal.onSurfaceVariant.copy(alpha = .14f) }
                val a11y = librarySourceChipLabel(s)
                val activeLabel = stringResource(R.string.stores_tab_all)
                val chipSource = remember { MutableInteractionSource() }
                val f = rememberHot(chipSource)
                Box(
                    Modifier.paneItem("libchip:$s")
                        .onFocusChanged { if (it.isFocused) chipFocus.value = s }
                        .onGloballyPositioned { bounds[s] = it.boundsInParent() }
                        .semantics {
                            role = Role.Button
                            if (selected) stateDescription = activeLabel
                            this.contentDescription = a11y
                        }
                        .testTag("libchip:$s")
                        .hoverable(chipSource)
                        .clickable(chipSource, LocalIndication.current, role = Role.Button) { onSource(s) }
                        .controllerConfirm { onSource(s) },
                ) {
                    Row(Modifier.height(30.dp).clip(RoundedCornerShape(4.dp)).background(fill)
                        .then(if (f) Modifier.border(1.5.dp, tint, RoundedCornerShape(4.dp)) else Modifier)
                        .padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        LibrarySourceMark(sourceDot(s))
                        Text(librarySourceChipLabel(s), style = MaterialTheme.typography.labelMedium, color = (if (selected || f) pal.onBackground else pal.onSurfaceVariant), textAlign = TextAlign.Center, maxLines = 1)
                    }
                }
            }
            }
            // Keeps the focused chip on screen, at least a peak-wide strip from either edge.
            LaunchedEffect(chipFocus.value) {
                // Runs when focus moves to another chip. Nothing happens until that chip has
                // reported its bounds.
                val r = chipFocus.value?.let { bounds[it] } ?: return@LaunchedEffect
                // Converts the dp margin to pixels. For example, 100 dp at density 2 is 200 px.
                val peakPx = peak.value * density.density
                val view = chipScroll.viewportSize.toFloat()
                // For example, with a 600 px viewport and a 200 px margin, a chip with its right
                // edge at 1000 while scrolled to 0 exceeds 400, so the row scrolls to 1000 − 600 +
                // 200 = 600. A chip starting at 150 scrolls to 0, clamped.
                if (r.left - chipScroll.value < peakPx) chipScroll.animateScrollTo((r.left - peakPx).toInt().coerceAtLeast(0))
                else if (r.right - chipScroll.value > view - peakPx) chipScroll.animateScrollTo((r.right - view + peakPx).toInt())
            }
            }
            if (manage) ManageStoresChip()
        }
    }
}

/**
 * Chip labels use a store's short label, while page titles use its full label. Unknown ids fall
 * back to sourceLabel.
 */
@Composable fun librarySourceChipLabel(s: String) = when (s) {
    "all" -> stringResource(R.string.stores_tab_all)
    "favorites" -> stringResource(R.string.soundtracks_favorites)
    "hidden" -> stringResource(R.string.apps_filter_hidden)
    "added" -> stringResource(R.string.library_custom_games)
    else -> Store.byId(s)?.shortLabel ?: sourceLabel(s)
}

/**
 * Sources with a dot get a 9 dp circle. Sources without one, such as "all", get a grid icon.
 */
@Composable internal fun LibrarySourceMark(color: Color?) {
    if (color != null) { Box(Modifier.size(9.dp).background(color, CircleShape)) }
    else Icon(Icons.Filled.GridView, null, Modifier.size(14.dp))
}

/**
 * Same mapping as the chip labels, but with full store labels for the page title.
 */
@Composable private fun sourceTitle(s: String) = when (s) {
    "all" -> stringResource(R.string.library_all_games)
    "favorites" -> stringResource(R.string.soundtracks_favorites)
    "hidden" -> stringResource(R.string.apps_filter_hidden)
    "added" -> stringResource(R.string.library_custom_games)
    else -> Store.byId(s)?.label ?: sourceLabel(s)
}

/**
 * Header button that offers to sign out of a store, anchored to its own bounds in root
 * coordinates. The confirmation lists two actions: Stay folds the panel, and the error-tinted
 * action folds it and then signs out.
 */
@Composable
private fun StoreAccountButton(store: Store) {
    val ctx = LocalContext.current
    val cs = MaterialTheme.colorScheme
    // Falls back to the store's label when no account name is known.
    val who = StoresState.accounts[store] ?: store.label
    val desc = stringResource(R.string.stores_signout_named, who)
    val title = stringResource(R.string.stores_signout_title, store.label)
    val note = stringResource(R.string.stores_signout_note)
    val stay = stringResource(R.string.stores_signout_stay)
    val go = stringResource(R.string.stores_signout_go)
    val anchor = remember { mutableStateOf<Rect?>(null) }
    // The anchor is refreshed on every layout pass, so the panel opens next to the button's
    // current position.
    Box(Modifier.onGloballyPositioned { anchor.value = it.boundsInRoot() }) {
        HeaderIconButton(
            desc,
            Icons.Filled.ManageAccounts,
            "library-account",
            Modifier.testTag("library-account"),
            onClick = {
                val at = anchor.value
                if (at == null) {
                    // Not laid out yet: sign out without asking
                    StoresState.signOut(ctx, store)
                    return@HeaderIconButton
                }
                Steps.ask(
                    StepAsk(
                        anchor = at, side = StepSide.Left,
                        accent = cs.error, pillCorner = 8.dp, items = 3,
                        header = {
                            Icon(
                                Icons.Filled.ManageAccounts,
                                null,
                                tint = cs.error,
                            )
                        },
                        body = {
                            val close = { Steps.fold() }
                            Column(
                                Modifier.fillMaxWidth()
                                    .background(cs.surface)
                                    .padding(start = 14.dp, top = 9.dp, end = 14.dp, bottom = 6.dp),
                            ) {
                                Text(
                                    title,
                                    style = MaterialTheme.typography.labelMedium,
                                    color = cs.onSurface,
                                )
                                Spacer(Modifier.height(3.dp))
                                Text(
                                    note,
                                    style = MaterialTheme.typography.labelSmall,
                                    color = cs.onSurfaceVariant,
                                )
                                Row {
                                    TextButton(onClick = close) {
                                        Text(stay, color = cs.onSurface)
                                    }
                                    // The panel is folded before signing out, so it is not left
                                    // showing for a store that is already gone.
                                    TextButton(onClick = {
                                        close()
                                        StoresState.signOut(ctx, store)
                                    }) {
                                        Text(go, color = cs.error)
                                    }
                                }
                            }
                        },
                    ),
                )
            },
        )
    }
}

/**
 * Shown when the custom-games tab is empty. Over art from other games it shows a description and
 * the add button, which opens the add dialog through GamesDialogState.
 */
@Composable
private fun CustomGamesCard(scale: Dp, games: List<Any>) {
    HeroWallCard(
        label = stringResource(R.string.library_custom_games),
        games = games,
        accent = sourceColours("added"),
        scale = scale,
        modifier = Modifier.testTag("library-custom-empty"),
        empty = {
            Text(
                stringResource(R.string.library_custom_desc),
                color = LocalPalette.current.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
            )
            // The first custom game is added from here; the header's add button needs one already.
            PrimaryButton(
                stringResource(R.string.games_add), compact = true,
                modifier = Modifier.testTag("library-add-first"),
                onClick = { GamesDialogState.adding = true },
            )
        },
    )
}

/** The colour of a row's corner dot for a source tag, or null when the source has no dot. */
internal fun sourceDot(src: String): Color? {
    // A connected store's dot is its own colour, dimmed when signed out or its sign-in has
    // expired, unless the sample library preview is on.
    Store.byId(src)?.let { st ->
        val preview = DevPreview.library == LibraryPreview.SAMPLE
        // The sample preview never dims. The signed-out preview always dims. Otherwise the dot
        // dims when the store is not signed in or its sign-in is marked expired. Dimmed dots use
        // alpha 0.35.
        val dimmed = !preview && (DevPreview.library == LibraryPreview.SIGNED_OUT ||
            !StoresState.isSignedIn(st) || (StoresState.expired[st] == true))
        return sourceColours(src).dot.copy(alpha = if (dimmed) 0.35f else 1f)
    }
    // Non-store tabs: favorites and hidden have fixed dots, "steam", "added" and "collection" use
    // their source colours, and any other id gets no dot.
    if (src == "favorites") return favoritesColours.dot
    if (src == "hidden") return HIDDEN_DOT
    return if (src == "steam" || src == "added" || src == "collection")
        sourceColours(src).dot else null
}

/** The Library's tune chip: opens [ManageStores], with this chip as the place focus returns to. */
@Composable
fun ManageStoresChip() {
    val cs = MaterialTheme.colorScheme
    val P = LocalPalette.current
    val interactions = remember { MutableInteractionSource() }
    val hot = rememberHot(interactions)
    val selfTile = remember { FocusRequester() }
    val manage = stringResource(R.string.library_manage_stores)
    // Remembered once, so the same lambda serves both touch and controller confirm. Setting
    // returnTo first gives the manage screen a place to send focus back to.
    val openNav = remember { {
        ManageStores.returnTo = selfTile  // Back lands on this chip
        ManageStores.custom = true        // the Library variant
        ManageStores.open = true
    } }
    Box(
        Modifier
            .paneItem("libchip:manage")
            .focusRequester(selfTile)
            .testTag("library-manage-stores")
            .size(44.dp)
            .clip(CircleShape)
            .background(cs.surface)
            .glideBorder(hot, CircleShape, P.signal, P.line)
            .hoverable(interactions)
            .clickable(
                interactionSource = interactions,
                indication = LocalIndication.current,
                role = Role.Button,
                onClickLabel = manage,
                onClick = openNav,
            )
            .controllerConfirm(onConfirm = openNav),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            Icons.Filled.Tune,
            manage,
            Modifier.size(20.dp),
            tint = if (hot) cs.onBackground else cs.onSurfaceVariant,
        )
    }
}


// Art for a tile: the tall cover first when [tall], otherwise the landscape
// hero; each falls back to the other.
internal fun entryArt(e: LibraryEntry, tall: Boolean): Any? {
    // The matching installed store game, if any, supplies sidecar art as the last fallback.
    val installed = e.storeKey?.let { k -> StoresState.installed.firstOrNull { it.key == k } }
    // Landscape art prefers the game's hero, then the catalog image, then the installed sidecar
    // hero or cover.
    val landscape = e.game?.hero ?: e.item?.imageUrl
        ?: installed?.sidecar?.hero ?: installed?.sidecar?.cover
    // Tall art prefers the game art, then the catalog tall image, then the sidecar cover.
    val square = e.game?.art
        ?: e.item?.tallImageUrl ?: installed?.sidecar?.cover
    // For example, a game with both hero and art returns its art when tall and its hero otherwise.
    // A catalog item with only imageUrl returns imageUrl either way.
    return if (tall) square ?: landscape else landscape ?: square
}

@Composable
internal fun LibraryTile(
    entry: LibraryEntry,
    tall: Boolean,
    /** Marks this card as the pane's first tile and its entry point. */
    firstInPane: Boolean,
    modifier: Modifier,
    onConfirm: (() -> Unit)?,
    /** Receives the entry key when the card is opened. */
    onSelect: (key: String) -> Unit,
    isSelected: Boolean,
) {
    val palette = LocalPalette.current
    // One interaction source drives the hover highlight and the press-scale spring.
    val interaction = remember { MutableInteractionSource() }
    val hot = rememberHot(interaction)
    val pressed by interaction.collectIsPressedAsState()
    // Pressing shrinks the card to 98.5 % on a spring and releases back to full size.
    val springScale by animateFloatAsState(
        targetValue = if (pressed) 0.985f else 1f,
        animationSpec = Motion.sp(0.5f, 1500f),
        label = "tileScale",
    )
    // Active download for this entry's store, if any.
    val download = entry.storeKey?.let { StoresState.download(it) }
        ?.takeIf(DownloadEntry::isActive)
    // Latest card coordinates, read when the card is opened.
    val cardCoords = remember { arrayOfNulls<LayoutCoordinates>(1) }
    val corner = 10.dp
    // The corner radius in pixels is stored with the card mark, so the opening transition can
    // match the card's rounding.
    val cornerPx = with(LocalDensity.current) { corner.toPx() }
    val sideArt = entryArt(entry, false)
    val tallArt = entryArt(entry, true)
    // Asks for this entry's size as soon as the tile composes, so the size line can fill in
    // without a size sort.
    RequestSize(entry)
    // Reads the coordinates from the array at click time rather than capturing them, so it always
    // sees the latest layout without recomposing on each move.
    val openDetail: () -> Unit = remember(tall, tallArt, sideArt, cardCoords, entry, cornerPx, onSelect) {
        {
            val coords = cardCoords[0]
            // A detached card, for example one just scrolled out, records no mark. Selection still
            // happens.
            if (coords != null && coords.isAttached) {
                // Record the card's bounds and the art it shows for the opening transition.
                val faceArt = if (tall) tallArt else sideArt
                // Only File paths and String URLs can be recorded. Other art models record null,
                // and the transition then has no image to start from.
                StoresMotion.markCard(
                    CardMark(
                        entry.key,
                        coords.boundsInRoot(),
                        cornerPx,
                        (faceArt as? File)?.path ?: (faceArt as? String),
                        (sideArt as? File)?.path ?: (sideArt as? String),
                    )
                )
            }
            onSelect(entry.key)
        }
    }
    Column(
        Modifier
            .fillMaxWidth()
            .onGloballyPositioned { cardCoords[0] = it }
            .then(modifier)
            .paneItem("card:" + entry.key)
            .then(if (firstInPane) Modifier.firstTile().paneEntry() else Modifier)
            .graphicsLayer { scaleX = springScale; scaleY = springScale }
            // Clip before the border so the outline follows the rounded card edge.
            .clip(RoundedCornerShape(corner))
            .glideBorder(hot, RoundedCornerShape(corner), palette.signal, palette.line)
            .hoverable(interaction)
            .clickable(interaction, LocalIndication.current, role = Role.Button, onClick = openDetail)
            .controllerConfirm { (onConfirm ?: openDetail)() },
        verticalArrangement = Arrangement.Top,
    ) {
        // The art card gets the side art as its wide image and the tall art as its poster. tall
        // decides which frame it uses, and isSelected decides whether the source chip is drawn.
        LibraryArt(entry, sideArt, tallArt, download, hot, tall, isSelected)
    }
}

fun getLibraryCardWidth(): Dp = LibraryCardWidth

/**
 * The card width at the current display level, scaled by LibraryDisplay's factor for that level.
 */
fun libraryTileWidth() = LibraryCardWidth * LibraryDisplay.scales[LibraryDisplay.level]

// Draws the art card for a library entry, choosing its status label, optional source chip and size line.
@Composable
private fun LibraryArt(
    entry: LibraryEntry,
    art: Any?,
    fallbackArt: Any?,
    download: DownloadEntry?,
    highlighted: Boolean,
    compact: Boolean,
    showOrigin: Boolean,
) {
    // Resume/Update ride on the overlay the download progress already uses:
    // one live or static label, never both, so the card doesn't crowd.
    val overlay =
        when {
            // The percentage comes from steadyProgress, so it never steps back between stages.
            // toInt truncates, for example 0.437 shows "43%".
            download != null ->
                "${(steadyProgress(download) * 100).toInt()}%"

            // An in-flight library install is a downloaded-or-downloading
            // entry, not an available one—surface the same steady resume cue
            // as a not-yet-final Store item, not "Update" (the update signal
            // below is strictly for `installed` entries).
            entry.item != null && StoresState.isUnfinished(entry.item) ->
                stringResource(R.string.stores_resume)

            entry.installed && libraryUpdateAvailable(entry) ->
                stringResource(R.string.common_update)

            else -> null
        }
    // The state chip shows at most one of percentage, Resume or Update, picked above. The detail
    // slot is the size line shown under the title.
    ArtCard(
        title = entry.title,
        poster = fallbackArt,
        wide = art,
        entry = download,
        expanded = highlighted,
        isGame = compact,
        chip = overlay,
        overlay =
            if (showOrigin) {
                {
                    // The labelled variant of the source chip.
                    SourceChip(
                        source = entry.source,
                        modifier =
                            Modifier
                                .align(Alignment.TopStart)
                                .padding(6.dp),
                        label = entry.favoritesBadge(),
                        colours = entry.favoritesColours(),
                    )
                }
            } else {
                null
            },
        detail = { LibrarySize(entry) },
    )
}

/**
 * Draws a card's art in a fixed frame: 5:7 for games, 16:9 otherwise. Once the image loads, its
 * aspect ratio decides how it fills the frame. An optional source overlay, a state chip, a title
 * and size band and a download bar are drawn over the art.
 */
@Composable
fun ArtCard(
    title: String,
    poster: Any?,
    wide: Any?,
    entry: DownloadEntry?,
    expanded: Boolean,
    isGame: Boolean,
    chip: String?,
    overlay: (@Composable BoxScope.() -> Unit)? = null,
    detail: @Composable () -> Unit,
) {
    // Games prefer the poster for their tall frame and everything else prefers wide art, each
    // falling back to the other.
    val art = if (isGame) (poster ?: wide) else (wide ?: poster)
    // The model is passed through unchanged, so art and request are the same object.
    val request = cardArtRequest(art, wide)

    // 5:7 frame when isGame, 16:9 otherwise.
    val targetRatio = if (isGame) 5f / 7f else 16f / 9f
    // Art much wider than the frame renders edge-to-edge (Crop); art whose
    // ratio misses the frame falls back to Fit + blurred cover behind. The
    // frame is always the fixed target tile.
    val fallbackFit = remember(art) { mutableStateOf(false) }
    // Set when art is much wider than the frame. It switches the image to Crop, and both flags
    // reset whenever art changes.
    val waiting = remember(art) { mutableStateOf(false) }
    // Modifier.blur only takes effect on Android 12 and later. Older devices get a darker scrim so
    // the unblurred backdrop is mostly hidden.
    val hero = Build.VERSION.SDK_INT >= 31

    // The dark base shows through letterboxing. Cards with no art at all get a hue gradient from
    // the title instead.
    Box(
        Modifier.fillMaxWidth().aspectRatio(targetRatio)
            .background(Color(0xFF101318))
            .then(
                if (art == null) Modifier.background(
                    artBrush(hueOf(title)),
                ) else Modifier,
            ),
    ) {
        // ambient: the same art blurred behind a fit cover gives it
        // a wash that belongs to the art
        if (request != null && fallbackFit.value) {
            // The same image is drawn cropped and blurred behind a Fit image, so the bars around
            // it take the art's colours.
            AsyncImage(
                model = request,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.matchParentSize().blur(32.dp),
            )
            Spacer(
                Modifier.matchParentSize()
                    .background(Color.Black.copy(alpha = if (hero) 0.18f else 0.6f)),
            )
        }
        if (request != null) {
            AsyncImage(
                model = request,
                contentDescription = null,
                contentScale = if (waiting.value) ContentScale.Crop else ContentScale.Fit,
                onSuccess = { state ->
                    val d = state.result.drawable
                    if (d.intrinsicWidth > 0 && d.intrinsicHeight > 0) {
                        // For example, in a 16:9 frame (1.78): 1920×620 art (3.10) is over 2.22,
                        // so it is cropped. 4:3 art (1.33) misses by 25 %, so it fits over a blur.
                        // 1280×720 art matches, so it fits with no blur.
                        val ratio = d.intrinsicWidth.toFloat() / d.intrinsicHeight
                        // crop art much wider than the frame; otherwise blur
                        // behind art whose ratio misses the frame
                        waiting.value = !isGame && ratio > targetRatio * 1.25f
                        // For a 5:7 game frame (0.714), 600×900 art (0.667) misses by about 6.6 %,
                        // more than the 3 % tolerance, so it gets the blurred backdrop. Games
                        // never take the Crop path.
                        fallbackFit.value = !waiting.value && kotlin.math.abs(ratio / targetRatio - 1f) > 0.03f
                    }
                },
                modifier = Modifier.matchParentSize(),
            )
        }
        if (overlay != null) overlay()
        // state chip in the top-end corner, with download progress when there is an entry
        if (chip != null) Box(Modifier.align(Alignment.TopEnd).padding(6.dp)) {
            StateChip(chip, ChipTone.BUSY,
                fill = entry?.let { steadyProgress(it) },
                fillKey = entry?.key,
            )
        }
        // A highlighted card shows its title and size even when the display settings hide them.
        val showTitle = LibraryDisplay.title || expanded
        val showSize = LibraryDisplay.size || expanded
        if (showTitle || showSize) {
            val pillExtra = with(LocalDensity.current) { 20.dp.roundToPx() }
            // A card with a download needs more room below its text for the progress bar than one
            // without.
            val padExtra = with(LocalDensity.current) { (if (entry != null) 14f else 6f).dp.roundToPx() }
            Column(
                Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                    .background(
                        Brush.verticalGradient(
                            0f to Color.Transparent,
                            0.6f to Color.Black.copy(alpha = 0.78f),
                            1f to Color.Black.copy(alpha = 0.92f),
                        ),
                    )
                    // extend the gradient pillExtra above and padExtra below the
                    // text; collapse to nothing when the column is empty
                    .layout { measurable, constraints ->
                        val placeable = measurable.measure(constraints)
                        // For example, text 30 px tall with a 40 px pill band and 12 px padding
                        // gives an 82 px band, with the text placed 40 px down. An empty column
                        // measures 0 and draws no gradient.
                        val h = if (placeable.height == 0) 0 else placeable.height + pillExtra + padExtra
                        layout(placeable.width, h) {
                            if (placeable.height != 0) placeable.place(0, pillExtra)
                        }
                    }
                    .padding(horizontal = 8.dp),
                verticalArrangement = Arrangement.spacedBy(1.dp),
            ) {
                if (showTitle) Text(title, color = Color.White, fontSize = 11.sp,
                    fontWeight = FontWeight.Bold, lineHeight = 13.sp,
                    maxLines = if (expanded) 2 else 1, overflow = TextOverflow.Ellipsis)
                if (showSize) detail()
            }
        }
        // The thin bar sits at the bottom edge, drawn over the title band.
        if (entry != null) {
            Box(Modifier.align(Alignment.BottomCenter).padding(start = 6.dp, end = 6.dp, bottom = 5.dp)) {
                ProgressBarThin(
                    entry.fraction, paused = entry.state == DownloadState.PAUSED,
                    verify = entry.stage == DownloadStage.VERIFY,
                )
            }
        }
    }

}

// Asks for the entry's size: on disk for an installed entry, from the store otherwise.
@Composable
private fun RequestSize(entry: LibraryEntry) {
    // Starts the right size lookup for one entry. Installed entries ask for their measured disk
    // size or their folder scan. Uninstalled entries ask the store for a size, but only when the
    // item is accessible and its listed size is not known yet.
    val ctx = LocalContext.current
    // An installed entry without a matching store install falls back to its game folder.
    if (entry.installed) {
        // Installed entries with a store install are measured on disk by that install's key.
        val game = entry.storeKey?.let { k -> StoresState.installed.firstOrNull { it.key == k } }
        // Keyed on the entry and its install, so a newly finished install triggers a fresh
        // measurement.
        LaunchedEffect(entry.key, game) {
            if (game != null) StoreSizes.requestDisk(ctx, game.key, game)
            else entry.game?.gameFiles?.let { FolderSizes.request(it) }
        }
        return
    }
    // The not-installed check here is redundant after the early return, but it keeps the store
    // lookup limited to uninstalled items.
    entry.item?.takeIf { !entry.installed && it.accessible && it.sizeBytes <= 0 }?.let { item ->
        LaunchedEffect(item.key) { StoreSizes.request(ctx, item) }
    }
}

// The entry's resolved on-disk / on-server size in bytes, or null while unknown.
private fun librarySize(e: LibraryEntry): Long? = if (e.installed)
    (e.storeKey?.let { StoreSizes.onDisk[it] } ?: e.game?.gameFiles?.let { FolderSizes.known[it.path] }) else e.item?.let { i -> StoreSizes.size(i).takeIf { it > 0 } }

// The size shown for a library entry: on disk once installed, or the store's size
// before install. For a folder-installed game it comes from the folder scan.
// Nothing is shown while it is still unknown.
@Composable
private fun LibrarySize(entry: LibraryEntry) {
    // Null means the size is still unknown and nothing is drawn. Zero is also skipped, so only
    // real sizes appear.
    val size = librarySize(entry) ?: return
    if (size > 0) Text(formatBytes(size), color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold, maxLines = 1)
}

// The footer on each library tile. An in-flight download shows its progress
// percentage and an unfinished install its Resume marker. Otherwise it shows an
// update marker, the size, and an outline download glyph when the entry is not
// installed.
//
// [showNotInstalled] turns the not-installed glyph off.
@Composable
fun LibraryMarker(e: LibraryEntry, download: DownloadEntry? = null, showNotInstalled: Boolean = true) {
    val p = LocalPalette.current
    // Read before the branches, but only the plain footer uses it.
    val size = librarySize(e)
    // A download takes precedence over an interrupted install.
    if (download != null) {
        Text("${download.percent}%", color = p.signal, fontSize = 10.sp, fontWeight = FontWeight.Bold, maxLines = 1)
    } else if (e.item != null && StoresState.isUnfinished(e.item)) {
        Text(stringResource(R.string.stores_resume), color = p.signal, fontSize = 10.sp, fontWeight = FontWeight.Bold, maxLines = 1)
    } else {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(3.dp)) {
            // The update marker applies to installed entries only, so an available catalog update
            // never marks an uninstalled tile.
            if (e.installed && libraryUpdateAvailable(e))
                Text(stringResource(R.string.common_update), color = p.signal, fontSize = 10.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            if (size != null && size > 0)
                Text(formatBytes(size), color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            if (!e.installed && showNotInstalled) {
                Icon(Icons.Outlined.Download,
                    contentDescription = stringResource(R.string.stores_section_not_installed), modifier = Modifier.size(12.dp),
                    tint = Color.White)
            }
        }
    }
}

/**
 * Checks update sources in order: the itch.io, Game Jolt and EA update maps by store key, then the
 * GOG maintenance check by product id. Any single hit returns true.
 */
private fun libraryUpdateAvailable(e: LibraryEntry): Boolean {
    e.storeKey?.let {
        // Containment is enough. These maps flag a key as updatable regardless of what value it
        // holds.
        if (ItchUpdates.available.containsKey(it) ||
            GameJoltUpdates.available.containsKey(it) ||
            EaUpdates.available.containsKey(it)
        ) return true
    }
    if (e.source == Store.GOG.id) {
        // A GOG id comes from the catalog item when there is one, otherwise from the local game's
        // storeId.
        val gogId = e.item?.id ?: e.game?.storeId
        val check = gogId?.let { GogMaintenance.checks[it] }
        if (check?.state == GogMaintenance.State.AVAILABLE) return true
    }
    return false
}

/**
 * One row in the list format: a horizontal art strip, title and a meta line (size where
 * known, last played for installed games).
 */
@Composable
fun LibraryRow(
    entry: LibraryEntry,
    firstInPane: Boolean,
    paneModifier: Modifier,
    onConfirm: (() -> Unit)?,
    onSelect: (String) -> Unit,
) {
    val colors = androidx.compose.material3.MaterialTheme.colorScheme
    val palette = LocalPalette.current
    val src = remember { androidx.compose.foundation.interaction.MutableInteractionSource() }
    // Hover state drives the glide border.
    val hot = rememberHot(src)
    // Only an active download counts, so a finished or stopped entry shows the plain state.
    val download = entry.storeKey
        ?.let { StoresState.download(it) }
        ?.takeIf { it.isActive }

    // Holds the latest row coordinates outside composition state, so clicks read them without
    // recomposing on each layout pass.
    val bounds = remember { arrayOfNulls<androidx.compose.ui.layout.LayoutCoordinates>(1) }
    val rowRadius = 10.dp
    val rowRadiusPx = with(androidx.compose.ui.platform.LocalDensity.current) { rowRadius.toPx() }
    val art = entryArt(entry, tall = false)
    // Passes the row's corner radius in pixels and its landscape art along with the key when the
    // row is opened.
    val launch: () -> Unit = remember(bounds, entry, rowRadiusPx, art, onSelect) {
        {
            clickedRow(
                bounds[0],
                onSelect,
                entry,
                rowRadiusPx,
                art,
            )
        }
    }
    RequestSize(entry)

    // Size line: the bytes on disk for an installed game with a known folder, otherwise
    // the catalogue estimate. Unknown sizes are left out.
    val installedGame = entry.storeKey?.let { key -> StoresState.installed.firstOrNull { it.key == key } }
    val installedFolder = installedGame?.folder ?: entry.game?.gameFiles
    // An installed game with a known folder shows its disk size. Anything else, including an
    // installed game with no folder, falls back to the store's listed size when positive.
    val sizeBytes = if (entry.installed && installedFolder != null) {
        diskSize(installedGame, installedFolder)
    } else {
        entry.item?.let { StoreSizes.size(it) }?.takeIf { it > 0 }
    }

    // What the second line says: an active download first, then an available update,
    // then not installed, last played, or plain installed.
    val state = when {
        download != null -> downloadLabel(download)
        entry.installed && libraryUpdateAvailable(entry) -> stringResource(R.string.common_update)
        !entry.installed -> stringResource(R.string.stores_section_not_installed)
        // Last played reads like "2 days ago", with its first letter capitalized. A zero or
        // negative timestamp shows the never-played text instead.
        entry.game != null -> playedSpan(entry.game.lastPlayed)?.replaceFirstChar { it.uppercase() }
            ?: stringResource(R.string.games_never_played)
        else -> stringResource(R.string.stores_installed_chip)
    }
    // Empty size strings are dropped, so the line never ends with a bare separator.
    val meta = listOfNotNull(state, sizeBytes?.let { formatBytes(it) }?.takeIf { it.isNotEmpty() })

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 64.dp)
            .onGloballyPositioned { bounds[0] = it }
            .then(paneModifier)
            .paneItem("card:${entry.key}")
            .then(if (firstInPane) Modifier.firstTile().paneEntry() else Modifier)
            .clip(RoundedCornerShape(rowRadius))
            .glideBorder(
                hot,
                RoundedCornerShape(rowRadius),
                palette.signal,
                palette.line
            )
            .hoverable(interactionSource = src)
            .clickable(
                interactionSource = src,
                indication = LocalIndication.current,
                role = Role.Button,
                onClick = launch
            )
            .controllerConfirm(onConfirm = onConfirm ?: launch)
            .padding(horizontal = rowRadius, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Uninstalled art is dimmed to 55 % unless it is downloading, which reads at full
        // strength.
        Box(
            modifier = Modifier
                .width(96.dp)
                .height(54.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(artBrush(hueOf(entry.title)))
                .graphicsLayer { alpha = if (!entry.installed && download == null) 0.55f else 1f },
            contentAlignment = Alignment.TopStart
        ) {
            art?.let {
                AsyncImage(
                    model = it, contentDescription = null, modifier = Modifier.matchParentSize(),
                    contentScale = ContentScale.Crop
                )
            }
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(
                text = entry.title, color = colors.onBackground, fontSize = 14.sp,
                fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                SourceChip(entry.source, true, label = entry.favoritesBadge(), colours = entry.favoritesColours())
                Text(
                    meta.joinToString("  ·  "), color = colors.onSurfaceVariant, fontSize = 12.sp,
                    overflow = TextOverflow.Ellipsis, maxLines = 1
                )
            }
        }
        // The trailing slot shows the download percent, or a download glyph for an uninstalled
        // row, and nothing for an installed one.
        if (download != null) Text(
            "${download.percent}%", color = palette.signal, fontSize = 11.sp,
            fontWeight = FontWeight.Bold, maxLines = 1
        )
        else if (!entry.installed) Icon(
            Icons.Outlined.Download, contentDescription = null, Modifier.size(16.dp),
            tint = colors.onSurfaceVariant
        )
    }
}

/** Minimal clickable glyph for the header row. Tinted with the palette signal colour while focused. */
@Composable
fun HeaderIconButton(
    description: String,
    icon: ImageVector,
    key: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val colorScheme = MaterialTheme.colorScheme
    val palette = LocalPalette.current
    val interactionSource = remember { MutableInteractionSource() }
    val focused = rememberHot(interactionSource)
    // The caller's modifier comes first, so a test tag or anchor applies to the whole button.
    Box(
        // paneItem() keys the button for pane focus; controllerConfirm lets the controller activate it.
        modifier = modifier
            .paneItem("btn:$key")
            .size(32.dp)
            .clip(CircleShape)
            .background(if (focused) palette.signal.copy(alpha = 0.14f) else Color.Transparent)
            .glideBorder(focused, CircleShape, palette.signal)
            .hoverable(interactionSource)
            .clickable(interactionSource = interactionSource, indication = LocalIndication.current, role = Role.Button, onClick = onClick)
            .controllerConfirm(onConfirm = onClick)
            .semantics { this.contentDescription = description },
        contentAlignment = Alignment.Center,
    ) {
        // The icon has no description of its own, because the Box's semantics already carry it.
        Icon(icon, contentDescription = null, tint = if (focused) palette.signal else colorScheme.onSurfaceVariant, modifier = Modifier.size(18.dp))
    }
}

/** Attaches the pane's primary focus requester and counts this entry as attached while it is in
 *  composition. Without a front focus the modifier is returned unchanged. */
@Composable
fun Modifier.paneEntry(): Modifier {
    val r = LocalFrontFocus.current ?: return this
    // The counter rises and falls with composition, so the front focus can tell whether any tile
    // currently holds the primary requester.
    androidx.compose.runtime.DisposableEffect(r) {
        r.primaryAttached++
        onDispose { r.primaryAttached-- }
    }
    return this.focusRequester(r.primary)
}

/** Whether an entry stays visible under the Xbox source filter. The "all" filter and non-Xbox entries
 *  always pass; cloud-only Xbox titles without a catalog item pass only the "cloud" filter, the rest
 *  are matched against their catalog item. */
fun keepsXbox(filter: String, e: LibraryEntry): Boolean {
    // Any filter other than "all" is matched below, and only against Xbox entries.
    if (filter == "all" || e.source != Store.XBOX.id) return true
    // For example, a cloud-only row with no catalog item passes "cloud" and fails "owned" or
    // "gamepass".
    return if (e.game?.library == "xbox-cloud" && e.item == null) {
        filter == "cloud"
    } else {
        // An Xbox entry without a catalog item, and not cloud-only, fails every facet except
        // "all".
        e.item?.let { XboxLibraryFilter.keeps(filter, it) } == true
    }
}

/** Display label for an Xbox filter id; unknown ids fall back to "all". */
@Composable
internal fun xboxFilterLabel(filter: String): String = when (filter) {
    "owned" -> stringResource(R.string.game_install_access_owned)
    "cloud" -> stringResource(R.string.xbox_filter_cloud)
    "gamepass" -> stringResource(R.string.xbox_filter_game_pass)
    else -> stringResource(R.string.stores_tab_all)
}

/**
 * Records the row's bounds and art, when it is still attached, so the detail transition starts
 * from the row. Selection happens either way.
 */
private fun clickedRow(coords: LayoutCoordinates?, onSelect: (String) -> Unit, entry: LibraryEntry, scale: Float, art: Any?) {
    // Record this row's card so the glide starts here.
    coords?.takeIf { it.isAttached }?.let { attached ->
        StoresMotion.markCard(CardMark(entry.key, attached.boundsInRoot(), scale, (art as? File)?.path ?: (art as? String)))
    }
    onSelect(entry.key)
}

/**
 * A header filter button whose panel can hold an owned or installed switch, the Xbox facet
 * choices, or both. The caller decides through owned and signedInEpic. A button without a layout
 * anchor yet does nothing when clicked.
 */
@Composable
private fun LibraryFilterButton(
    owned: Boolean?, onChange: (Boolean) -> Unit, signedInEpic: Boolean
) {
    val p = LocalPalette.current
    val ctx = LocalContext.current
    val filterTitle = stringResource(R.string.library_filter)
    val filterValue = stringResource(
        if (owned == true) R.string.library_filter_all_owned else R.string.library_filter_installed
    )
    // A null choice means the Xbox library filter is shown instead of the owned/installed switch.
    val value = if (owned == null) xboxFilterLabel(XboxLibraryFilter.current) else filterValue
    // The panel's item count. 2 covers the two owned choices when that switch is shown, and the
    // facet count is added when facets are shown.
    val valueRes = if (owned == null) 0 else 2
    val summary = "$filterTitle · $value"
    var anchor by remember { mutableStateOf<Rect?>(null) }
    Box(
        Modifier.onGloballyPositioned { anchor = it.boundsInRoot() },
        contentAlignment = Alignment.TopStart,
    ) {
        HeaderIconButton(summary, Icons.Filled.FilterAlt, "library-filter", Modifier.testTag("library-filter"), onClick = {
            val r = anchor ?: return@HeaderIconButton
            Steps.ask(
                StepAsk(r, StepSide.Left, p.signal, 8.dp,
                    valueRes + if (signedInEpic) XboxLibraryFilter.ALL_FILTERS.size else 0,
                    header = {
                        Row(
                            Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Box(
                                Modifier.size(6.dp).background(p.signal, CircleShape),
                            )
                            Spacer(Modifier.width(6.dp))
                            Text(
                                filterTitle.uppercase(), color = p.signal, fontSize = 10.sp,
                                fontWeight = FontWeight.Black, letterSpacing = 1.3.sp,
                            )
                        }
                    },
                    body = {
                        val filter = XboxLibraryFilter.current
                        Column(Modifier.padding(vertical = 4.dp)) {
                            // The owned switch writes "true" or "false" and reports the choice as
                            // a Boolean.
                            if (owned != null) {
                                PriorityOnController {
                                    DeckControl(
                                        name = filterTitle,
                                        icon = Icons.Filled.Storefront,
                                        kind = DeckKind.SELECT(DeckEnum(owned.toString(),
                                            listOf(
                                                DeckEnum("true", ctx.getString(R.string.library_filter_all_owned)),
                                                DeckEnum("false", ctx.getString(R.string.library_filter_installed)),
                                            )
                                        )),
                                        onAction = { onChange.invoke(it == "true") },
                                    )()
                                }
                            }
                            // Each facet choice saves itself through XboxLibraryFilter, and the
                            // current facet is shown checked.
                            if (signedInEpic) {
                                XboxLibraryFilter.ALL_FILTERS.forEach { f ->
                                    PriorityOnController {
                                        DeckControl(
                                            name = xboxFilterLabel(f),
                                            icon = PlayPage.filterIcon(f),
                                            checked = filter == f,
                                            onAction = { XboxLibraryFilter.set(ctx, f) },
                                        )()
                                    }
                                }
                            }
                        }
                    },
                )
            )
        })
    }
}

/**
 * Header button that picks an itch.io or Game Jolt collection. Its description names the chosen
 * collection, or all games when none is picked, and its panel lists "all" followed by each
 * collection.
 */
@Composable
private fun CollectionsButton(store: Store) {
    val p = LocalPalette.current
    val ctx = LocalContext.current
    val label = stringResource(R.string.itch_collections)
    val allGames = stringResource(R.string.stores_tab_all)
    var anchor by remember { mutableStateOf<Rect?>(null) }

    val isGameJolt = store == Store.GAMEJOLT
    val summary = if (isGameJolt) GameJoltCollections.chosen()?.title else ItchCollections.chosen()?.title
    // A null selection matches the leading null entry below, so "all games" shows checked when no
    // collection is picked.
    val activeId = if (isGameJolt) GameJoltCollections.selected else ItchCollections.selected

    Box(
        Modifier.onGloballyPositioned { anchor = it.boundsInRoot() },
        contentAlignment = Alignment.TopStart
    ) {
        HeaderIconButton("$label · ${summary ?: allGames}", CollectionsIcon, "${store.id}-collections", Modifier.testTag("${store.id}-collections"), onClick = {
            val r = anchor ?: return@HeaderIconButton
            // The leading null entry stands for "all games".
            val entries: List<Pair<String, String>?> = listOf(null) +
                if (isGameJolt) {
                    GameJoltCollections.list.map { c ->
                        val count = GameJoltCollections.gamesOf(c.id)?.size?.let { " ($it)" }.orEmpty()
                        // Game Jolt shows a count only when its games have been loaded. Itch.io
                        // titles always show their listed count.
                        c.id to (c.title + count)
                    }
                } else {
                    ItchCollections.list.map { c -> c.id to "${c.title} (${c.count})" }
                }
            Steps.ask(
                StepAsk(
                    r,
                    side = StepSide.Left,
                    accent = p.signal,
                    pillCorner = 8.dp,
                    items = entries.size,
                    header = {
                        Row(
                            Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Box(
                                Modifier.size(6.dp).background(p.signal, CircleShape),
                            )
                            Spacer(Modifier.width(6.dp))
                            Text(
                                label.uppercase(), color = p.signal, fontSize = 10.sp,
                                fontWeight = FontWeight.Black, letterSpacing = 1.3.sp,
                            )
                        }
                    },
                    body = {
                        Column(Modifier.padding(vertical = 4.dp)) {
                            for (entry in entries) {
                                val id = entry?.first
                                val title = entry?.second ?: allGames
                                PriorityOnController {
                                    DeckControl(
                                        name = title,
                                        icon = CollectionsIcon,
                                        modifier = Modifier.adjustFontScale(fontScale = 0.92f),
                                        checked = activeId == id,
                                        onAction = {
                                            if (isGameJolt) GameJoltCollections.select(ctx, id)
                                            else ItchCollections.select(ctx, id)
                                        },
                                    )()
                                }
                            }
                        }
                    },
                )
            )
        })
    }
}

/**
 * Header button that opens the four display options: cover info, tile size, favorites and
 * soundtrack minimum volume.
 */
@Composable
fun DisplayButton() {
    val p = LocalPalette.current; val ctx = LocalContext.current
    val displayLabel = stringResource(R.string.library_display)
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
                            accent = p.signal,
                            pillCorner = 8.dp,
                            items = 4,
                            header = {
                                StepGlyph(Icons.Filled.Visibility, p.signal)
                            },
                            body = {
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

/**
 * Header button listing every sort. Picking one goes through actions.onStoresSort, and the current
 * sort shows selected.
 */
@Composable
private fun SortButton(state: FrontEndState, actions: FrontEndActions) {
    val p = LocalPalette.current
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
                            accent = p.signal,
                            pillCorner = 8.dp,
                            items = SessionPrefs.STORES_SORTS.size,
                            header = {
                                StepGlyph(Icons.Filled.Sort, p.signal)
                            },
                            body = {
                                SessionPrefs.STORES_SORTS.forEach { sort ->
                                    StepChoice(sortName(sort), selected = state.storesSort == sort, open = open) { actions.onStoresSort(sort) }
                                }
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
    // For example, with the last view active, the next index wraps to 0. An unknown current view
    // has index −1 and also yields the first view.
    val next = views[(views.indexOf(state.storesView) + 1) % views.size]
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
    // stored, not the value. The cards follow through LibraryDisplay: "title" shows the title,
    // "details" the title and the size line.
    SessionPrefs.LIB_COVER_INFO.forEachIndexed { i, _ -> entry(SessionPrefs.LIB_COVER_INFO_OPT_RES[i], m.value == i) {
        // The position is saved, and the flags below are then brought in line with it.
        m.value = i; SessionPrefs.setEnumPos(ctx, ck, SessionPrefs.LIB_COVER_INFO, i)
        // Each toggle runs only when the flag differs. Position 0 turns both title and size off, 1
        // turns the title on with size off, and 2 turns both on.
        if (LibraryDisplay.title != (i > 0)) LibraryDisplay.toggleTitle(ctx)
        if (LibraryDisplay.size != (i == 2)) LibraryDisplay.toggleSize(ctx)
    } }
}
@Composable private fun TileChoices(entry: @Composable (Int, Boolean, () -> Unit) -> Unit, ctx: Context) {
    val tk = SessionPrefs.LIB_TILE_SIZE_KEY; val m = mutableStateOf(SessionPrefs.enumPos(ctx, tk, SessionPrefs.LIB_TILE_SIZE, SessionPrefs.LIB_TILE_SIZE_DEFAULT))
    // LIB_TILE_SIZE_OPT_RES is indexed in parallel with LIB_TILE_SIZE in the same way. The cards
    // follow through LibraryDisplay: small, medium and large are the middle three of its scales.
    SessionPrefs.LIB_TILE_SIZE.forEachIndexed { i, _ -> entry(SessionPrefs.LIB_TILE_SIZE_OPT_RES[i], m.value == i) {
        m.value = i; SessionPrefs.setEnumPos(ctx, tk, SessionPrefs.LIB_TILE_SIZE, i)
        // Steps by the difference, leaving the level at i + 1. For example, level 3 and picking i
        // = 0 steps −2 to level 1.
        LibraryDisplay.step(ctx, i + 1 - LibraryDisplay.level)
    } }
}
@Composable private fun FavoritesToggle(entry: @Composable (Int, Boolean, () -> Unit) -> Unit) {
    val ctx = LocalContext.current; val favs = mutableStateOf(SessionPrefs.libraryShowFavorites(ctx))
    // Each choice writes the preference straight away, along with the shown state.
    entry(R.string.step_on, favs.value) { favs.value = true; SessionPrefs.setLibraryShowFavorites(ctx, true) }
    entry(R.string.step_off, !favs.value) { favs.value = false; SessionPrefs.setLibraryShowFavorites(ctx, false) }
}

@Composable private fun SoundtrackChoice(
    entry: @Composable (Int, Boolean, () -> Unit) -> Unit,
) {
    val ctx = LocalContext.current
    val cur = mutableStateOf(SessionPrefs.soundtrackMinVolume(ctx))
    SessionPrefs.SOUNDTRACK_MIN_OPT_RES.forEachIndexed { i, lbl ->
        entry(lbl, cur.value == i) {
            cur.value = i
            SessionPrefs.setSoundtrackMinVolume(ctx, i)
            // Playback pauses after the change, so the new minimum takes effect from the next
            // start.
            com.taldevik.launcher.playback.SoundtrackController.pause(ctx)
        }
    }
}

// Only the favorites entry of the collection source gets a badge.
@Composable
private fun LibraryEntry.favoritesBadge(): String? = if (game?.appId == 2000000000 && source == "collection")
        stringResource(R.string.soundtracks_favorites) else null

/**
 * Uses the same condition as the badge, so the label and colours always appear together.
 */
private fun LibraryEntry.favoritesColours(): SourceColours? =
    if (game?.appId == 2000000000 && source == "collection") favoritesColours else null

/**
 * The label and explanation above one display option's choices.
 */
@Composable private fun DisplayRow(labelRes: Int, bodyRes: Int) {
    Box(Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 3.dp)) {
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(stringResource(labelRes), style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurface)
            Text(stringResource(bodyRes), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/**
 * The library screen. It gathers entries from local games, the stores and the soundtracks, then
 * filters, sorts and groups them. It shows them in CardDetailHost next to the detail for the
 * selected key, and moves focus between the grid and the detail when either opens or closes.
 * selected carries either a section name or an "app:" or "sound:" key for an open detail.
 */
@Composable
fun LibraryPage(
    s: FrontEndState,
    a: FrontEndActions,
    selected: String,
    onSelect: (String) -> Unit,
    modifier: Modifier,
) {
    val ctx = LocalContext.current
    val narrowPane = LocalNarrowPane.current
    val focus = LocalFrontFocus.current
    val focusManager = LocalFocusManager.current
    val inputMode = LocalInputModeManager.current
    // Store state refreshes once per entry into the page.
    LaunchedEffect(Unit) { StoresState.refresh(ctx) }
    // Each loader runs once per composition entry, before any of this state is read.
    remember { LibraryDisplay.load(ctx) }
    remember { FolderSizes.load(ctx) }
    remember { LibraryFavorites.load(ctx) }
    rememberHiddenSync()
    // Both the soundtrack section and an open soundtrack detail count as soundtrack mode.
    val isSoundtrack = selected == "soundtracks" || selected.startsWith("sound:")
    // Favorites do not apply in soundtrack mode, so the favorites tab drops out there.
    val favorites = if (isSoundtrack) emptySet() else LibraryFavorites.keys
    // Hidden entries are concealed everywhere except in soundtrack mode.
    val concealed: (LibraryEntry) -> Boolean = { !isSoundtrack && LibraryHidden.isHidden(it) }
    // Store libraries only take part outside the shortcut picker and soundtrack mode.
    val keys = !s.shortcutPicker && !isSoundtrack
    // Previews only apply where store libraries take part, so the picker and soundtrack mode
    // always see real data.
    val preview = if (keys) DevPreview.library else LibraryPreview.OFF
    // The sample preview counts every store with a backend as signed in. The signed-out preview
    // counts none.
    val signedIn = when (preview) {
        LibraryPreview.SAMPLE -> Store.entries.filter { StoresState.backend(it) != null }
        LibraryPreview.SIGNED_OUT -> emptyList()
        else -> Store.entries.filter { StoresState.isSignedIn(it) }
    }
    // Restarts when the signed-in list changes. List keys compare by content, so a new list with
    // the same stores does not reload.
    LaunchedEffect(keys, signedIn, preview) {
        if (keys) {
            for (store in signedIn) {
                if (preview == LibraryPreview.SAMPLE) StoresState.preview(ctx, store)
                else StoresState.loadLibrary(ctx, store)
            }
        }
    }
    // Empty unless store libraries take part. A store whose library has not loaded contributes an
    // empty list rather than nothing.
    val libraries = if (!keys) emptyMap() else when (preview) {
        LibraryPreview.SAMPLE -> signedIn.associateWith { sampleOwned(it) }
        else -> signedIn.associateWith { StoresState.library[it] ?: emptyList() }
    }
    // The real install keys stay separate, because the size logic below uses them to tell real
    // installs from sample ones.
    val installedKeys = StoresState.installed.map { it.key }.toSet()
    val installed = installedKeys +
        (if (preview == LibraryPreview.SAMPLE) sampleInstalled(libraries) else emptySet())
    // Sync status lines appear only for real, signed-in stores with no preview.
    val clients = if (keys && preview == LibraryPreview.OFF)
        signedIn.mapNotNull { store -> StoresState.status[store]?.let { store to it } } else emptyList()
    val xboxCloud = rememberXboxCloudRows(s)
    remember { SoundtrackCollections.load(ctx) }
    val collectionsSnap = SoundtrackCollections.snapshot
    val favoritesLabel = stringResource(R.string.soundtracks_favorites)
    // Rebuilt only when one of these inputs changes. The search, filters and sorting run on every
    // recomposition over this cached list.
    val entries = remember(
        isSoundtrack, s.steamGames, s.soundtracks, s.soundtracksEnabled, xboxCloud, libraries, installed,
        collectionsSnap, favoritesLabel, preview,
    ) {
        if (isSoundtrack) {
            // Soundtracks are keyed "sound:" plus their appId and always count as installed, so
            // the installed filter never hides them.
            val collected = s.soundtracks.map {
                LibraryEntry("sound:${it.appId}", it.source, it.name, it, null, true)
            }
            // Nothing saved anywhere: skip building the collection rows.
            val albumEntries = if (s.soundtracks.isEmpty() && collectionsSnap.favorites.isEmpty() &&
                collectionsSnap.collections.isEmpty()
            ) emptyList()
            else SoundtrackCollections.games(ctx, favoritesLabel, true)
            // Saved collections, including favorites, become entries after the collected
            // soundtracks and use the same key form.
            collected + albumEntries.map {
                LibraryEntry("sound:${it.appId}", it.source, it.name, it, null, true)
            }
        } else {
            // With the soundtrack page off, soundtracks other than added folders join the games.
            val looseSoundtracks = if (s.soundtracksEnabled) emptyList()
            else s.soundtracks.filter { it.library != "added" }
            // Cloud rows join the local games here, and libraryEntries drops those already covered
            // by a store entry.
            val merged = libraryEntries(s.steamGames + xboxCloud + looseSoundtracks, libraries, installed)
            // This preview rebuilds every entry as uninstalled, keeping all other fields.
            if (preview == LibraryPreview.NOTHING_INSTALLED)
                merged.map { LibraryEntry(it.key, it.source, it.title, it.game, it.item, false) }
            else merged
        }
    }
    val addingSoundtrackState = remember { mutableStateOf(false) }
    var addingSoundtrack by addingSoundtrackState
    LaunchedEffect(Unit) { XboxLibraryFilter.load(ctx) }
    // Re-read from the saved preference whenever another screen requests the owned view.
    var showUninstalled by remember(LibraryView.ownedRequest) {
        mutableStateOf(SessionPrefs.libraryShowUninstalled(ctx))
    }
    // Per-collection override: the collection id and whether it lists uninstalled games.
    var uninstallOutcome by remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    // Clearing the override makes the global choice apply again, even inside a collection.
    val setShowUninstalled: (Boolean) -> Unit = { show ->
        uninstallOutcome = null
        showUninstalled = show
        SessionPrefs.setLibraryShowUninstalled(ctx, show)
    }
    val containsItchCloud = libraries.containsKey(Store.ITCH)
    val gameJoltCollections = libraries.containsKey(Store.GAMEJOLT)
    remember { StoreTabsState.load(ctx) }
    // Reads the tab settings loaded just above. The order, shown flags and library placements all
    // come from here.
    val tabs = StoreTabsState.tabs
    // Stores shown as tabs that still need signing in get a sign-in chip.
    val signedInIds = if (keys && StoresState.accountsLoaded && preview != LibraryPreview.SAMPLE)
        // Shown tabs with a backend that are not signed in, or all of them under the signed-out
        // preview. The sample preview and an unloaded account list give none.
        tabs
            .filter { tab ->
                tab.shown && StoresState.backend(tab.store) != null &&
                    (preview == LibraryPreview.SIGNED_OUT ||
                        storeAccount(tab.store) != StoreAccount.SIGNED_IN)
            }
            .map { it.store.id }
            .toSet()
    else emptySet()
    val tabOrder = tabs.map { it.store.id }
    // Signed-in stores, the custom and Battle.net tabs, and stores needing sign-in all stay
    // visible even with no entries.
    val placesShown = alwaysLibraryTabs(libraries.keys, keys, isSoundtrack) + signedInIds
    val placesHidden = if (isSoundtrack) emptySet()
    else tabs.filter { !it.shown }.map { it.store.id }.toSet()
    // Soundtrack mode ignores the user's tab placements and hidden tabs and uses the defaults.
    val sources = librarySources(
        entries, tabOrder, placesShown, favorites, concealed, placesHidden,
        if (isSoundtrack) DEFAULT_LIBRARY_PLACES else StoreTabsState.libraryPlaces,
        if (isSoundtrack) setOf("hidden") else StoreTabsState.libraryHidden,
    )
    // The picked source, or "all" once it is no longer offered.
    val active = LibraryView.source.takeIf { it == "all" || it in sources } ?: "all"
    // For example, "  Doom " becomes "doom". Titles are matched as lowercase substrings.
    val query = LibraryView.query.trim().lowercase()
    // The Xbox facet only applies on the Xbox tab. Other tabs pass every entry.
    val xboxFacet = if (active == Store.XBOX.id) XboxLibraryFilter.current else "all"
    // Collections load and update checks run when their store's tab becomes active and that
    // library is present.
    LaunchedEffect(active, containsItchCloud, gameJoltCollections) {
        if (active == Store.ITCH.id && containsItchCloud) {
            ItchCollections.load(ctx)
            ItchUpdates.check(ctx)
        }
        if (active == Store.GAMEJOLT.id && gameJoltCollections) {
            GameJoltCollections.load(ctx)
            GameJoltUpdates.check(ctx)
        }
    }
    val chosen = when (active) {
        Store.ITCH.id -> ItchCollections.chosen()?.id
        Store.GAMEJOLT.id -> GameJoltCollections.chosen()?.id
        else -> null
    }
    // Null when no collection is chosen, which keeps the whole library as the base list.
    val collectionGames = chosen?.let {
        if (active == Store.GAMEJOLT.id) GameJoltCollections.gamesOf(it)
        else ItchCollections.gamesOf(it)
    }
    val baseEntries = if (chosen == null) entries
    else collectionEntries(
        entries,
        collectionGames ?: emptyList(),
        Store.byId(active) ?: Store.ITCH,
    )
    // The base list is narrowed by the tab, the search and the Xbox facet together. Hidden entries
    // are excluded through the concealed check.
    val sourceEntries = baseEntries.filter { entry ->
        inLibrarySource(active, entry, favorites, concealed) &&
            (query.isEmpty() || entry.title.lowercase().contains(query)) &&
            keepsXbox(xboxFacet, entry)
    }
    // A chosen collection lists uninstalled games unless its own override says otherwise.
    val showUninstalledEffective = if (chosen == null) showUninstalled
    else uninstallOutcome?.takeIf { it.first == chosen }?.second ?: true
    // produceState restarts on every key change. A new keystroke cancels the pending delay, so
    // only a query left still for 150 ms triggers a scan.
    val soundtrackAll by produceState(emptyList<SoundtrackIndex.Hit>(), isSoundtrack, query, active, s.soundtracks) {
        // A search runs only in soundtrack mode with a non-empty query.
        if (!isSoundtrack || query.isEmpty()) {
            value = emptyList()
            return@produceState
        }
        delay(150L) // coalesce the keystroke stream into one scan
        // The index scan runs off the main thread, and its result replaces the hits.
        value = withContext(Dispatchers.IO) {
            SoundtrackIndex.search(ctx, s.soundtracks, active, query)
        }
    }
    // Hits from other sources drop out on a store tab. The "all" tab keeps every hit.
    val soundtracks = soundtrackAll.filter { active == "all" || it.game.source == active }
    val playNow = rememberCoroutineScope()
    val playHit: (SoundtrackIndex.Hit) -> Unit = { hit ->
        playHit(playNow, ctx, hit)
    }
    val savedDialogState = remember { mutableStateOf(false) }
    var savedDialog by savedDialogState
    // The hidden tab lists its entries whether installed or not.
    val visible = if (showUninstalledEffective || active == "hidden")
        sourceEntries else sourceEntries.filter { e -> e.installed }
    // For example, 10 entries with 4 uninstalled and the block collapsed give 6 visible and 4
    // hidden, the count the toggle row shows.
    val hiddenAway = if (showUninstalledEffective || active == "hidden") 0
    else sourceEntries.count { e -> !e.installed }
    val sortField = s.storesSort
    // Only the two size sorts need sizes to be requested or waited for.
    val sortsSize = sortField == "sizeAsc" || sortField == "sizeDesc"
    // Install and last-played times are keyed by store key, for the two time-based sorts.
    val installedAt = StoresState.installed.associate { it.key to it.sidecar.installedAt }
    val playedAt = s.steamGames
        .filter { it.storeId != null }
        .associate { "${it.source}:${it.storeId}" to it.lastPlayed }
    // A size sort needs every candidate's size: ask for the ones not known yet.
    LaunchedEffect(sortsSize, visible.map { it.key }) {
        // Keyed on the visible keys, so a changed list triggers new requests. Each entry asks for
        // exactly one kind of size.
        if (!sortsSize) return@LaunchedEffect
        for (entry in visible) {
            // An installed store game is measured on disk and skips the other two requests.
            val game = entry.storeKey?.let { key -> StoresState.installed.firstOrNull { it.key == key } }
            if (game != null) {
                StoreSizes.requestDisk(ctx, game.key, game)
                continue
            }
            if (entry.game?.gameFiles != null) {
                FolderSizes.request(entry.game.gameFiles)
                continue
            }
            if (entry.item != null && entry.item.accessible) {
                StoreSizes.request(ctx, entry.item)
            }
        }
    }
    // Recreated whenever the sort changes, so every new size sort starts its own wait.
    var sizesWaited by remember(sortsSize) { mutableStateOf(false) }
    // Stop holding the order for missing sizes after a while.
    LaunchedEffect(sortsSize) {
        // After 8 s the order settles even if some sizes never arrive.
        if (sortsSize) {
            delay(8000L)
            sizesWaited = true
        }
    }

    // Within LibraryPage these local helpers take precedence over the file-level sizeOf and
    // sizeComing. An installed key reads the measured disk size, game files read the folder scan,
    // and an item reads the store size.
    fun sizeOf(entry: LibraryEntry): Long? {
        val key = entry.storeKey
        if (key != null && key in installed) return StoreSizes.diskSize(key)
        entry.game?.gameFiles?.let { return FolderSizes.known[it.path] }
        return entry.item?.let { StoreSizes.sizeOf(it) }
    }

    fun sizeComing(entry: LibraryEntry): Boolean {
        val key = entry.storeKey
        // A sample-preview install has nothing to measure, so only real install keys count as
        // coming. For example, a key from sampleInstalled returns false and never holds the order.
        if (key != null && key in installed) return key in installedKeys
        return entry.game?.gameFiles != null || entry.item?.accessible == true
    }

    // For example, with a size sort on, under 8 s elapsed and one entry still waiting on its first
    // size, the order is held.
    val sizesPending = sortsSize && !sizesWaited && visible.any { sizeOf(it) == null && sizeComing(it) }
    val byTitle: (LibraryEntry) -> String = { it.title }
    val byRelease: (LibraryEntry) -> String = { it.item?.releaseDate ?: "" }
    val byPlayed: (LibraryEntry) -> Long = { e ->
        entryTime(e.game?.lastPlayed, e.storeKey?.let { playedAt[it] })
    }
    val byInstalled: (LibraryEntry) -> Long = { e ->
        entryTime(e.storeKey?.let { installedAt[it] }, e.game?.installedAt)
    }
    // An unknown size sorts as zero.
    val bySize: (LibraryEntry) -> Long = { e -> sizeOf(e) ?: 0L }
    val sorted = sortGames(visible, sortField, byTitle, byRelease, byPlayed, byInstalled, bySize)
    // Last settled order, kept while sizes are still arriving so cards don't jump around.
    var frozenOrder by remember { mutableStateOf(emptyList<LibraryEntry>()) }
    // While sizes are pending, visible is arranged to follow the last settled order, as
    // retainOrder does with keys, so cards stay put as sizes arrive.
    val ordered = if (sizesPending) retainOrder(visible, frozenOrder) { it.key } else sorted
    // Runs after the composition commits. Writing an equal list does not trigger recomposition,
    // because mutableStateOf compares values structurally.
    SideEffect {
        if (!sizesPending) frozenOrder = sorted
    }
    // Installed tiles come first, so split below is just the installed count. For example, 3
    // installed of 5 gives 3. All installed or none installed gives 0, meaning no split.
    val grouped = installedFirst(ordered)
    // On the soundtrack collection tab, entries whose appId equals that constant go first.
    // sortedBy is stable, so the rest keep their order.
    val shown = if (isSoundtrack && active == "collection")
        grouped.sortedBy { if (it.game?.appId == 2000000000) 0 else 1 }
    else grouped
    // Where installed cards end, when both installed and uninstalled cards are shown.
    val split = shown.count { it.installed }.takeIf { it in 1 until shown.size } ?: 0
    // A detail is open only when selected carries this mode's key prefix. Plain section names
    // leave it closed.
    val open = selected.takeIf { it.startsWith(if (isSoundtrack) "sound:" else "app:") }
    val back: () -> Unit = { onSelect(if (isSoundtrack) "soundtracks" else "games") }
    // With no detail open, Back first clears the search. With a detail open, the second handler
    // closes it. Only one is enabled at a time.
    BackHandler(open == null && LibraryView.query.isNotEmpty()) { LibraryView.query = "" }
    BackHandler(open != null) { back() }
    // The detail's fallback focus target, used until its back button attaches.
    val lead = remember { FocusRequester() }
    var detailFocused by remember { mutableStateOf(false) }
    // Remembers the last opened key, so closing the detail can return focus to that card.
    var lastOpened by remember { mutableStateOf<String?>(null) }
    // A plain array, so the effect can update it without recomposing.
    val wasOpen = remember { booleanArrayOf(false) }
    val backLabel = stringResource(if (isSoundtrack) R.string.rail_soundtracks else R.string.rail_games)
    // Keyboard focus follows the detail: onto its back button when it opens, back onto the
    // card that opened it (or the first tile) when it closes.
    LaunchedEffect(open) {
        // closed is true only when a detail was open and now is not. The first run with nothing
        // open returns without touching focus.
        val closed = open == null && wasOpen[0]
        wasOpen[0] = open != null
        if (open != null) lastOpened = open
        else if (!closed) return@LaunchedEffect
        // Focus only moves for keyboard users and when a front focus exists.
        if (inputMode.inputMode != InputMode.Keyboard || focus == null) return@LaunchedEffect
        // Waits up to 60 frames while the confirm key is still held before moving focus.
        repeat(60) { if (HeldKeys.confirm) withFrameNanos { } }
        if (open == null) {
            val cardKey = lastOpened?.let { "card:$it" }
            // Retries for up to 45 frames. It stops once the card reports focus, or once the first
            // tile accepts focus.
            repeat(45) {
                withFrameNanos { }
                if (cardKey != null && focus.last == cardKey) return@LaunchedEffect
                // The card is tried only while its requester is attached. A failed request just
                // retries on the next frame.
                val target = cardKey?.let { k -> focus.items[k]?.takeIf { (focus.attached[k] ?: 0) > 0 } }
                if (target != null) {
                    runCatching { target.requestFocus() }
                } else if (focus.firstTileAttached > 0 &&
                    runCatching { focus.firstTile.requestFocus() }.isSuccess
                ) {
                    return@LaunchedEffect
                }
            }
            return@LaunchedEffect
        }
        val backKey = "back:$backLabel"
        // Retries for up to 45 frames until the detail reports focus. It targets lead for the
        // first 20 frames, then the back button once attached.
        repeat(45) { frame ->
            withFrameNanos { }
            if (detailFocused) return@LaunchedEffect
            val target = if (frame >= 20)
                focus.items[backKey]?.takeIf { (focus.attached[backKey] ?: 0) > 0 } ?: lead
            else lead
            runCatching { target.requestFocus() }
        }
    }
    LaunchedEffect(Unit) {
        // A one-shot request: the flag is cleared before the wait, so the next visit does not
        // repeat it.
        if (!LibraryView.focusFirst || focus == null) return@LaunchedEffect
        LibraryView.focusFirst = false
        if (inputMode.inputMode != InputMode.Keyboard) return@LaunchedEffect
        // Waits for the page's entry motion, scaled by the motion setting, before moving focus.
        delay(Motion.ms(240))
        // Stops once any card holds focus. Otherwise it targets the first tile when attached, or
        // the default requester.
        focusWithinFrames(
            {
                val last = focus.last
                last != null && last.startsWith("card:")
            },
            { if (focus.firstTileAttached > 0) focus.firstTile else FocusRequester.Default },
        )
    }
    // The empty page replaces the grid only in the shortcut picker, when there are no entries, no
    // open detail and no itch.io or Game Jolt library to browse.
    if (!isSoundtrack && s.shortcutPicker && entries.isEmpty() && open == null &&
        !containsItchCloud && !gameJoltCollections
    ) {
        LibraryEmpty(s, a, modifier)
        return
    }
    val listState = remember { LazyGridState() }
    val detailScroll = rememberScrollState()
    val cycledState = remember { mutableIntStateOf(0) }
    var cycled by cycledState
    // A new source or sort scrolls the grid back to its top.
    LaunchedEffect(active, sortField) { listState.scrollToItem(0) }
    // After cycling sources, keep keyboard focus on the active source chip.
    LaunchedEffect(cycled) {
        // Runs only after the sources have been cycled at least once, and only for keyboard users.
        if (cycled == 0 || focus == null || inputMode.inputMode != InputMode.Keyboard) return@LaunchedEffect
        val chipKey = "libchip:$active"
        focusWithinFrames({ focus.last == chipKey }, { focus.items[chipKey] ?: FocusRequester.Default })
    }
    // The first lambda reports whether the grid is scrolled away from its top. The next one
    // records whether focus is inside the detail, which the focus effect above waits on.
    CardDetailHost(
        open,
        detailScroll,
        { listState.firstVisibleItemIndex > 0 || listState.firstVisibleItemScrollOffset > 0 },
        { detailFocused = it },
        modifier
            .padding(horizontal = (if (narrowPane) 14 else 22).dp)
            .padding(top = if (narrowPane) 10.dp else 14.dp),
        (if (narrowPane) 14 else 22).dp,
        (if (narrowPane) 10 else 14).dp,
        { key, content ->
            val ref = GameRef.parse(key)
            // The store is taken from the key, or else from the matching local game's source, to
            // theme the detail.
            val store = ref.store ?: ref.game(s.steamGames)?.source?.let { Store.byId(it) }
            StoreTheme(store) { content() }
        },
        {
            StoreTheme(Store.byId(active)) {
                LibraryPageGridContent(
                    visible = shown,
                    listUninstalled = showUninstalledEffective,
                    open = open,
                    soundMode = isSoundtrack,
                    all = entries,
                    source = active,
                    q = query,
                    state = s,
                    actions = a,
                    grid = listState,
                    split = split,
                    sources = sources,
                    sizesPending = sizesPending,
                    syncing = clients,
                    setShowUninstalled = setShowUninstalled,
                    hiddenUninstalled = hiddenAway,
                    preview = preview,
                    ctx = ctx,
                    focusManager = focusManager,
                    onSelect = onSelect,
                    shownHits = soundtracks,
                    playHit = playHit,
                    concealed = concealed,
                    signInChips = signedInIds,
                    cycled = cycledState,
                    addingSoundtrack = addingSoundtrackState,
                    savedDialog = savedDialogState,
                )
            }
        },
        { key ->
            val soundtrack = isSoundtrack ||
                (!s.soundtracksEnabled && s.soundtracks.any { GameRef.key(it) == key })
            // A soundtrack detail opens in soundtrack mode, or when soundtracks are merged into
            // the games list and the key belongs to one.
            if (soundtrack) SoundtrackDetail(key, s, a, lead, backLabel, back)
            else GameDetail(key, s, a, lead, backLabel, "games", back)
        },
    )
    LibraryPreviewPill(Modifier.padding(12.dp))
    // The saved dialog opens with an empty list. Picking an id opens that soundtrack's detail.
    if (savedDialog) {
        SavedDialog(
            emptyList(),
            { id -> onSelect("sound:$id") },
            { savedDialog = false },
        )
    }
    // The folder picker's cancel and pick both clear the flag, and a pick also hands the folder
    // on.
    if (addingSoundtrack) {
        SyncFolderPicker(
            stringResource(R.string.soundtracks_add_title),
            null,
            { addingSoundtrack = false },
            { dir ->
                addingSoundtrack = false
                a.onSoundtrackAdded(dir)
            },
        )
    }
}

/** Width of a card in the capsules view. */
private val CapsuleWidth = 120.dp

/** The favorites collection's colours. */
private val favoritesColours = SourceColours(Color(0xFF3A2A0A), Color(0xFFFFD27A), Color(0xFFFFB547))

/** Tags the library as read from the 64-bit Steam client. */
@Composable
private fun ClientTag() {
    StateChip(stringResource(R.string.mode_client_arch_x64), ChipTone.PLAIN, compact = true)
}

/** The header's add button: adds a custom game, or a soundtrack folder in soundtrack mode. */
@Composable
private fun AddGameButton(onClick: () -> Unit) {
    HeaderIconButton(
        stringResource(R.string.games_add), Icons.Filled.Add, "library-add",
        Modifier.testTag("library-add"), onClick,
    )
}

/** Stops the game file sync while a game sync folder is set up. */
@Composable
private fun GameFileFolderActions(state: FrontEndState, actions: FrontEndActions, wide: Boolean = false) {
    // Nothing is drawn unless a game sync folder is set.
    val folder = state.gameSyncFolder ?: return
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        if (wide) {
            Text(
                stringResource(R.string.game_file_folder) + ": " + folder,
                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        SecondaryButton(
            stringResource(R.string.game_file_stop_sync), !state.busy, compact = !wide,
            modifier = Modifier.testTag("library-stop-game-sync"), onClick = actions.onStopGameFileSync,
        )
    }
}

/** The empty page's header trailing: a spinner while the shortcut scan still runs. */
@Composable
private fun LibraryEmptyHeaderContent(state: FrontEndState) {
    if (state.shortcutPicker && state.shortcutLibraryScanning) {
        androidx.compose.material3.CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
    }
}

/** The empty page's action: add a game. */
@Composable
private fun LibraryEmptyActionsContent(state: FrontEndState, actions: FrontEndActions) {
    PrimaryButton(
        stringResource(R.string.games_add), enabled = !state.busy,
        modifier = Modifier.testTag("library-empty-add"),
        onClick = { GamesDialogState.adding = true },
    )
}

/** Shown above the tiles while a size sort still waits for sizes. */
@Composable
private fun StoresHeader(state: FrontEndState, actions: FrontEndActions, store: Store?) {
    // The state, actions and store arguments are not read. It only draws the size-sort progress
    // bar.
    libraryGridSizeSortProgressRow()
}

/** One store's library sync status line. */
@Composable
private fun StoreChip(store: Store, label: String, actions: FrontEndActions? = null) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 2.dp).testTag("sync-${store.id}"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The dot uses the store's library source colour, matching its chip in the source row.
        Box(Modifier.size(8.dp).background(sourceColours(store.librarySource).dot, CircleShape))
        Text(
            store.label + " · " + label, color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
    }
}

/** The grid's message when nothing is listed, centred in [modifier]. */
@Composable
private fun EmptyLibrary(text: Int, modifier: Modifier) {
    Box(modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        Text(stringResource(text), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
    }
}

/** The art the custom-games card shows: up to a dozen of the other games' covers. */
internal fun wallTiles(arts: List<Any>): List<Any> = arts.take(12)

/** A labelled card over a wall of [games] art, or [empty] when there is none. */
@Composable
private fun HeroWallCard(
    label: String,
    games: List<Any>,
    accent: SourceColours,
    scale: Dp,
    modifier: Modifier,
    empty: @Composable () -> Unit,
) {
    Column(
        modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(accent.fill).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(label, color = accent.ink, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        // With art present, the empty slot is still drawn below the wall, so the add button is
        // always available.
        if (games.isEmpty()) {
            empty()
        } else {
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                games.forEach { art ->
                    AsyncImage(
                        model = art, contentDescription = null, contentScale = ContentScale.Crop,
                        modifier = Modifier.width(scale * 0.6f).aspectRatio(5f / 7f).clip(RoundedCornerShape(6.dp)),
                    )
                }
            }
            empty()
        }
    }
}

/**
 * The most a download has shown so far, so its bar never steps back between stages. Kept with the
 * row's queuedAt, so a later install of the same key starts from its own progress.
 */
private val steadyMax = HashMap<String, Pair<Long, Float>>()

internal fun steadyProgress(download: DownloadEntry): Float {
    // The previous maximum is reused only when the queue time matches. A new download of the same
    // key starts again from 0.
    val seen = steadyMax[download.key]?.takeIf { it.first == download.queuedAt }?.second ?: 0f
    // For example, 0.6 followed by a stage restart at 0.1 still returns 0.6. Out-of-range
    // fractions are clamped into 0–1 first.
    val now = maxOf(seen, download.fraction.coerceIn(0f, 1f))
    steadyMax[download.key] = download.queuedAt to now
    return now
}

/** The image request for a card's art. */
private fun cardArtRequest(art: Any?, wide: Any?): Any? = art

/** A thin progress bar under a downloading card. */
@Composable
private fun ProgressBarThin(fraction: Float, paused: Boolean, verify: Boolean) {
    val p = LocalPalette.current
    Box(Modifier.fillMaxWidth().height(3.dp).clip(RoundedCornerShape(2.dp)).background(Color.White.copy(alpha = 0.2f))) {
        // Paused downloads draw grey, verification draws in the good colour, and anything else
        // draws in the signal colour.
        Box(
            Modifier.fillMaxWidth(fraction.coerceIn(0f, 1f)).height(3.dp)
                .background(if (paused) p.onSurfaceVariant else if (verify) p.good else p.signal),
        )
    }
}

/** Bytes on disk: the store's measured size for its install, else the folder's. */
private fun diskSize(game: InstalledStoreGame?, folder: File): Long? =
    game?.let { StoreSizes.onDisk[it.key] } ?: FolderSizes.known[folder.path]

/** The state line of a downloading row. */
@Composable
private fun downloadLabel(download: DownloadEntry): String = "${download.percent}%"

/** "2 days ago" for a last-played time, or null when never played. */
private fun playedSpan(lastPlayed: Long): String? =
    if (lastPlayed <= 0L) null
    else android.text.format.DateUtils.getRelativeTimeSpanString(lastPlayed).toString()

/** The label of a library sort. */
@Composable
private fun sortName(sort: String): String = when (sort) {
    "titleAsc" -> stringResource(R.string.stores_sort_title_asc)
    "titleDesc" -> stringResource(R.string.stores_sort_title_desc)
    "lastPlayed" -> stringResource(R.string.stores_sort_last_played)
    "recentlyInstalled" -> stringResource(R.string.stores_sort_recently_installed)
    "sizeDesc" -> stringResource(R.string.stores_sort_size_desc)
    "sizeAsc" -> stringResource(R.string.stores_sort_size_asc)
    "releaseDateDesc" -> stringResource(R.string.stores_sort_release_desc)
    else -> sort
}

/** The signed-in Xbox library's cloud-streamable titles, as "xbox-cloud" rows. */
@Composable
private fun rememberXboxCloudRows(s: FrontEndState): List<Library.SteamGame> {
    val items = StoresState.library[Store.XBOX].orEmpty()
    return remember(items) {
        // Only cloud-streamable items become rows. appId is the hash of "xbox-cloud:" plus the
        // item id, and storeId keeps the item id so libraryEntries can match the row to its store
        // entry.
        items.filter { it.xboxCloud }.map { item ->
            Library.SteamGame(
                appId = "xbox-cloud:${item.id}".hashCode(),
                name = item.title,
                source = Store.XBOX.id,
                library = "xbox-cloud",
                storeId = item.id,
            )
        }
    }
}

/** The alternate grid's header: the games title with the search field and the sort toggle. */
@Composable
private fun libraryGridHeader(
    state: FrontEndState,
    actions: FrontEndActions,
    headerFirst: Boolean,
    selectedIndex: Int,
    entries: List<LibraryEntry>,
    sortOrder: Int,
    isSearching: Boolean,
    query: String,
    showAll: Boolean?,
    onQuery: (String) -> Unit,
    onClear: () -> Unit,
    onSortToggle: () -> Unit,
) {
    // Clearing the field calls onClear instead of onQuery with an empty string.
    ModeHeader(
        title = stringResource(R.string.rail_games),
        query = query,
        onQuery = { if (it.isEmpty()) onClear() else onQuery(it) },
        placeholder = stringResource(R.string.stores_search_library),
        forceSearch = isSearching,
    ) {
        HeaderIconButton(stringResource(R.string.stores_sort), Icons.Filled.Sort, "sort", onClick = onSortToggle)
    }
}

/** The alternate grid's source filters. */
@Composable
private fun libraryGridFilters(filters: List<String>, selected: String, onSelect: (String) -> Unit, enabled: Boolean) {
    // The alternate grid's filters never show the manage chip, and are hidden entirely when
    // disabled.
    if (enabled) LibraryFilters(filters, selected, onSelect, false)
}

/** The first top row: the header, or the filters when they lead; its height is measured. */
@Composable
private fun libraryGridHeaderRow(
    headerFirst: Boolean,
    headerHeight: MutableIntState,
    header: @Composable () -> Unit,
    filterContent: @Composable () -> Unit,
) {
    // Whichever content sits in the first row is measured, so the face width below the rows
    // follows its height.
    Box(Modifier.onSizeChanged { headerHeight.intValue = it.height }) {
        if (headerFirst) header() else filterContent()
    }
}

/** The second top row: whichever of header and filters the first row did not show. */
@Composable
private fun libraryGridFiltersRow(headerFirst: Boolean, filterContent: @Composable () -> Unit, header: @Composable () -> Unit) {
    if (headerFirst) filterContent() else header()
}

/** One store's library sync status. */
@Composable
private fun libraryGridSyncRow(store: Store, label: String) = StoreChip(store, label)

/** Shown while a size sort still waits for sizes. */
@Composable
private fun libraryGridSizeSortProgressRow() {
    androidx.compose.material3.LinearProgressIndicator(
        Modifier.fillMaxWidth().height(2.dp).testTag("library-size-sort-progress"),
    )
}

/** The empty custom-games tab; [onFocused] runs when focus enters it. */
@Composable
private fun libraryGridCustomEmptyRow(onFocused: () -> Unit, faceWidth: Dp) {
    // hasFocus fires for focus anywhere inside the card.
    Box(Modifier.onFocusChanged { if (it.hasFocus) onFocused() }) {
        CustomGamesCard(libraryTileWidth(), emptyList())
    }
}

/** A signed-out store's tab: its sign-in card. */
@Composable
private fun libraryGridSignInRow(store: Store, faceWidth: Dp) = SignInCard(store, faceWidth)

@Composable
private fun libraryGridNotInstalledTopRow(toggle: @Composable () -> Unit) = toggle()

@Composable
private fun libraryGridNotInstalledBottomRow(toggle: @Composable () -> Unit) = toggle()

@Composable
private fun libraryGridNotInstalledMiddleRow(toggleAt: ToggleAt, toggle: @Composable () -> Unit) {
    // The middle row draws nothing when no placement was chosen.
    if (toggleAt != ToggleAt.NONE) toggle()
}

/** The label over the track hits of a soundtrack search. */
@Composable
private fun libraryGridTracksLabelRow() {
    Text(
        stringResource(R.string.soundtracks_search_tracks),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 12.sp,
        modifier = Modifier.padding(start = 2.dp, top = 8.dp),
    )
}

@Composable
private fun libraryGridTrackRow(hit: SoundtrackIndex.Hit, onTrack: (SoundtrackIndex.Hit) -> Unit) = TrackHitRow(hit, onTrack)

/**
 * Scrolls [state] so the cell at [index] is in view (the row [offset] cells above it first, so
 * its spacing shows), then moves focus onto [target] once its requester is attached.
 */
private suspend fun libraryMoveFocus(
    state: LazyGridState,
    count: Int,
    index: Int,
    offset: Int,
    baseSize: Dp,
    focus: FrontFocus,
    target: String,
) {
    // An empty grid has no valid index, so nothing is scrolled or focused.
    if (count <= 0) return
    // For example, index 10 with offset 4 in 30 items scrolls to 6. Results outside the grid are
    // clamped to 0 through count − 1.
    state.scrollToItem((index - offset).coerceIn(0, count - 1))
    focusWithinFrames({ focus.last == target }, { focus.items[target] ?: FocusRequester.Default })
}

/** A step-out panel's leading glyph, in the panel's [accent]. */
@Composable
private fun StepGlyph(icon: ImageVector, accent: Color) {
    Icon(icon, null, Modifier.size(18.dp), tint = accent)
}

/**
 * One display option of the library: its label and explanation, then its choices; [choices]
 * calls the entry it is given once per choice (label, selected, pick).
 */
@Composable
private fun StepOutScope.OptionRow(
    labelRes: Int,
    bodyRes: Int,
    choices: @Composable (@Composable (Int, Boolean, () -> Unit) -> Unit) -> Unit,
) {
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        DisplayRow(labelRes, bodyRes)
        // Copied into a local, so the scope's value is captured once for every choice built inside
        // the lambda below.
        val open = open
        choices { label, selected, pick -> StepChoice(stringResource(label), selected = selected, open = open, onClick = pick) }
    }
}

/** A soundtrack search hit in the grid; [onClick] plays it. */
@Composable
private fun TrackHitTile(hit: SoundtrackIndex.Hit, compact: Boolean, onClick: () -> Unit) {
    TrackHitRow(hit) { onClick() }
}
