/*
 * Builds the tabs of a store game's detail page and the panel each one shows. storeGameTabs gives
 * the label and key pairs the lift sheet offers, and StoreGameTabRows draws the panel for
 * whichever key is chosen. The achievements tab's label and panel both read the list that
 * storeAchievements returns: the service's cached list at first, then the result of a fetch on the
 * IO dispatcher. CloudSaveRows runs each upload or download on its own thread and hands the
 * outcome back through StoresState.post.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R
import com.taldevik.launcher.stores.CatalogItem
import com.taldevik.launcher.stores.CloudSaves
import com.taldevik.launcher.stores.InstalledStoreGame
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreAchievements
import com.taldevik.launcher.stores.StoresState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** A store game's detail tabs ([GameTab]), as label and key; the launch tab is the one shown first. */
@Composable
internal fun storeGameTabs(store: Store, achievements: List<StoreAchievements.Achievement>?): List<Pair<String, String>> = listOfNotNull(
    stringResource(R.string.game_tab_about) to GameTab.ABOUT,
    // The achievements tab counts the unlocked ones once the store's list is known.
    if (StoreAchievements.forSource(store.librarySource) == null) null
    else achievements?.takeIf { it.isNotEmpty() }?.let { list ->
        stringResource(R.string.game_tab_achievements_count, stringResource(R.string.achievements_title), list.count { it.unlocked }, list.size)
    }.orEmpty().ifEmpty { stringResource(R.string.achievements_title) } to GameTab.ACHIEVEMENTS,
    stringResource(R.string.game_tab_launch) to GameTab.LAUNCH,
    if (CloudSaves.supports(store)) stringResource(R.string.game_tab_saves_cloud) to GameTab.SAVES else null,
    stringResource(R.string.game_tab_install) to GameTab.INSTALL,
).map { (label, tab) -> label to tab.name.lowercase() }

/** The panel of a store game's [tab]: what the store says of it, its achievements, its cloud saves, or its install's upkeep. */
@Composable
internal fun StoreGameTabRows(tab: String, item: CatalogItem, installed: InstalledStoreGame?, busy: Boolean, achievements: List<StoreAchievements.Achievement>?) {
    // Padding comes after verticalScroll, so the padding scrolls along with the rows instead of
    // staying fixed.
    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Keys are GameTab names in lower case, as storeGameTabs maps them; a key without a branch
        // here, such as "launch", draws nothing.
        when (tab) {
            "about" -> listOf(item.description, item.developer, item.publisher, item.releaseDate).filter { it.isNotBlank() }.forEach {
                // Each non-blank field of description, developer, publisher and release date
                // becomes one line, in that order; blank fields leave no gap.
                Text(it, color = MaterialTheme.colorScheme.onBackground, fontSize = 14.sp)
            }
            "achievements" -> if (achievements.isNullOrEmpty()) Text(stringResource(R.string.achievements_none), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
                else achievements.forEach { a ->
                    Text(
                        if (a.unlocked) "${a.name} · ${stringResource(R.string.achievement_unlocked)}" else a.name,
                        color = if (a.unlocked) MaterialTheme.colorScheme.onBackground else MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 14.sp,
                    )
                    // An achievement's description line appears only when it is non-blank, so
                    // achievements without one take a single line.
                    if (a.description.isNotBlank()) Text(a.description, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                }
            "saves" -> if (installed == null) Text(stringResource(R.string.game_detail_not_installed), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
                else CloudSaveRows(installed)
            "install" -> when {
                // Without an installed copy there is nothing to maintain; an installed game of a
                // store not matched below also shows nothing.
                installed == null -> Text(stringResource(R.string.game_detail_not_installed), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
                // itch and Game Jolt both get a check button and an update button, and the update
                // button is disabled while the front end is busy.
                installed.sidecar.store == Store.ITCH -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    ItchCheckButton(installed)
                    ItchUpdateButton(installed, !busy)
                }
                installed.sidecar.store == Store.GAMEJOLT -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    GameJoltCheckButton(installed)
                    GameJoltUpdateButton(installed, !busy)
                }
                // EA offers only the update button, while GOG gets its own set of maintenance
                // actions.
                installed.sidecar.store == Store.EA -> EaUpdateButton(installed, !busy)
                installed.sidecar.store == Store.GOG -> GogMaintenanceActions(installed)
            }
        }
    }
}

/** Uploads the game's saves to its store's cloud or downloads them, with the last transfer's outcome. */
@Composable
private fun CloudSaveRows(installed: InstalledStoreGame) {
    val ctx = LocalContext.current
    // Keyed on the install's key, so opening another game resets the busy flag and clears the last
    // outcome.
    var busy by remember(installed.key) { mutableStateOf(false) }
    var line by remember(installed.key) { mutableStateOf<String?>(null) }
    // true uploads and false downloads; busy is set before the thread starts, so both buttons are
    // disabled until the outcome is posted.
    val transfer: (Boolean) -> Unit = { up ->
        busy = true
        Thread({
            val sidecar = installed.sidecar
            val t = if (up) CloudSaves.upload(ctx, sidecar.store, sidecar.id, false) else CloudSaves.download(ctx, sidecar.store, sidecar.id, false)
            // The result checks run before the "signed_out" reason check, so a "done", "nothing"
            // or "conflicts" result wins whatever the reason. An unmatched outcome shows its
            // detail, or its reason when the detail is empty.
            val text = when {
                t.result == "done" -> ctx.getString(R.string.cloud_done)
                t.result == "nothing" -> ctx.getString(R.string.cloud_up_to_date)
                t.result == "conflicts" -> ctx.getString(R.string.cloud_conflict)
                t.reason == "signed_out" -> ctx.getString(R.string.cloud_signed_out)
                t.result == "unavailable" -> ctx.getString(R.string.cloud_none)
                else -> t.detail.ifEmpty { t.reason }
            }
            // busy and line change in the same posted block, so the buttons come back on at the
            // moment the outcome text appears.
            StoresState.post { busy = false; line = text }
        }, "cloud-saves").start()
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        SecondaryButton(stringResource(R.string.cloud_upload), enabled = !busy, onClick = { transfer(true) })
        SecondaryButton(stringResource(R.string.cloud_download), enabled = !busy, onClick = { transfer(false) })
    }
    // Stays null until the first transfer for this install has finished.
    line?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp) }
}

/**
 * [item]'s achievements from its store's service ([StoreAchievements], Steam games by their store
 * id), asked for off the main thread; null while unknown or for a store without the service.
 */
@Composable
internal fun storeAchievements(item: CatalogItem): List<StoreAchievements.Achievement>? {
    val ctx = LocalContext.current
    // Stores without an achievements service return null, and the tabs then show the plain
    // achievements title.
    val service = StoreAchievements.forSource(item.store.librarySource) ?: return null
    val game = StoreAchievements.Game(item.store.librarySource, item.id, item.extra)
    // A change of StoreAchievements.revision re-keys both the state and the effect, so the cache
    // is read again and a new fetch runs.
    val revision = StoreAchievements.revision
    // Starting from the cached list lets the tab label show its unlocked count before the fetch
    // returns.
    var list by remember(item.key, revision) { mutableStateOf(service.cached(ctx, game)) }
    LaunchedEffect(item.key, revision) {
        val result = withContext(Dispatchers.IO) { service.fetch(ctx, game) }
        // Only a Found result replaces the list; any other result keeps the cached list, which may
        // be null.
        if (result is StoreAchievements.Result.Found) list = result.list
    }
    return list
}
