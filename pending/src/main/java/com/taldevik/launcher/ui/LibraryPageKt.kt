package com.taldevik.launcher.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.taldevik.launcher.R
import com.taldevik.launcher.frontend.SoundtrackCollections
import com.taldevik.launcher.frontend.SoundtrackIndex
import com.taldevik.launcher.session.SessionPrefs
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreSizes
import com.taldevik.launcher.stores.StoresState
import com.taldevik.launcher.stores.entryTime
import com.taldevik.launcher.stores.retainOrder
import com.taldevik.launcher.stores.sortGames
import com.taldevik.launcher.stores.gamejolt.GameJoltCollections
import com.taldevik.launcher.stores.gamejolt.GameJoltUpdates
import com.taldevik.launcher.stores.itch.ItchCollections
import com.taldevik.launcher.stores.itch.ItchUpdates
import com.taldevik.launcher.stores.xbox.XboxLibraryFilter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Library and soundtrack grid with a detail pane. The page runs in soundtrack mode when `selected`
 * is "soundtracks" or starts with "sound:", and in game mode otherwise.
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
    LaunchedEffect(Unit) { StoresState.refresh(ctx) }
    remember { LibraryDisplay.load(ctx) }
    remember { FolderSizes.load(ctx) }
    remember { LibraryFavorites.load(ctx) }
    rememberHiddenSync()
    val isSoundtrack = selected == "soundtracks" || selected.startsWith("sound:")
    val favorites = if (isSoundtrack) emptySet() else LibraryFavorites.keys
    // Hidden entries are concealed everywhere except in soundtrack mode.
    val concealed: (LibraryEntry) -> Boolean = { !isSoundtrack && LibraryHidden.isHidden(it) }
    // Store libraries only take part outside the shortcut picker and soundtrack mode.
    val keys = !s.shortcutPicker && !isSoundtrack
    val preview = if (keys) DevPreview.library else LibraryPreview.OFF
    // Which stores count as signed in depends on the preview. SAMPLE takes every store that has a
    // backend, SIGNED_OUT takes none, and otherwise the real sign-in state decides.
    val signedIn = when (preview) {
        LibraryPreview.SAMPLE -> Store.entries.filter { StoresState.backend(it) != null }
        LibraryPreview.SIGNED_OUT -> emptyList()
        else -> Store.entries.filter { StoresState.isSignedIn(it) }
    }
    // Runs again whenever the signed-in list changes. SAMPLE fills each store with preview data
    // instead of loading its real library.
    LaunchedEffect(keys, signedIn, preview) {
        if (keys) {
            for (store in signedIn) {
                if (preview == LibraryPreview.SAMPLE) StoresState.preview(ctx, store)
                else StoresState.loadLibrary(ctx, store)
            }
        }
    }
    val libraries = if (!keys) emptyMap() else when (preview) {
        LibraryPreview.SAMPLE -> signedIn.associateWith { sampleOwned(it) }
        else -> signedIn.associateWith { StoresState.library[it] ?: emptyList() }
    }
    // `installedKeys` holds only real installs. `installed` can also hold sample keys, which is
    // why `sizeComing` checks the narrower set.
    val installedKeys = StoresState.installed.map { it.key }.toSet()
    val installed = installedKeys +
        (if (preview == LibraryPreview.SAMPLE) sampleInstalled(libraries) else emptySet())
    // Sync status rows appear only for real libraries, never during a preview.
    val clients = if (keys && preview == LibraryPreview.OFF)
        signedIn.mapNotNull { store -> StoresState.status[store]?.let { store to it } } else emptyList()
    val xboxCloud = rememberXboxCloudRows(s)
    remember { SoundtrackCollections.load(ctx) }
    val collectionsSnap = SoundtrackCollections.snapshot
    val favoritesLabel = stringResource(R.string.soundtracks_favorites)
    val entries = remember(
        isSoundtrack, s.steamGames, s.soundtracks, s.soundtracksEnabled, xboxCloud, libraries, installed,
        collectionsSnap, favoritesLabel, preview,
    ) {
        if (isSoundtrack) {
            val collected = s.soundtracks.map {
                LibraryEntry("sound:${it.appId}", it.source, it.name, it, null, true)
            }
            // Nothing saved anywhere: skip building the collection rows.
            val albumEntries = if (s.soundtracks.isEmpty() && collectionsSnap.favorites.isEmpty() &&
                collectionsSnap.collections.isEmpty()
            ) emptyList()
            else SoundtrackCollections.games(ctx, favoritesLabel, true)
            collected + albumEntries.map {
                LibraryEntry("sound:${it.appId}", it.source, it.name, it, null, true)
            }
        } else {
            // With the soundtrack page off, soundtracks other than added folders join the games.
            val looseSoundtracks = if (s.soundtracksEnabled) emptyList()
            else s.soundtracks.filter { it.library != "added" }
            val merged = libraryEntries(s.steamGames + xboxCloud + looseSoundtracks, libraries, installed)
            // Marks every entry as not installed without removing any.
            if (preview == LibraryPreview.NOTHING_INSTALLED)
                merged.map { LibraryEntry(it.key, it.source, it.title, it.game, it.item, false) }
            else merged
        }
    }
    var addingSoundtrack by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { XboxLibraryFilter.load(ctx) }
    // Re-read from the saved preference whenever another screen requests the owned view.
    var showUninstalled by remember(LibraryView.ownedRequest) {
        mutableStateOf(SessionPrefs.libraryShowUninstalled(ctx))
    }
    // Per-collection override: the collection id and whether it lists uninstalled games.
    var uninstallOutcome by remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    // A global choice discards any per-collection override so that it takes effect at once.
    val setShowUninstalled: (Boolean) -> Unit = { show ->
        uninstallOutcome = null
        showUninstalled = show
        SessionPrefs.setLibraryShowUninstalled(ctx, show)
    }
    val containsItchCloud = libraries.containsKey(Store.ITCH)
    val gameJoltCollections = libraries.containsKey(Store.GAMEJOLT)
    remember { StoreTabsState.load(ctx) }
    val tabs = StoreTabsState.tabs
    // Stores shown as tabs that still need signing in get a sign-in chip.
    val signedInIds = if (keys && StoresState.accountsLoaded && preview != LibraryPreview.SAMPLE)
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
    val placesShown = alwaysLibraryTabs(libraries.keys, keys, isSoundtrack) + signedInIds
    val placesHidden = if (isSoundtrack) emptySet()
    else tabs.filter { !it.shown }.map { it.store.id }.toSet()
    val sources = librarySources(
        entries, tabOrder, placesShown, favorites, concealed, placesHidden,
        if (isSoundtrack) DEFAULT_LIBRARY_PLACES else StoreTabsState.libraryPlaces,
        if (isSoundtrack) setOf("hidden") else StoreTabsState.libraryHidden,
    )
    // The picked source, or "all" once it is no longer offered.
    val active = LibraryView.source.takeIf { it == "all" || it in sources } ?: "all"
    val query = LibraryView.query.trim().lowercase()
    val xboxFacet = if (active == Store.XBOX.id) XboxLibraryFilter.current else "all"
    // Collections and update checks load only while that store's tab is active and its library is
    // present.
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
    val collectionGames = chosen?.let {
        if (active == Store.GAMEJOLT.id) GameJoltCollections.gamesOf(it)
        else ItchCollections.gamesOf(it)
    }
    // When `active` names no known store, the collection is built as an itch collection.
    val baseEntries = if (chosen == null) entries
    else collectionEntries(
        entries,
        collectionGames ?: emptyList(),
        Store.byId(active) ?: Store.ITCH,
    )
    val sourceEntries = baseEntries.filter { entry ->
        inLibrarySource(active, entry, favorites, concealed) &&
            (query.isEmpty() || entry.title.lowercase().contains(query)) &&
            keepsXbox(xboxFacet, entry)
    }
    // A chosen collection lists uninstalled games unless its own override says otherwise.
    val showUninstalledEffective = if (chosen == null) showUninstalled
    else uninstallOutcome?.takeIf { it.first == chosen }?.second ?: true
    val soundtrackAll by produceState(emptyList<SoundtrackIndex.Hit>(), isSoundtrack, query, active, s.soundtracks) {
        // Outside soundtrack mode, or with an empty query, the hits clear at once and no scan
        // runs.
        if (!isSoundtrack || query.isEmpty()) {
            value = emptyList()
            return@produceState
        }
        delay(150L) // coalesce the keystroke stream into one scan
        value = withContext(Dispatchers.IO) {
            SoundtrackIndex.search(ctx, s.soundtracks, active, query)
        }
    }
    // Hits are narrowed to the active source unless it is "all".
    val soundtracks = soundtrackAll.filter { active == "all" || it.game.source == active }
    val playNow = rememberCoroutineScope()
    val playHit: (SoundtrackIndex.Hit) -> Unit = { hit ->
        playNow.launch { SoundtrackIndex.play(ctx, hit) }
    }
    var savedDialog by remember { mutableStateOf(false) }
    // The hidden source always lists uninstalled entries. In every other case, `hiddenAway` counts
    // the cards that were filtered out for not being installed.
    val visible = if (showUninstalledEffective || active == "hidden")
        sourceEntries else sourceEntries.filter { e -> e.installed }
    val hiddenAway = if (showUninstalledEffective || active == "hidden") 0
    else sourceEntries.count { e -> !e.installed }
    val sortField = s.storesSort
    val sortsSize = sortField == "sizeAsc" || sortField == "sizeDesc"
    val installedAt = StoresState.installed.associate { it.key to it.sidecar.installedAt }
    val playedAt = s.steamGames
        .filter { it.storeId != null }
        .associate { "${it.source}:${it.storeId}" to it.lastPlayed }
    // A size sort needs every candidate's size: ask for the ones not known yet.
    LaunchedEffect(sortsSize, visible.map { it.key }) {
        if (!sortsSize) return@LaunchedEffect
        for (entry in visible) {
            // Checks run in the same order as `sizeOf`: an installed store copy first, then local
            // game files, then an accessible store item. Only the first match is requested.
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
    // Reset whenever size sorting is switched on or off, so each new size sort waits again.
    var sizesWaited by remember(sortsSize) { mutableStateOf(false) }
    // Stop holding the order for missing sizes after a while.
    LaunchedEffect(sortsSize) {
        if (sortsSize) {
            // After 8 seconds the sort applies with whatever sizes have arrived, and missing sizes
            // count as 0.
            delay(8000L)
            sizesWaited = true
        }
    }

    // Returns null while a size is still unknown.
    fun sizeOf(entry: LibraryEntry): Long? {
        val key = entry.storeKey
        if (key != null && key in installed) return StoreSizes.diskSize(key)
        entry.game?.gameFiles?.let { return FolderSizes.sizeOf(it) }
        return entry.item?.let { StoreSizes.sizeOf(it) }
    }

    // Reports whether a size is expected to arrive. A sample-installed key is not in
    // `installedKeys`, so no size is awaited for it.
    fun sizeComing(entry: LibraryEntry): Boolean {
        val key = entry.storeKey
        if (key != null && key in installed) return key in installedKeys
        return entry.game?.gameFiles != null || entry.item?.accessible == true
    }

    // The order is held only while some visible card lacks a size that is still expected, and only
    // until the wait times out.
    val sizesPending = sortsSize && !sizesWaited && visible.any { sizeOf(it) == null && sizeComing(it) }
    val byTitle: (LibraryEntry) -> String = { it.title }
    val byRelease: (LibraryEntry) -> String = { it.item?.releaseDate ?: "" }
    val byPlayed: (LibraryEntry) -> Long = { e ->
        entryTime(e.game?.lastPlayed, e.storeKey?.let { playedAt[it] })
    }
    val byInstalled: (LibraryEntry) -> Long = { e ->
        entryTime(e.storeKey?.let { installedAt[it] }, e.game?.installedAt)
    }
    // An unknown size sorts as 0.
    val bySize: (LibraryEntry) -> Long = { e -> sizeOf(e) ?: 0L }
    val sorted = sortGames(visible, sortField, byTitle, byRelease, byPlayed, byInstalled, bySize)
    // Last settled order, kept while sizes are still arriving so cards don't jump around.
    var frozenOrder by remember { mutableStateOf(emptyList<LibraryEntry>()) }
    val ordered = if (sizesPending) retainOrder(visible, frozenOrder) { it.key } else sorted
    // The write happens after composition commits, so `frozenOrder` only ever holds a fully sorted
    // list, never a held one.
    SideEffect {
        if (!sizesPending) frozenOrder = sorted
    }
    val grouped = installedFirst(ordered)
    val shown = if (isSoundtrack && active == "collection")
        // Moves the entry with appId 2000000000 to the front. `sortedBy` is stable, so the other
        // entries keep their order.
        grouped.sortedBy { if (it.game?.appId == 2000000000) 0 else 1 }
    else grouped
    // Where installed cards end, when both installed and uninstalled cards are shown.
    val split = shown.count { it.installed }.takeIf { it in 1 until shown.size } ?: 0
    // Only a key with the current mode's prefix opens a detail.
    val open = selected.takeIf { it.startsWith(if (isSoundtrack) "sound:" else "app:") }
    val back: () -> Unit = { onSelect(if (isSoundtrack) "soundtracks" else "library") }
    // With no detail open, back first clears the search. With a detail open, back closes it.
    BackHandler(open == null && LibraryView.query.isNotEmpty()) { LibraryView.query = "" }
    BackHandler(open != null) { back() }
    val lead = remember { FocusRequester() }
    var detailFocused by remember { mutableStateOf(false) }
    var lastOpened by remember { mutableStateOf<String?>(null) }
    // A plain array keeps the previous open state across effect runs without triggering
    // recomposition.
    val wasOpen = remember { booleanArrayOf(false) }
    val backLabel = stringResource(if (isSoundtrack) R.string.rail_soundtracks else R.string.rail_games)
    // Keyboard focus follows the detail: onto its back button when it opens, back onto the
    // card that opened it (or the first tile) when it closes.
    LaunchedEffect(open) {
        // "closed" is true only when a detail was open before. On first composition with nothing
        // open, the effect returns early.
        val closed = open == null && wasOpen[0]
        wasOpen[0] = open != null
        if (open != null) lastOpened = open
        else if (!closed) return@LaunchedEffect
        if (inputMode.inputMode != InputMode.Keyboard || focus == null) return@LaunchedEffect
        // While the confirm key is still held, focus waits, for up to 60 frames.
        repeat(60) { if (HeldKeys.confirm) withFrameNanos { } }
        if (open == null) {
            val cardKey = lastOpened?.let { "card:$it" }
            // Tries the opening card for up to 45 frames and stops once it holds focus. If that
            // card is not attached, it falls back to the first tile.
            repeat(45) {
                withFrameNanos { }
                if (cardKey != null && focus.last == cardKey) return@LaunchedEffect
                val target = cardKey?.let { k -> focus.items[k]?.takeIf { (focus.attached[k] ?: 0) > 0 } }
                if (target != null) {
                    // `requestFocus` can throw when the target is not in the layout yet. The
                    // attempt is simply retried on the next frame.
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
        // For the first 20 frames only `lead` is tried. After that, the back button is preferred
        // once it is attached. The loop stops as soon as the detail reports focus.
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
        if (!LibraryView.focusFirst || focus == null) return@LaunchedEffect
        // The one-shot flag is cleared before the input-mode check, so a non-keyboard visit still
        // consumes it.
        LibraryView.focusFirst = false
        if (inputMode.inputMode != InputMode.Keyboard) return@LaunchedEffect
        delay(Motion.ms(240))
        focusWithinFrames(
            {
                val last = focus.last
                last != null && last.startsWith("card:")
            },
            { if (focus.firstTileAttached > 0) focus.firstTile else FocusRequester.Default },
        )
    }
    // In the shortcut picker, with nothing to list and no store collections, the empty view
    // replaces the whole page.
    if (!isSoundtrack && s.shortcutPicker && entries.isEmpty() && open == null &&
        !containsItchCloud && !gameJoltCollections
    ) {
        LibraryEmpty(s, a, modifier)
        return
    }
    val listState = remember { LazyGridState() }
    val detailScroll = rememberScrollState()
    var cycled by remember { mutableIntStateOf(0) }
    // Changing the source or the sort scrolls the grid back to the top.
    LaunchedEffect(active, sortField) { listState.scrollToItem(0) }
    // After cycling sources, keep keyboard focus on the active source chip.
    LaunchedEffect(cycled) {
        // The initial value 0 means no cycling has happened yet, so nothing is held.
        if (cycled == 0 || focus == null || inputMode.inputMode != InputMode.Keyboard) return@LaunchedEffect
        val chipKey = "libchip:$active"
        holdFocus({ focus.last == chipKey }, { focus.items[chipKey] })
    }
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
            // Uses the store from the key, or else the store named by the matching game's source.
            val store = ref.store ?: ref.game(s.steamGames)?.source?.let { Store.byId(it) }
            StoreTheme(store) { content() }
        },
        {
            StoreTheme(Store.byId(active)) {
                LibraryGrid(
                    visible = shown,
                    listUninstalled = showUninstalledEffective,
                    open = open,
                    soundMode = isSoundtrack,
                    all = entries,
                    source = active,
                    query = query,
                    s = s,
                    a = a,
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
                    hits = soundtracks,
                    playHit = playHit,
                    concealed = concealed,
                    signInChips = signedInIds,
                    onCycle = { cycled++ },
                    onAddSoundtrack = { addingSoundtrack = true },
                    onSaved = { savedDialog = true },
                )
            }
        },
        { key ->
            val soundtrack = isSoundtrack ||
                (!s.soundtracksEnabled && s.soundtracks.any { GameRef.key(it) == key })
            if (soundtrack) SoundtrackDetail(key, s, a, lead, backLabel, back)
            else GameDetail(key, s, a, lead, backLabel, "games", back)
        },
    )
    if (savedDialog) {
        SavedDialog(
            emptyList(),
            { id -> onSelect("sound:$id") },
            { savedDialog = false },
        )
    }
    if (addingSoundtrack) {
        SyncFolderPicker(
            stringResource(R.string.soundtracks_add_title),
            null,
            { addingSoundtrack = false },
            { dir ->
                addingSoundtrack = false
                a.addSoundtrackFolder(dir)
            },
        )
    }
}
