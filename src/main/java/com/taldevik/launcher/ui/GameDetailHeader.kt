package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.taldevik.launcher.frontend.Library
import com.taldevik.launcher.stores.CatalogItem
import com.taldevik.launcher.stores.InstalledStoreGame
import com.taldevik.launcher.stores.Store

/** The gap, in dp, between a detail's action rows. */
internal const val ActionGap = 12

/** The gap, in dp, from a detail header's actions to its capsule, counting the action gap. */
internal const val LeadGap = 20

/** A detail's title: the game's [logo] when it has one, else its name in [size]. */
@Composable
internal fun GameTitle(title: String, logo: Any?, size: TextUnit) {
    if (logo != null) {
        AsyncImage(model = logo, contentDescription = title, modifier = Modifier.heightIn(max = (size.value * 2).dp).testTag("game-title"))
    } else {
        Text(
            title,
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = size,
            fontWeight = FontWeight.Bold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.testTag("game-title"),
        )
    }
}

/** The status under a detail's title, followed by where its download goes. */
@Composable
internal fun GameStatusLine(source: String, game: Library.SteamGame?, item: CatalogItem?, installed: InstalledStoreGame?, location: String?) {
    Text(
        listOfNotNull(gameStatus(game, item), location?.takeIf { it.isNotBlank() }).joinToString(" · "),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 13.sp,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

/** The header's actions besides the hero's play or install button, which holds [lead]. */
@Composable
internal fun GameDetailHeaderActions(
    store: Store?,
    id: String?,
    game: Library.SteamGame?,
    item: CatalogItem?,
    installed: InstalledStoreGame?,
    state: FrontEndState,
    actions: FrontEndActions,
    lead: FocusRequester,
    stacked: Boolean,
    inStore: Boolean,
) = GameActions(store, id, game, item, installed, state, actions, Modifier, stacked, inStore, ActionPart.REST)

/** The header's capsule: the game's scores, then [content]. */
@Composable
internal fun GameCapsule(scores: GameScores, content: @Composable () -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        ComposableSingletonsStoreGameFacts.metacriticCapsule(scores.metacritic)
        ComposableSingletonsStoreGameFacts.hltbCapsule(scores.hltb)
        content()
    }
}

/** What the capsule adds for a store game: the store it comes from. */
@Composable
internal fun GameDetailHeaderCapsule(
    store: Store?,
    id: String?,
    game: Library.SteamGame?,
    item: CatalogItem?,
    installed: InstalledStoreGame?,
    state: FrontEndState,
    actions: FrontEndActions,
    stacked: Boolean,
    inStore: Boolean,
) {
    if (store != null) Text(store.label, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp, maxLines = 1)
}
