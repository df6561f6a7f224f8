package com.taldevik.launcher.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.taldevik.launcher.R
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoresState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Rect
import com.taldevik.launcher.stores.StoreTab
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.unit.Dp
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.EnterExitState
import androidx.compose.runtime.CompositionLocalProvider
import java.util.HashMap
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.ui.Alignment

/**
 * The Stores rail page: the store chips on top, then one pane per chip (loading bar, sign-in card
 * or storefront) that slides between chips; an opened game covers the panes with its detail.
 */
@Composable
fun StoresPage(
    s: FrontEndState,
    a: FrontEndActions,
    modifier: Modifier,
) {
    val ctx = LocalContext.current
    val density = LocalDensity.current
    val focus = LocalFrontFocus.current
    val focusManager = LocalFocusManager.current
    val palette = LocalPalette.current
    LaunchedEffect(Unit) {
        StoreTabsState.load(ctx)
        StoresState.refresh(ctx)
    }
    // A sign-in saved by another process (Xbox's :xboxlogin) is read again when the page resumes.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, e -> if (e == Lifecycle.Event.ON_RESUME) StoresState.refresh(ctx) }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    val tabs = StoreTabsState.tabs.filter { it.shown }
    // The chip picked last; the first shown tab until one is picked.
    val chip = rememberSaveable { mutableStateOf(tabs.firstOrNull()?.store?.id ?: Store.tabbed.first().id) }
    val focusedChip = remember { mutableStateOf(chip.value) }
    val focusMove = remember { mutableStateOf<Pair<String, Int>?>(null) }
    val query = rememberSaveable { mutableStateOf("") }
    val openGame = rememberSaveable { mutableStateOf<String?>(null) }
    val lastOpened = remember { mutableStateOf<String?>(null) }
    val viewportH = remember { mutableStateOf(0.dp) }
    val scroll = rememberScrollState()
    val grids = remember { HashMap<PaneKey, androidx.compose.foundation.lazy.grid.LazyGridState>() }
    val liveState = rememberUpdatedState(s)
    // Picking another chip clears the search, which belongs to the store it was typed in.
    val pickChip: (String) -> Unit = remember {
        { id: String ->
            if (id != chip.value) query.value = ""
            chip.value = id
        }
    }
    // A game asked for from elsewhere (the library, a notification) opens on its store's chip.
    LaunchedEffect(StoresState.openGameRequest) {
        val key = StoresState.openGameRequest ?: return@LaunchedEffect
        StoresState.openGameRequest = null
        Store.byId(key.substringBefore(':'))?.let { pickChip(it.id) }
        open(focusManager, lastOpened, openGame, focusMove, key)
    }
    // "Open the downloads" from elsewhere picks the downloads chip.
    LaunchedEffect(StoresState.openDownloads) {
        if (!StoresState.openDownloads) return@LaunchedEffect
        StoresState.openDownloads = false
        pickChip("downloads")
    }
    // Runs each focus request: "first" is the first tile, any other id a pane item.
    LaunchedEffect(focusMove.value) {
        val target = focusMove.value?.first ?: return@LaunchedEffect
        if (focus == null) return@LaunchedEffect
        repeat(45) {
            withFrameNanos { }
            if (target == "first") {
                if (focus.firstTileAttached > 0 && runCatching { focus.firstTile.requestFocus() }.isSuccess) return@LaunchedEffect
            } else {
                if (focus.last == target) return@LaunchedEffect
                focus.items[target]?.takeIf { (focus.attached[target] ?: 0) > 0 }?.let { runCatching { it.requestFocus() } }
            }
        }
    }
    val backLabel = stringResource(R.string.rail_stores)
    val close = { closeGame(openGame, lastOpened, focusMove) }
    BackHandler(openGame.value != null) { close() }
    BackHandler(openGame.value == null && query.value.isNotEmpty()) { query.value = "" }
    val lead = remember { androidx.compose.ui.focus.FocusRequester() }
    val detailScroll = rememberScrollState()
    CardDetailHost(
        openGame.value,
        detailScroll,
        { grids.values.any { it.firstVisibleItemIndex > 0 || it.firstVisibleItemScrollOffset > 0 } },
        { },
        modifier.padding(horizontal = 22.dp).padding(top = 14.dp),
        22.dp,
        14.dp,
        { key, content -> StoreTheme(Store.byId(key.substringBefore(':'))) { content() } },
        {
            Column(Modifier.fillMaxSize()) {
                StoresChipsContent(tabs, chip, pickChip, liveState, a, palette, focusedChip, focusMove)()
                // One pane per chip; the key also changes when the store's sign-in or account
                // loading settles, so the pane slides from the loader to the card or storefront.
                val store = Store.byId(chip.value)
                val paneKey = PaneKey(
                    chip.value,
                    store != null && StoresState.isSignedIn(store),
                    StoresState.accountsLoaded,
                )
                AnimatedContent(
                    paneKey,
                    Modifier
                        .weight(1f)
                        .onSizeChanged { viewportH.value = with(density) { it.height.toDp() } },
                    transitionSpec = { fadeIn(Motion.tw(240)) togetherWith fadeOut(Motion.tw(160)) },
                    label = "storePane",
                ) { k ->
                    StoresPaneFrame(
                        scroll, s, a, grids, query, focusManager, openGame, viewportH, lastOpened, focusMove,
                    )(this, k)
                }
            }
        },
        { key -> GameDetail(key, s, a, lead, backLabel, "stores", close) },
    )
}

/** Body of one store pane; [outgoing] is true while the pane slides away. */
@Composable
private fun StoresPaneBody(
    outgoing: Boolean,
    key: PaneKey,
    scroll: androidx.compose.foundation.ScrollState,
    state: FrontEndState,
    actions: FrontEndActions,
    grids: HashMap<PaneKey, androidx.compose.foundation.lazy.grid.LazyGridState>,
    query: androidx.compose.runtime.MutableState<String>,
    focusManager: androidx.compose.ui.focus.FocusManager,
    openGame: androidx.compose.runtime.MutableState<String?>,
    viewportH: androidx.compose.runtime.MutableState<androidx.compose.ui.unit.Dp>,
    lastOpened: androidx.compose.runtime.MutableState<String?>,
    focusMove: androidx.compose.runtime.MutableState<Pair<String, Int>?>,
) {
    StoresPagePaneLambda(
        outgoing, key, scroll, state, actions, grids, query, focusManager, openGame, viewportH, lastOpened, focusMove,
    )()
}

/** Opens the game [key] over the panes, remembering it so focus can return to its card. */
private fun open(
    focusManager: androidx.compose.ui.focus.FocusManager,
    lastOpened: androidx.compose.runtime.MutableState<String?>,
    openGame: androidx.compose.runtime.MutableState<String?>,
    focusMove: androidx.compose.runtime.MutableState<Pair<String, Int>?>,
    key: String,
) {
    // The grid lets go of focus so the detail can take it.
    focusManager.clearFocus()
    lastOpened.value = key
    openGame.value = key
}

/** Closes the open game and sends focus back to the card that opened it. */
private fun closeGame(
    openGame: androidx.compose.runtime.MutableState<String?>,
    lastOpened: androidx.compose.runtime.MutableState<String?>,
    focusMove: androidx.compose.runtime.MutableState<Pair<String, Int>?>,
) {
    openGame.value = null
    lastOpened.value?.let { storesPageMove(focusMove, "card:$it") }
}

/** Asks for focus on [target]; the counter makes a repeated request for one target run again. */
internal fun storesPageMove(focusMove: androidx.compose.runtime.MutableState<Pair<String, Int>?>, target: String) {
    focusMove.value = target to ((focusMove.value?.second ?: 0) + 1)
}

/** A store chip was picked: a new chip shows its pane, the current one moves focus into it. */
internal fun storesPageOpenModes(
    pickChip: (String) -> Unit,
    chip: androidx.compose.runtime.MutableState<String>,
    focusMove: androidx.compose.runtime.MutableState<Pair<String, Int>?>,
    store: Store,
) {
    if (chip.value == store.id) storesPageMove(focusMove, "first") else pickChip(store.id)
}

private class StoresChipsContent(
    private val tabs: List<StoreTab>,
    private val chipState: MutableState<String>,
    private val pickChip: (String) -> Unit,
    private val liveState: State<FrontEndState>,
    private val actions: FrontEndActions,
    private val palette: Palette,
    private val focusedChipState: MutableState<String>,
    private val focusMoveState: MutableState<Pair<String, Int>?>,
) {
    @Composable
    operator fun invoke() {
        // Reading the values here subscribes this composable, so the chips recompose when either
        // changes.
        val chip = chipState.value
        val focusedChip = focusedChipState.value
        // The callbacks are remembered, so StoreChips receives the same lambda instances across
        // recompositions. liveState is read only when the settings callback runs.
        StoreChips(
            chip,
            focusedChip,
            tabs,
            remember(chipState, pickChip) {
                { store: Store -> storesPageOpenModes(pickChip, chipState, focusMoveState, store) }
            },
            remember(liveState, actions, palette) {
                { confine: Rect? -> settingsStepFor(liveState, actions, palette, confine) }
            },
            remember { { id: String -> focusedChipState.value = id } },
            downloadsActive = StoresState.downloads.count { it.isActive },
            // Picks the downloads chip, or moves into its list when it is already picked.
            onDownloads = remember(chipState, pickChip) {
                {
                    if (chipState.value != "downloads") pickChip("downloads")
                    else storesPageMove(focusMoveState, "first")
                }
            },
        )
    }

    private fun settingsStepFor(
        state: State<FrontEndState>,
        actions: FrontEndActions,
        palette: Palette,
        rect: Rect?,
    ) {
        // With no confine rect, nothing is asked of StoresMotion.
        if (rect != null) {
            StoresMotion.ask(
                storesSettingsStep(rect, state, actions, palette.signal) {
                    ManageStores.custom = false
                    ManageStores.open = true
                },
            )
        }
    }
}

/**
 * Content of a store pane inside the pane AnimatedContent. The pane that is
 * transitioning out gets no front focus, so it can't take focus while leaving.
 */
internal class StoresPaneFrame(
    private val scroll: ScrollState,
    private val frontState: FrontEndState,
    private val actions: FrontEndActions,
    private val grids: HashMap<PaneKey, LazyGridState>,
    private val query: MutableState<String>,
    private val focusManager: FocusManager,
    private val openGame: MutableState<String?>,
    private val viewportH: MutableState<Dp>,
    private val lastOpened: MutableState<String?>,
    private val focusMove: MutableState<Pair<String, Int>?>,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, k: PaneKey) {
        // True while this pane's transition targets PostExit, so the pane is on its way out.
        val entering = scope.transition.targetState == EnterExitState.PostExit
        // A leaving pane gets null; any other pane passes the outer focus through unchanged.
        val focus = if (entering) null else LocalFrontFocus.current
        // The override covers the whole body subtree, so nested readers of LocalFrontFocus also
        // see the null.
        CompositionLocalProvider(LocalFrontFocus provides focus) {
            StoresPaneBody(
                entering, k, scroll, frontState, actions, grids, query, focusManager, openGame,
                viewportH, lastOpened, focusMove,
            )
        }
    }
}

/**
 * Renders one pane for key, checked in order: downloads, unknown store, accounts loading, sign-in,
 * then the storefront.
 */
private class StoresPagePaneLambda(
    private val outgoing: Boolean,
    private val key: PaneKey,
    private val scroll: ScrollState,
    private val frontEnd: FrontEndState,
    private val actions: FrontEndActions,
    private val grids: HashMap<PaneKey, LazyGridState>,
    private val query: MutableState<String>,
    private val focusManager: FocusManager,
    private val openGame: MutableState<String?>,
    private val viewportH: MutableState<Dp>,
    private val lastOpened: MutableState<String?>,
    private val focusMove: MutableState<Pair<String, Int>?>,
) {
    @OptIn(ExperimentalComposeUiApi::class)
    @Composable
    operator fun invoke() {
        // rememberUpdatedState lets the focus enter lambda below read the latest outgoing value,
        // not the one captured when the pane was first composed.
        val leavingNow = rememberUpdatedState(outgoing)
        // Downloads is tested before the null check, so it renders whatever byId returns for that
        // chip.
        val store = Store.byId(key.chip)
        StoreTheme(store) {
            // Refuse focus entry into a pane that is on its way out.
            Column(
                modifier = Modifier.fillMaxSize()
                    .focusProperties {
                        enter = { if (leavingNow.value) FocusRequester.Cancel else FocusRequester.Default }
                    }
                    .focusGroup(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // ── Downloads pane ─
                if (key.chip == "downloads") {
                    Column(
                        modifier = Modifier.fillMaxWidth()
                            .verticalScroll(scroll)
                            .padding(start = 0.dp, top = 4.dp, end = 0.dp, bottom = 16.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        StoresDownloadsPane(frontEnd, actions)
                    }
                } else if (store == null) {
                    // Unknown store chip: nothing to show.
                } else if (!key.accountsLoaded) {
                    // Accounts not loaded yet: show a loader instead of the sign-in card.
                    Box(
                        modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // No progress value is given, so the bar runs indeterminate until accounts
                        // load.
                        LinearProgressIndicator(
                            modifier = Modifier.fillMaxWidth().height(3.dp),
                        )
                    }
                } else if (!key.signedIn) {
                    // Sign-in card for a store that isn't linked yet.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .verticalScroll(scroll)
                            .padding(start = 0.dp, top = 4.dp, end = 0.dp, bottom = 16.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                            // The 20.dp taken off matches the 4.dp top and 16.dp bottom padding,
                            // so a 400.dp viewport gives a 380.dp card that fits without
                            // scrolling.
                            SignInCard(store, viewportH.value - 20.dp)
                    }
                } else {
                    // Reading query.value here recomposes the storefront on every change to the
                    // search text.
                    val currentQuery = query.value
                    // One grid state per pane, created on first use.
                    val pgs = grids.getOrPut(key) { LazyGridState() }
                    // The storefront is paused while any game is open, whichever pane opened it.
                    val gameOpen = openGame.value != null
                    Storefront(store, currentQuery, frontEnd, actions,
                        gridState = pgs, paused = gameOpen, onSearch = { query.value = it },
                        onOpenGame = { open(focusManager, lastOpened, openGame, focusMove, it) },
                    )
                }
            }
        }
    }
}

/**
 * The step that opens from the store chips' gear at [at]: the store settings, ending with the
 * entry that opens the Manage stores sheet ([onManage]).
 */
internal fun storesSettingsStep(
    at: androidx.compose.ui.geometry.Rect,
    state: androidx.compose.runtime.State<FrontEndState>,
    actions: FrontEndActions,
    accent: androidx.compose.ui.graphics.Color,
    onManage: () -> Unit,
): StepAsk = StepAsk(
    anchor = at,
    side = StepSide.Left,
    accent = accent,
    pillCorner = 18.dp,
    items = 2,
    body = {
        StepTitle(stringResource(R.string.library_manage_stores))
        StepChoice(
            stringResource(R.string.library_manage_stores),
            modifier = stepItem(Modifier, 1),
            open = open,
        ) {
            StoresMotion.fold()
            onManage()
        }
    },
)
