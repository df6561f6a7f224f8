/*
 * Draws the lead part of a game's header actions as a callable composable object. It passes all
 * its data to `GameActions` with `ActionPart.LEAD` and attaches the `lead` FocusRequester, so
 * whoever holds `lead` can move focus straight to these actions. A companion object draws the
 * remaining actions without any focus hook.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

import com.taldevik.launcher.frontend.Library
import com.taldevik.launcher.stores.CatalogItem
import com.taldevik.launcher.stores.InstalledStoreGame
import com.taldevik.launcher.stores.Store

private class GameDetailHeaderLeadActions(
    private val store: Store,
    private val id: String,
    private val game: Library.SteamGame,
    private val item: CatalogItem?,
    private val installed: InstalledStoreGame?,
    private val s: FrontEndState,
    private val a: FrontEndActions,
    private val lead: FocusRequester,
    private val stacked: Boolean,
    private val inStore: Boolean,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // `lead` is attached to the Compose tree only once this is composed; a focus request on it
        // made earlier fails, because Compose needs the requester to be attached first.
        GameActions(
            store = store,
            id = id,
            game = game,
            item = item,
            installed = installed,
            s = s,
            a = a,
            focus = Modifier.focusRequester(lead),
            stacked = stacked,
            inStore = inStore,
            part = ActionPart.LEAD,
        )
    }
}
