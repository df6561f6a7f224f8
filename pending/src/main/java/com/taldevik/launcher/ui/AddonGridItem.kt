/*
 * Draws one cell of the add-on browse grid from its index. It looks up the add-on, works out its
 * install key and status for the selected target, reads any in-flight progress, and passes all of
 * this to AddonRow with install and remove callbacks. Both callbacks share the installing and
 * installed maps, the target state and curseInstalls by reference. Because the tile reads that
 * state while composing, it recomposes when the state changes.
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import com.taldevik.launcher.runtime.UserApps
import com.taldevik.launcher.runtime.WowAddonCatalog
import com.taldevik.launcher.runtime.WowAddons
import kotlinx.coroutines.CoroutineScope

/** One add-on tile in the browse grid: status, install progress and the row's install/remove actions. */
internal class AddonGridItem(
    val items: List<WowAddonCatalog.Addon>,
    val installing: SnapshotStateMap<String, Int>,
    val results: AddonResults,
    val firstAction: FocusRequester,
    val context: Context,
    val link: CurseLink,
    val curse: UserApps.App,
    val coroutineScope: CoroutineScope,
    val present: Present,
    val target: MutableState<WowAddons.Target>,
    val installed: SnapshotStateMap<String, Boolean>,
    val curseInstalls: MutableIntState,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, i: Int) {
        // Indexed directly, so an index past the end of items throws.
        val addon = items.get(i)
        val key = installKey(addon, target.value)
        val status = addonStatus(curse, present, installed, target, addon)
        // Null when nothing is installing under this key; otherwise it is the value AddonRow gets
        // as inFlightPct.
        val inFlight = installing.get(key)
        // Only the tile whose id matches the first search result gets firstAction, so focus can be
        // moved to it; when the result list is empty, no tile matches.
        AddonRow(
            addon = addon,
            status = status,
            inFlightPct = inFlight,
            modifier = if (addon.id == results.items.firstOrNull()?.id) Modifier.focusRequester(firstAction) else Modifier,
            onInstall =
                remember(context, link, curse, coroutineScope, addon) {
                    // The state holders are not remember keys, so the same action is kept when
                    // their values change; a new one is built only when the add-on, context, link,
                    // curse or scope changes.
                    AddonInstallAction(
                        addon,
                        installing,
                        context,
                        link,
                        coroutineScope,
                        target,
                        curse,
                        installed,
                        curseInstalls,
                    )
                },
            onRemove =
                remember(link, curse, present, coroutineScope, context, addon) {
                    // Also keyed on present, which the remove action takes and the install action
                    // does not.
                    AddonRemoveAction(
                        addon,
                        installing,
                        link,
                        coroutineScope,
                        context,
                        target,
                        curse,
                        present,
                        installed,
                        curseInstalls,
                    )
                },
        )
    }
}
