package com.taldevik.launcher.ui

import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.ScrollState
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.taldevik.launcher.stores.Store

import java.util.HashMap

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
