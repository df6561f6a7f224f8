package com.taldevik.launcher.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.Density
import com.taldevik.launcher.stores.CatalogItem
import com.taldevik.launcher.stores.Store
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import com.taldevik.launcher.stores.StoresState
import com.taldevik.launcher.stores.gamejolt.GameJoltBrowseState
import androidx.compose.foundation.layout.size
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.taldevik.launcher.R
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import com.taldevik.launcher.stores.StoreShelves

/** Width of one card of the storefront grid. */
private val STORE_CARD = 150.dp

/**
 * The storefront of a signed-in [store]: the profile strip, the search header, the store's browse
 * bar, the curated shelves, its status line and the owned games as cards. While [query] is not
 * blank the shelves give way to the matching games. [paused] is true while a game is open over
 * the storefront: nothing is loaded then.
 */
@Composable
fun Storefront(
    store: Store,
    query: String,
    state: FrontEndState,
    actions: FrontEndActions,
    gridState: LazyGridState,
    paused: Boolean,
    onSearch: (String) -> Unit,
    onOpenGame: (String) -> Unit,
) {
    val ctx = LocalContext.current
    val density = LocalDensity.current
    val focus = LocalFrontFocus.current
    val scope = rememberCoroutineScope()
    // The owned games and the shelves load on entry, off the main thread.
    LaunchedEffect(store, paused) {
        if (!paused) withContext(Dispatchers.IO) { StoresState.loadLibrary(ctx, store) }
    }
    // A typed search asks the store itself; its hits are the found games.
    LaunchedEffect(store, query) {
        if (query.isBlank()) return@LaunchedEffect
        val hits = withContext(Dispatchers.IO) { runCatching { StoresState.backend(store)?.search(ctx, query.trim()) }.getOrNull() }
        if (hits != null) StoresState.found[store] = hits
    }
    val library = StoresState.library[store].orEmpty()
    val shelves = StoresState.shelves[store]
    val installedKeys = StoresState.installed.map { it.key }.toSet()
    val searching = query.isNotBlank()
    // While searching: the owned games and the store's found games whose title holds the query.
    val visible = if (searching) {
        (library + StoresState.found[store].orEmpty())
            .distinctBy { it.key }
            .filter { it.title.contains(query.trim(), ignoreCase = true) }
            .filter { state.storesShowMature || !it.mature }
    } else {
        library.filter { state.storesShowMature || !it.mature }
    }
    val line = StoresState.status[store] ?: StoresState.problems[store]
    val columns = remember { mutableIntStateOf(1) }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        columns.intValue = ((maxWidth + 12.dp) / (STORE_CARD + 12.dp)).toInt().coerceAtLeast(1)
        // The full-width items before the first card: profile, search, browse bar, shelves, line.
        val browseBar = store == Store.GAMEJOLT
        val headerItems = 2 + (if (browseBar) 1 else 0) + (if (!searching) 1 else 0) + (if (line != null) 1 else 0)
        // Shared by every card of one pass, so only the first card placed counts as first.
        val firstPlaced = Ref.BooleanRef()
        val card: @Composable (CatalogItem) -> Unit = { item ->
            StorefrontCardContent(
                searching, visible, firstPlaced, focus, headerItems, gridState, scope, density,
                store, installedKeys, onOpenGame, columns,
            )(item)
        }
        LazyVerticalGrid(
            columns = GridCells.Adaptive(STORE_CARD),
            state = gridState,
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item(span = { GridItemSpan(maxLineSpan) }) { StorefrontProfileItem(store, library, state, actions)(this) }
            item(span = { GridItemSpan(maxLineSpan) }) { StorefrontSearchItem(store, query, onSearch, paused)(this) }
            if (browseBar) item(span = { GridItemSpan(maxLineSpan) }) { StorefrontBrowseBarItem(state) }
            if (!searching) {
                item(span = { GridItemSpan(maxLineSpan) }) { StorefrontShelfItems(shelves, card, store, state)(this) }
            }
            if (line != null) item(span = { GridItemSpan(maxLineSpan) }) { StorefrontRiseItem(line) }
            items(visible, key = { it.key }) { item -> card(item) }
            // Game Jolt's browse results follow the owned games, then the chip that loads more.
            if (browseBar && !searching) {
                items(GameJoltBrowseState.items.filter { b -> visible.none { it.key == b.key } }, key = { it.key }) { item -> card(item) }
                item(span = { GridItemSpan(maxLineSpan) }) { GameJoltLoadMore() }
            }
        }
    }
}

/** The games of a shelf the state lets show: mature games only when they are allowed. */
fun storefrontShelf(state: FrontEndState, items: List<CatalogItem>?): List<CatalogItem> =
    items.orEmpty().filter { state.storesShowMature || !it.mature }

/** A titled horizontal row of cards; an empty shelf draws nothing. */
@Composable
fun Shelf(title: String, items: List<CatalogItem>, card: @Composable (CatalogItem) -> Unit) {
    if (items.isEmpty()) return
    Column(Modifier.fillMaxWidth().padding(bottom = 14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        PanelHeading(title)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            items(items, key = { it.key }) { item -> Box(Modifier.width(STORE_CARD)) { card(item) } }
        }
    }
}

/** The status line under the shelves. */
@Composable
fun RiseItemBody(line: String) {
    Text(
        line,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 12.sp,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
    )
}

/**
 * The store's account strip: who is signed in, how many games they own and whether the library is
 * being read, with the sign-out action.
 */
@Composable
fun ProfileStrip(store: Store, ownedCount: Int, refreshing: Boolean, state: FrontEndState, actions: FrontEndActions) {
    val ctx = LocalContext.current
    val colours = sourceColours(store.id)
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(colours.fill)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        StoreDot(store, StoresState.isSignedIn(store))
        Column(Modifier.weight(1f)) {
            Text(
                StoresState.accounts[store] ?: store.label,
                color = colours.ink,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                if (refreshing) "$ownedCount" else "…",
                color = colours.ink.copy(alpha = 0.7f),
                fontSize = 12.sp,
            )
        }
        SecondaryButton(stringResource(R.string.common_forget), small = true) { StoresState.signOut(ctx, store) }
    }
}

/**
 * The card of one catalog game: its art, title and, when installed, the installed chip. [first]
 * marks the grid's first tile for the front end's focus.
 */
@Composable
fun GameCard(
    item: CatalogItem,
    store: Store,
    installedKeys: Set<String>,
    onOpen: (String) -> Unit,
    first: Boolean,
    modifier: Modifier = Modifier,
) {
    val colours = sourceColours(store.id)
    val shape = RoundedCornerShape(12.dp)
    Column(
        modifier
            .then(if (first) Modifier.firstTile() else Modifier)
            .paneItem("card:${item.key}")
            .clip(shape)
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .focusGlide(shape)
            .clickable { onOpen(item.key) },
    ) {
        AsyncImage(
            model = item.tallImageUrl ?: item.imageUrl,
            contentDescription = item.title,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxWidth().aspectRatio(2f / 3f),
        )
        Column(Modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                item.title,
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            if (item.key in installedKeys) {
                SourceChip(store.id, compact = true, label = stringResource(R.string.stores_installed_chip), colours = colours)
            } else if (item.isDiscounted) {
                StateChip("-${item.discountPercent}%", ChipTone.DEAL, compact = true)
            }
        }
    }
}

/**
 * Up and down between the search hits: steps one row of cards, and from the first row up onto the
 * search header. Left and right are left to the normal focus search.
 */
fun cardNavigation(
    visible: List<CatalogItem>,
    headerItems: Int,
    grid: LazyGridState,
    focus: FrontFocus,
    scope: CoroutineScope,
    item: CatalogItem,
    columns: MutableIntState,
    density: Density,
): (KeyEvent) -> Boolean = handler@{ event ->
    if (event.type != KeyEventType.KeyDown) return@handler false
    val direction = when (event.key) {
        Key.DirectionDown -> 1
        Key.DirectionUp -> -1
        else -> return@handler false
    }
    val index = visible.indexOfFirst { it.key == item.key }
    val next = storeGridNeighbor(index, visible.size, columns.intValue, direction)
    if (next == null) {
        // Above the first row lies the header: let the normal search take focus there.
        return@handler false
    }
    val target = "card:${visible[next].key}"
    scope.launch {
        grid.animateScrollToItem(headerItems + next, -with(density) { 24.dp.roundToPx() })
        focus.items[target]?.let { runCatching { it.requestFocus() } }
    }
    true
}

/**
 * The card shown for a store that is not signed in: the store's name and the sign-in action,
 * no taller than [maxHeight].
 */
@Composable
fun SignInCard(store: Store, maxHeight: Dp) {
    val ctx = LocalContext.current
    val colours = sourceColours(store.id)
    val shape = RoundedCornerShape(18.dp)
    Column(
        Modifier
            .fillMaxWidth()
            .heightIn(max = maxHeight.coerceAtLeast(120.dp))
            .clip(shape)
            .background(colours.fill)
            .border(1.dp, colours.dot.copy(alpha = 0.5f), shape)
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(store.label, color = colours.ink, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        StoresState.problems[store]?.let { Text(it, color = colours.ink.copy(alpha = 0.8f), fontSize = 13.sp) }
        PrimaryButton(stringResource(R.string.stores_login_title, store.label)) { StoresState.signIn(ctx, store) }
    }
}

/**
 * Renders one catalog card and decides whether it counts as first; firstPlaced is shared across
 * all cards of one grid pass.
 */
private class StorefrontCardContent(
    private val searching: Boolean,
    private val visible: List<CatalogItem>,
    private val firstPlaced: Ref.BooleanRef,
    private val focus: FrontFocus?,
    private val headerItems: Int,
    private val grid: LazyGridState,
    private val scope: CoroutineScope,
    private val density: Density,
    private val store: Store,
    private val installedKeys: Set<String>,
    private val onOpen: (String) -> Unit,
    private val columns: MutableIntState,
) {
    @Composable
    operator fun invoke(item: CatalogItem) {
        // the first card: the first hit while searching, otherwise the
        // first card placed
        val first = if (searching) item.key == visible.firstOrNull()?.key
                    else !firstPlaced.element
        // Must come after first is computed, otherwise no card would ever see it unset.
        firstPlaced.element = true
        // while searching, each card handles its own key navigation
        val cardMod = if (searching && focus != null) Modifier
            .onPreviewKeyEvent(remember(visible, item, headerItems, grid, focus, scope, density) {
                cardNavigation(visible, headerItems, grid, focus, scope, item, columns, density)
            })
        else Modifier
        GameCard(item, store, installedKeys, onOpen, first, cardMod)
    }
}

/** The full-width profile strip item of the storefront grid. */
class StorefrontProfileItem(
    private val store: Store,
    private val library: List<CatalogItem>,
    private val state: FrontEndState,
    private val actions: FrontEndActions,
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
    ) {
        Rise(1) {
            // ownedCount counts the list passed in, while refreshing reads the shared
            // StoresState.library map, so the two can disagree.
            ProfileStrip(
                store = store,
                ownedCount = library.size,
                // Whether a library for this store is already held.
                refreshing = StoresState.library.containsKey(store),
                state = state, actions = actions,
            )
        }
    }
}

/** The full-width search header item of the storefront grid. */
class StorefrontSearchItem(
    private val store: Store,
    private val query: String,
    private val onQuery: (String) -> Unit,
    private val clearSearchFocus: Boolean,
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
    ) {
        Rise(2) {
            // The store label fills both the title and the placeholder's format argument.
            ModeHeader(
                title = store.label,
                query = query,
                onQuery = onQuery,
                placeholder = stringResource(R.string.stores_search_catalog, store.label),
                clearFocus = clearSearchFocus,
                leadingGlyph = {
                    androidx.compose.foundation.Image(
                        painter = androidx.compose.ui.res.painterResource(R.drawable.ic_play_tag),
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                    )
                },
            )
        }
    }
}

/** The full-width shelves item of the storefront grid: what's new, deals,
 *  free and trending, followed by a notice when there are no shelves at all
 *  or when the Amazon catalog came back empty. */
class StorefrontShelfItems(
    private val shelves: StoreShelves?,
    private val card: @Composable (CatalogItem) -> Unit,
    private val store: Store,
    private val state: FrontEndState,
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
    ) {
        // All four shelves are emitted even when shelves is null; each then receives
        // storefrontShelf(state, null).
        Column(horizontalAlignment = Alignment.Start) {
            // ──── CURATED STOREFRONT ORDER ────
            // What's new first, then the deals and freebies, then trending.
            Shelf(stringResource(R.string.stores_shelf_new), storefrontShelf(state, shelves?.whatsNew), card,
            )
            Shelf(stringResource(R.string.stores_shelf_deals), storefrontShelf(state, shelves?.deals), card)
            Shelf(stringResource(R.string.stores_shelf_free), storefrontShelf(state, shelves?.free), card)
            Shelf(stringResource(R.string.stores_shelf_trending), storefrontShelf(state, shelves?.trending), card,
            )
            // There is no else branch, so non-empty shelves, and empty shelves for stores other
            // than Amazon, show no notice.
            when {
                shelves == null ->
                    Rise(4) {
                        Text(stringResource(R.string.stores_status_store_empty_body))
                    }
                // Here shelves is smart-cast non-null, because the null case was handled by the
                // branch above.
                shelves.isEmpty() && store == Store.AMAZON ->
                    Rise(4) {
                        Text(stringResource(R.string.stores_status_store_amazon_catalog_sparse))
                    }
            }
        }
    }
}

/**
 * Being an extension on LazyGridItemScope, this can only be called inside a lazy grid item.
 */
@Composable
private fun LazyGridItemScope.StorefrontRiseItem(line: String) {
    Rise(3) { RiseItemBody(line) }
}

/**
 * The browse bar receives only the mature flag from the state.
 */
@Composable
private fun LazyGridItemScope.StorefrontBrowseBarItem(state: FrontEndState) {
    GameJoltBrowseBar(state.storesShowMature)
}
