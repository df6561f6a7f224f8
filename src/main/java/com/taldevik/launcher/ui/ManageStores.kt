/*
 * Builds a side sheet for managing stores, in which store tabs and the library's own tabs
 * (favorites, steam, added, hidden) are listed, reordered and shown or hidden. placeLibraryTabs
 * merges the own tabs into the store order using saved anchors, and libraryPlacesOf turns such an
 * order back into anchors. ManageStoresSheet follows ManageStores.open, reloads StoreTabsState
 * whenever it opens, and feeds SortableRows inside the generic SideSheet. Each row is drawn by
 * StoreSortRow or LibraryTabSortRow inside the shared SortRowFrame. storeAccount and
 * startStoreSignIn read StoresState to derive a store's account status and to start its sign-in.
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DragHandle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.taldevik.launcher.R
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreTab
import com.taldevik.launcher.stores.StoresState

// Process-wide state of the Manage view: where focus returns to, whether it is open,
// and the custom toggle.
object ManageStores {
    /**
     * A plain field, not Compose state, so setting it alone does not recompose the sheet.
     * SideSheet only uses it when the sheet closes under key or pad input.
     */
    var returnTo: FocusRequester? = null
    /**
     * Compose state: flipping it recomposes ManageStoresSheet, animates the sheet in or out and,
     * on opening, reloads the tabs.
     */
    var open by mutableStateOf(false)
    /**
     * When true, the sheet mixes the library's own tabs into the store order; when false, it lists
     * store ids only.
     */
    var custom by mutableStateOf(false)
}

/**
 * Ids the library places itself. They are removed from any store list and then reinserted by
 * anchor.
 */
val LIBRARY_OWN_TABS = listOf("favorites", "steam", "added", "hidden")

/**
 * steam is absent, so its row gets no switch, and activating it falls through to the store-tab
 * lookup in ManageStoresSheet.
 */
val LIBRARY_HIDEABLE_TABS = setOf("favorites", "added", "hidden")

// Anchor "" puts the tab first, null puts it last, otherwise right after the anchor.
val DEFAULT_LIBRARY_PLACES = listOf(
    "favorites" to "",
    "steam" to "favorites",
    "added" to null,
    "hidden" to null,
)

/**
 * Saved places come first and DEFAULT_LIBRARY_PLACES is appended, so the first entry for an id
 * wins and the defaults only fill in tabs still missing. As a result, all four own tabs always
 * appear exactly once. Anchors resolve against the order built so far, so an anchor that is not
 * yet placed, or absent, sends the tab to the end. Example: stores [a, b] with no places gives
 * [favorites, steam, a, b, added, hidden].
 */
fun placeLibraryTabs(
    stores: List<String>,
    places: List<Pair<String, String?>>,
): List<String> {
    var order = stores.filterNot { it in LIBRARY_OWN_TABS }
    val placed = places.filter { it.first in LIBRARY_OWN_TABS } + DEFAULT_LIBRARY_PLACES
    for ((id, anchor) in placed) {
        // A repeated id in places is ignored after its first placement.
        if (id in order) continue
        val idx = when {
            anchor == "" -> 0
            // Inserts directly after the anchor; idx equal to order.size appends.
            anchor != null && anchor in order -> order.indexOf(anchor) + 1
            else -> order.size
        }
        order = order.take(idx) + id + order.drop(idx)
    }
    return order
}

/**
 * Records each own tab together with the id just before it, or "" when it comes first; store ids
 * are dropped. Example: [favorites, steam, a, added] gives (favorites, ""), (steam, favorites),
 * (added, a). Because every anchor points backwards, replaying the list through placeLibraryTabs
 * finds each anchor already placed, unless that store has since vanished.
 */
fun libraryPlacesOf(order: List<String>): List<Pair<String, String>> =
    order.mapIndexedNotNull { i, id ->
        if (id !in LIBRARY_OWN_TABS) null else id to (order.getOrNull(i - 1) ?: "")
    }

/**
 * Case order matters. Expiry is only reported for a signed-in store, and a missing expired entry
 * counts as not expired. Store.ITCH without a sign-in needs a key rather than a sign-in.
 */
fun storeAccount(store: Store): StoreAccount = when {
    StoresState.isSignedIn(store) && StoresState.expired[store] == true -> StoreAccount.EXPIRED
    StoresState.isSignedIn(store) -> StoreAccount.SIGNED_IN
    store == Store.ITCH -> StoreAccount.NEEDS_KEY
    else -> StoreAccount.SIGNED_OUT
}

fun startStoreSignIn(
    context: Context,
    store: Store,
    at: Rect?,
    start: Offset,
    onItchKey: () -> Unit,
) {
    // Store.ITCH always goes to onItchKey. With no source rect, a motion scale of 0 or a flood
    // already pending, StoresState.signIn runs at once, so a second request never replaces the
    // pending flood.
    when {
        store == Store.ITCH -> onItchKey()
        at == null || Motion.scale == 0f || StoresMotion.signIn != null -> StoresState.signIn(context, store)
        else -> {
            // Only records the flood, tinted with the store's dot colour; StoresState.signIn is
            // not called on this path.
            StoresMotion.signIn = SignInFlood(store, at, start, sourceColours(store.id).dot)
        }
    }
}

/**
 * Modal sheet over a dimming scrim. Back and scrim taps both call onClose, but the caller owns the
 * open flag and must clear it.
 */
@Composable
fun SideSheet(
    open: Boolean,
    onClose: () -> Unit,
    returnFocus: FocusRequester?,
    tag: String,
    content: @Composable ColumnScope.() -> Unit,
) {
    val pal = LocalPalette.current
    BackHandler(enabled = open) { onClose() }
    // Stays false until the sheet has opened once, so a first composition with open false does not
    // pull focus.
    var wasOpen by remember { mutableStateOf(false) }
    val closeInput = LocalInputModeManager.current
    // Keyed on open, so it reruns on every change, and the input mode is read at that moment
    // rather than at composition.
    LaunchedEffect(open) {
        if (open) {
            wasOpen = true
        } else if (wasOpen && returnFocus != null && closeInput.inputMode == InputMode.Keyboard) {
            // Hand focus back to whatever opened the sheet when driven by keys/pad.
            focusSoon { returnFocus }
        }
    }
    Box(modifier = Modifier.fillMaxSize()) {
        AnimatedVisibility(open, enter = fadeIn(), exit = fadeOut()) {
            // The scrim cannot take focus, so key navigation skips it; taps on it close the sheet
            // with no ripple.
            Box(
                modifier = Modifier.fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.45f))
                    .focusProperties { canFocus = false }
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                    ) { onClose() },
            )
        }
        BoxWithConstraints(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.CenterEnd,
        ) {
            // Caps the sheet at 560dp, or at 92% of the available width on narrow screens: 400dp
            // available gives 368dp.
            val sheetWidth = minOf(560.dp, maxWidth * 0.92f)
            // Offset { it } is the full sheet width, so the sheet enters and leaves past the right
            // edge.
            AnimatedVisibility(
                open,
                enter = slideInHorizontally { it } + fadeIn(),
                exit = slideOutHorizontally { it } + fadeOut(),
            ) {
                // Passes the width as a bare dp number and calls the returned lambda with this
                // AnimatedVisibility scope.
                SideSheetAnimatedContent(open, sheetWidth.value, pal, tag, content)(this)
            }
        }
    }
}

/**
 * Fixed height of every sort row, including its 1dp divider.
 */
val STORE_ROW = 60.dp

/**
 * Width of the drag-handle cell; the cell is as tall as STORE_ROW.
 */
val STORE_HANDLE = 44.dp

/**
 * The rows lambda reads StoreTabsState and ManageStores.custom, so the list follows changes to
 * either.
 */
@Composable
fun ManageStoresSheet() {
    val context = LocalContext.current
    val open = ManageStores.open

    // Checks the live flag rather than the captured key, then reloads the tabs each time the sheet
    // opens.
    LaunchedEffect(open) {
        if (ManageStores.open) StoreTabsState.load(context)
    }

    SideSheet(
        open = open,
        onClose = { ManageStores.open = false },
        returnFocus = ManageStores.returnTo,
        tag = "manage-stores-sheet",
    ) {
        // Empty trailing slot: the header has no actions.
        PageHeader(stringResource(R.string.library_manage_stores)) {}
        Column(
            modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()),
        ) {
            // Every row is movable, and commit hands the whole new id order to
            // StoreTabsState.reorder. In custom mode that order includes the own tabs.
            SortableRows(
                rows = {
                    val stores = StoreTabsState.tabs.map { it.store.id }
                    if (ManageStores.custom) placeLibraryTabs(stores, StoreTabsState.libraryPlaces) else stores
                },
                commit = { StoreTabsState.reorder(context, it) },
                movable = { true },
                rowHeight = STORE_ROW,
                handleHeight = STORE_HANDLE,
                onActivate = { id ->
                    if (id in LIBRARY_HIDEABLE_TABS) {
                        // Passes true when the tab is currently hidden, so each activation flips
                        // its visibility.
                        StoreTabsState.setLibraryShown(context, id, id in StoreTabsState.libraryHidden)
                    } else {
                        // Store rows flip their shown flag; an id with no matching tab is ignored.
                        StoreTabsState.tabs.find { it.store.id == id }
                            ?.let { StoreTabsState.setShown(context, it.store, !it.shown) }
                    }
                },
            ) { id, held, ty, hint, modifier, setFocused ->
                if (id in LIBRARY_OWN_TABS) {
                    // Own tabs, steam included, use the library row; an id matching no store tab
                    // renders nothing.
                    LibraryTabSortRow(id, held, ty, hint, modifier, setFocused)
                } else {
                    StoreTabsState.tabs.find { it.store.id == id }
                        ?.let { StoreSortRow(it, held, ty, hint, modifier, setFocused) }
                }
            }
        }
    }
}

/**
 * Row for one store, with a drag handle, status dot, label with account subtitle, optional Y key
 * hint and a shown switch.
 */
@Composable
private fun StoreSortRow(
    tab: StoreTab,
    held: Boolean,
    translationY: Float,
    hint: String?,
    modifier: Modifier,
    onFocused: (Boolean) -> Unit,
) {
    val context = LocalContext.current
    val colors = MaterialTheme.colorScheme
    val p = LocalPalette.current
    val store = tab.store
    val account = storeAccount(store)
    val signedAs = StoresState.accounts[store]
    val interactionSource = remember { MutableInteractionSource() }
    val hot = rememberHot(interactionSource)
    // A signed-in store shows its account name; with no name known, the subtitle is empty and is
    // skipped below.
    val subtitle = when (account) {
        StoreAccount.SIGNED_IN -> signedAs.orEmpty()
        StoreAccount.SIGNED_OUT -> stringResource(R.string.store_account_signed_out)
        StoreAccount.EXPIRED -> stringResource(R.string.store_account_expired)
        StoreAccount.NEEDS_KEY -> stringResource(R.string.store_account_api_key)
    }

    SortRowFrame(
        held = held,
        translationY = translationY,
        modifier = modifier.testTag("store-row-${store.id}"),
        hot = hot,
        src = interactionSource,
        onFocus = onFocused,
    ) {
        Box(
            modifier = Modifier.size(STORE_HANDLE, STORE_ROW).testTag("store-handle-${store.id}"),
            contentAlignment = Alignment.Center,
        ) {
            // The handle turns the signal colour while the row is held.
            Icon(
                Icons.Filled.DragHandle,
                null,
                modifier = Modifier.size(20.dp),
                tint = if (held) p.signal else colors.onSurfaceVariant,
            )
        }
        // Hidden stores are drawn at half opacity but stay in the list and can still be moved.
        Row(
            modifier = Modifier.weight(1f)
                .alpha(if (tab.shown) 1f else 0.5f),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The dot is at full strength only when signed in; expired, signed-out and key-needed
            // stores drop to 0.4 alpha.
            Box(
                modifier = Modifier.size(10.dp).background(
                    sourceColours(store.id).dot.copy(alpha = if (account == StoreAccount.SIGNED_IN) 1f else 0.4f),
                    CircleShape,
                ),
            )
            Column(verticalArrangement = Arrangement.spacedBy(1.dp)) {
                Text(
                    text = store.label,
                    color = colors.onBackground,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The expired status uses the error colour; all other statuses use
                // onSurfaceVariant.
                if (subtitle.isNotEmpty()) {
                    Text(
                        text = subtitle,
                        color = if (account == StoreAccount.EXPIRED) colors.error else colors.onSurfaceVariant,
                        fontSize = 12.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
        // The Y key hint appears only when SortableRows supplies a hint.
        hint?.let { KeyHint("Y", it) }
        // The switch cannot take focus, so key focus stays on the row and keys toggle through
        // onActivate; taps call setShown directly.
        ToggleSwitch(
            checked = tab.shown,
            enabled = true,
            label = store.label,
            modifier = Modifier.testTag("store-shown-${store.id}").focusProperties { canFocus = false },
            onToggle = { StoreTabsState.setShown(context, store, it) },
        )
    }
}

/**
 * Shared frame for sort rows. Focus and hover on src feed the highlight border through hot, and
 * onFocus reports focus changes back to the caller.
 */
@Composable
fun SortRowFrame(
    held: Boolean,
    translationY: Float,
    modifier: Modifier,
    hot: Boolean,
    src: MutableInteractionSource,
    onFocus: (Boolean) -> Unit,
    content: @Composable RowScope.() -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    val p = LocalPalette.current
    // A held row raises its zIndex so it draws over its neighbours. translationY moves only the
    // drawn layer, so dragging never relayouts the list. onFocusChanged sits before focusable so
    // that it reports that node's focus.
    Column(
        modifier = modifier.fillMaxWidth().height(STORE_ROW)
            .zIndex(if (held) 1f else 0f)
            .graphicsLayer { this.translationY = translationY }
            .background(if (held) colors.surfaceVariant else colors.surface)
            .glideBorder(hot, Shape12, p.signal)
            .onFocusChanged { onFocus(it.isFocused) }
            .hoverable(src)
            .focusable(interactionSource = src),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The content takes all of the row height except the divider.
        Row(
            modifier = Modifier.fillMaxWidth().weight(1f).padding(end = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) { content() }
        // The divider turns transparent while held, so the lifted row carries no line with it.
        Box(
            modifier = Modifier.fillMaxWidth().height(1.dp).background(
                if (held) Color.Transparent else p.line,
            ),
        )
    }
}

/**
 * Row for an own library tab: no account subtitle, and a switch only for hideable tabs.
 */
@Composable
private fun LibraryTabSortRow(
    id: String,
    held: Boolean,
    translationY: Float,
    hint: String?,
    modifier: Modifier,
    onFocused: (Boolean) -> Unit,
) {
    val context = LocalContext.current
    val colors = MaterialTheme.colorScheme
    val p = LocalPalette.current
    val interactionSource = remember { MutableInteractionSource() }
    val hot = rememberHot(interactionSource)
    val hideable = id in LIBRARY_HIDEABLE_TABS
    // Visibility comes from libraryHidden rather than from any store's shown flag.
    val shown = id !in StoreTabsState.libraryHidden
    // ManageStoresSheet only passes own tabs here, so the else branch labels steam.
    val label = when (id) {
        "favorites" -> stringResource(R.string.soundtracks_favorites)
        "added" -> stringResource(R.string.library_custom_games)
        "hidden" -> stringResource(R.string.apps_filter_hidden)
        else -> stringResource(R.string.source_steam)
    }
    // steam falls to sourceColours, matching its store row colour.
    val dot = when (id) {
        "favorites" -> FavoritesColours.dot
        "hidden" -> HIDDEN_DOT
        else -> sourceColours(id).dot
    }

    SortRowFrame(
        held = held,
        translationY = translationY,
        modifier = modifier.testTag("store-row-$id"),
        hot = hot,
        src = interactionSource,
        onFocus = onFocused,
    ) {
        Box(
            modifier = Modifier.size(STORE_HANDLE, STORE_ROW).testTag("store-handle-$id"),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Icons.Filled.DragHandle,
                null,
                modifier = Modifier.size(20.dp),
                tint = if (held) p.signal else colors.onSurfaceVariant,
            )
        }
        Row(
            modifier = Modifier.weight(1f).alpha(if (shown) 1f else 0.5f),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier.size(10.dp).background(
                    dot,
                    CircleShape,
                ),
            )
            Text(
                text = label,
                color = colors.onBackground,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        hint?.let { KeyHint("Y", it) }
        // steam gets no switch here.
        if (hideable) {
            ToggleSwitch(
                checked = shown,
                enabled = true,
                label = label,
                modifier = Modifier.testTag("store-shown-$id").focusProperties { canFocus = false },
                onToggle = { StoreTabsState.setLibraryShown(context, id, it) },
            )
        }
    }
}
