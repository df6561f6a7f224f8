package com.taldevik.launcher.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.taldevik.launcher.stores.Store

// One store page, skinned with the store's theme: a loading bar while accounts
// load, the sign-in card when signed out, otherwise the storefront.
private class StoresPageStoreThemeLambda(
    private val outgoing: Boolean,
    private val key: PaneKey,
    private val scroll: ScrollState,
    private val state: FrontEndState,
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
        // Read through State so the enter lambda sees the current outgoing flag after
        // recomposition, not the value captured when the modifier was built.
        val leavingNow = rememberUpdatedState(outgoing)
        // A null store leaves the column empty, with no bar, card or storefront.
        val store = Store.Companion.byId(key.chip)
        StoreTheme(store) {
            // Page content — the per-store gate. focusGroup isolates this
            // page's focus tree so outgoing pages can't steal D-pad focus
            // from the arriving one.
            Column(
                Modifier
                    .fillMaxSize()
                    .focusProperties {
                        // Don't hand focus to an exiting page.
                        enter = {
                            if (leavingNow.value) {
                                // Cancel refuses focus entry, so D-pad moves skip this page while
                                // it is leaving.
                                FocusRequester.Cancel
                            } else {
                                FocusRequester.Default
                            }
                        }
                    }
                    .focusGroup(),
            ) {
                // The loading / sign-in gates render without the storefront,
                // themed by the page's StoreTheme.
                if (store != null) {
                    // Account loading is checked before sign-in, so signedIn is ignored until
                    // accounts have loaded.
                    if (!key.accountsLoaded) {
                        // Fill the page width so the indeterminate bar spans the screen.
                        Box(Modifier.fillMaxWidth().padding(top = 16.dp)) {
                            // Indeterminate bar, full width.
                            LinearProgressIndicator(
                                modifier = Modifier.fillMaxWidth().height(3.dp),
                            )
                        }
                    } else if (!key.signedIn) {
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .verticalScroll(scroll)
                                .padding(top = 4.dp, bottom = 16.dp),
                        ) {
                            // 20.dp matches the 4.dp top plus 16.dp bottom padding, so a 600.dp
                            // viewport gives the card 580.dp.
                            SignInCard(store, viewportH.value - 20.dp)
                        }
                    } else {
                        // One grid state per pane key, kept in the shared map, so scroll position
                        // outlives this composition.
                        val gridState =
                            grids.getOrPut(key) {
                                LazyGridState()
                            }
                        // The sixth argument is true while a game is open; the lambdas write the
                        // query and route opens through open().
                        Storefront(
                            store,
                            query.value,
                            state,
                            actions,
                            gridState,
                            openGame.value != null,
                            { it: String -> query.value = it },
                            { it: String -> open(focusManager, lastOpened, openGame, focusMove, it) },
                        )
                    }
                }
            }
        }
    }
}
