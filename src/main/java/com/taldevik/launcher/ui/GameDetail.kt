package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R
import com.taldevik.launcher.frontend.GameRemoval
import com.taldevik.launcher.frontend.Library
import com.taldevik.launcher.stores.CatalogItem
import com.taldevik.launcher.stores.InstalledStoreGame
import com.taldevik.launcher.stores.Lookup
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoresState
import com.taldevik.launcher.stores.gamejolt.GameJoltBrowseState
import com.taldevik.launcher.stores.download.DownloadState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.first

/**
 * The detail page of one library or store game, [key] being its card key ("app:570",
 * "app:gog:123"). The hero shows the game's art, title and status with its play button; the lift
 * sheet under it holds the game's settings. [from] names the page it was opened from ("games" or
 * "stores"); [back] leaves. Leaves by itself once the library has loaded without the game.
 */
@Composable
fun GameDetail(
    key: String,
    s: FrontEndState,
    a: FrontEndActions,
    lead: FocusRequester,
    backLabel: String,
    from: String,
    back: () -> Unit,
) {
    val ctx = LocalContext.current
    val ref = remember(key) { GameRef.parse(key) }
    val game = ref.game(s.steamGames)
    // A store game the store page shows: owned, a search hit, or one of Game Jolt's browse results.
    val item: CatalogItem? = ref.store?.let { store ->
        StoresState.library[store]?.firstOrNull { it.id == ref.storeId }
            ?: StoresState.found[store]?.firstOrNull { it.id == ref.storeId }
            ?: GameJoltBrowseState.items.firstOrNull { it.store == store && it.id == ref.storeId }
    }
    // Only leave once the library the key points into has loaded and the key still matches
    // nothing: the store's catalogue for a store key, the game list otherwise.
    val loaded = ref.store?.let { StoresState.library[it] != null } ?: s.steamGames.isNotEmpty()
    LaunchedEffect(game == null && item == null, loaded) {
        if (game == null && item == null && loaded) back()
    }
    val title = game?.name ?: item?.title ?: return
    val art: Any? = game?.hero ?: game?.art ?: item?.imageUrl
    val inset = LocalDetailInset.current
    // The hero fills most of the screen's height; the detail host scrolls, so it needs a bound.
    val heroHeight = (LocalConfiguration.current.screenHeightDp * 0.8f).dp
    val launchLabel = stringResource(R.string.game_tab_launch)
    // A store game also has its store's tabs; the installed copy's upkeep is on its install tab.
    val installed = item?.let { StoresState.installedGame(it.store, it.id) }
    val achievements = item?.let { storeAchievements(it) }
    val tabs = if (item != null) storeGameTabs(item.store, achievements) else listOf(launchLabel to "launch")
    // A store game's header also shows where its download goes, or why it failed.
    val entry = item?.let { StoresState.download(it.key) }
    val failed = entry?.takeIf { it.state == DownloadState.FAILED }
    // Plays a library game; a store game not in the library asks where to install it.
    val play: () -> Unit = {
        if (game != null) a.onSteamGame(game) else if (item != null) StoresState.requestInstall(ctx, item)
    }

    // The flood of a card opened from the library lands on the hero art placed here.
    GameBackdrop(art, art, hueOf(title), fadeTop = inset.top < 8.dp, onArtPlaced = { StoresMotion.heroAt = it }) {
        Column(
            Modifier.fillMaxWidth()
                .padding(horizontal = inset.horizontal)
                .padding(top = inset.top),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Rise(0) { BackLink(backLabel, onClick = back) }
            LiftHero(
                key = launchLabel,
                tabs = tabs,
                onOpen = {},
                onPrimary = play,
                background = {},
                words = {
                    if (item != null) GameDetailHeaderContent(
                        LocalNarrowPane.current, title, game, item, item.store.id, installed, entry?.takeIf { it !== failed }, failed,
                        GameScores(Lookup.None, Lookup.None), item.store, item.id, s, a, lead, LocalNarrowPane.current, from == "stores",
                    ) else Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(
                            title,
                            color = MaterialTheme.colorScheme.onBackground,
                            fontSize = 30.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.testTag("game-title"),
                        )
                        Text(
                            gameStatus(game, item),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 13.sp,
                            maxLines = 1,
                        )
                    }
                },
                button = { onPrimary ->
                    PrimaryButton(
                        stringResource(if (game != null) R.string.game_detail_play else R.string.stores_install),
                        enabled = !s.busy,
                        modifier = Modifier.focusRequester(lead).testTag("game-play"),
                        onClick = onPrimary,
                    )
                },
                rows = { tab ->
                    if (tab == "launch" && game != null) GameSettingsRows(game, s, a, back)
                    else if (tab != "launch" && item != null) StoreGameTabRows(tab, item, installed, s.busy, achievements)
                },
                modifier = Modifier.height(heroHeight).testTag("game-detail"),
            )
        }
    }
}

/** The status under the title: installed, not installed or the store's own state. */
@Composable
internal fun gameStatus(game: Library.SteamGame?, item: CatalogItem?): String = when {
    game != null && game.status.isNotBlank() -> game.status
    game != null -> stringResource(R.string.stores_installed_chip)
    else -> stringResource(R.string.game_detail_not_installed)
}

/** The rows of the launch sheet: edit (added games), components, shortcut, link and removal. */
@Composable
private fun GameSettingsRows(game: Library.SteamGame, s: FrontEndState, a: FrontEndActions, back: () -> Unit) {
    val folder = game.gameFiles
    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        if (game.library == "added" && folder != null) {
            SheetRow(stringResource(R.string.common_edit), "game-edit") {
                GamesDialogState.editing = EditRequest(folder.path, EditPreview(game.name, game.launchOptions, game.art))
            }
        }
        SheetRow(stringResource(R.string.game_detail_components), "game-components") { a.onGameComponents(game) }
        SheetRow(stringResource(R.string.game_detail_shortcut), "game-shortcut") { a.onGameShortcut(game) }
        SheetRow(stringResource(R.string.game_detail_copy_link), "game-copy-link") { a.onCopyGameLink(game) }
        // Removal asks first in a step out of the row; it runs once the step has folded with remove
        // chosen.
        val colors = MaterialTheme.colorScheme
        val at = remember { mutableStateOf<Rect?>(null) }
        val heading = stringResource(R.string.games_remove_title)
        val body = stringResource(R.string.games_remove_body)
        val keep = stringResource(R.string.common_cancel)
        val remove = stringResource(R.string.library_remove)
        var asked by remember { mutableStateOf<Pair<StepAsk, Ref.BooleanRef>?>(null) }
        LaunchedEffect(asked) {
            val (ask, confirmed) = asked ?: return@LaunchedEffect
            snapshotFlow { Steps.step === ask }.first { !it }
            if (!confirmed.element) return@LaunchedEffect
            if (GameRemoval.kind(game) == GameRemoval.Kind.SHORTCUT && folder != null) a.onAddedGameRemoved(folder.path, game.gameIdString.toLongOrNull(), game.name)
            else a.onGameRemoved(game)
            back()
        }
        SheetRow(
            stringResource(R.string.game_detail_remove), "game-remove",
            Modifier.onGloballyPositioned { at.value = it.boundsInRoot() }, { GameDetailRemoveButtonIcon(colors) },
        ) {
            val confirmed = Ref.BooleanRef()
            val ask = StepAsk(at.value ?: return@SheetRow, StepSide.Left, colors.error, 8.dp, 2) {
                GameDetailRemoveButtonBody(heading, body, keep, remove, colors, confirmed)
            }
            Steps.ask(ask)
            asked = ask to confirmed
        }
    }
}

@Composable
private fun SheetRow(label: String, tag: String, modifier: Modifier = Modifier, leading: (@Composable () -> Unit)? = null, onClick: () -> Unit) {
    ListRow(modifier = modifier.sheetPiece().testTag(tag), onClick = onClick) {
        leading?.invoke()
        Text(label, color = MaterialTheme.colorScheme.onBackground, fontSize = 14.sp, maxLines = 1)
    }
}

/**
 * A game's header actions: [ActionPart.LEAD] is the main one (play a library game, or install a
 * store game), [ActionPart.REST] the others (components, shortcut, link), [ActionPart.ALL] both.
 * [focus] goes on the main action so the page can move focus onto it.
 */
@Composable
internal fun GameActions(
    store: Store?,
    id: String?,
    game: Library.SteamGame?,
    item: CatalogItem?,
    installed: InstalledStoreGame?,
    s: FrontEndState,
    a: FrontEndActions,
    focus: Modifier,
    stacked: Boolean,
    inStore: Boolean,
    part: ActionPart,
) {
    val ctx = LocalContext.current
    val content: @Composable () -> Unit = {
        if (part != ActionPart.REST) {
            if (game != null) {
                PrimaryButton(
                    stringResource(R.string.game_detail_play), enabled = !s.busy,
                    modifier = focus.testTag("game-play"), onClick = { a.onSteamGame(game) },
                )
            } else if (item != null && installed == null) {
                PrimaryButton(
                    stringResource(R.string.stores_install), enabled = !s.busy,
                    modifier = focus.testTag("game-install"), onClick = { StoresState.requestInstall(ctx, item) },
                )
            }
        }
        if (part != ActionPart.LEAD && game != null) {
            SecondaryButton(stringResource(R.string.game_detail_components), compact = true) { a.onGameComponents(game) }
            SecondaryButton(stringResource(R.string.game_detail_shortcut), compact = true) { a.onGameShortcut(game) }
            SecondaryButton(stringResource(R.string.game_detail_copy_link), compact = true) { a.onCopyGameLink(game) }
        }
    }
    if (stacked) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) { content() }
    } else {
        androidx.compose.foundation.layout.Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { content() }
    }
}
