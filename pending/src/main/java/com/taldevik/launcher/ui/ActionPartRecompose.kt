/*
 * Holds a fixed set of action-part arguments (store, game, catalog item, installed entry,
 * front-end state and actions, modifier, flags, three Int masks). It replays them unchanged on
 * each invoke, together with the composer and Int supplied by the caller.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.taldevik.launcher.frontend.Library
import com.taldevik.launcher.stores.CatalogItem
import com.taldevik.launcher.stores.InstalledStoreGame
import com.taldevik.launcher.stores.Store

/** Takes a [Composer] and an Int and passes them with its captured values on to [recomposeActionPart]. */
class ActionPartRecompose(
    val store: Store,
    val name: String,
    val game: Library.SteamGame,
    val item: CatalogItem,
    val installed: InstalledStoreGame,
    val state: FrontEndState,
    val actions: FrontEndActions,
    val modifier: Modifier,
    val enabled: Boolean,
    val flag: Boolean,
    val part: ActionPart,
    val mask: Int,
    val mask1: Int,
    val mask2: Int,
) : Function2<Any?, Any?, Any?> {
    override fun invoke(composer: Any?, changed: Any?): Any {
        // Both arguments are cast unchecked, so a non-Composer or non-Int argument throws
        // ClassCastException.
        return recomposeActionPart(store, name, game, item, installed, state, actions, modifier, enabled, flag, part, mask, mask1, mask2, composer as Composer, (changed as Int))
    }
}
