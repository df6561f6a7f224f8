/*
 * Draws the remaining header actions after the lead part as a callable composable object. It
 * passes the same game, store and state data to `GameActions` with `ActionPart.REST`, so the two
 * header parts share one source of button logic.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.taldevik.launcher.frontend.Library
import com.taldevik.launcher.stores.CatalogItem
import com.taldevik.launcher.stores.InstalledStoreGame
import com.taldevik.launcher.stores.Store

private class GameDetailHeaderRestActions(
    private val store: Store,
    private val id: String,
    private val game: Library.SteamGame,
    private val item: CatalogItem?,
    private val installed: InstalledStoreGame?,
    private val s: FrontEndState,
    private val a: FrontEndActions,
    private val stacked: Boolean,
    private val inStore: Boolean,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Passes a plain `Modifier` with no focus requester, so only the lead part can be a direct
        // focus target.
        GameActions(
            store = store,
            id = id,
            game = game,
            item = item,
            installed = installed,
            s = s,
            a = a,
            focus = Modifier,
            stacked = stacked,
            inStore = inStore,
            part = ActionPart.REST,
        )
    }
}
