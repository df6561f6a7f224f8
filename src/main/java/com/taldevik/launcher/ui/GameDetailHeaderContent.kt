/*
 * Builds the header column of a game's detail page from the library game, catalog item, install,
 * download and score data it is handed, deriving only the error text, logo, title size, spacing
 * and location itself. Each value prefers the library game or the active download and falls back
 * to the catalog item or the failed download. The action row and the capsule receive the same
 * store, id, game, item, installed, state, actions, stacked and inStore values, so both act on one
 * game; only the action row also gets the lead focus requester.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.taldevik.launcher.frontend.Library
import com.taldevik.launcher.stores.CatalogItem
import com.taldevik.launcher.stores.InstalledStoreGame
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.download.DownloadEntry

/**
 * Header of the game detail page: the title (logo or text), the status line, the error of a failed
 * download if there is one, the pill action buttons and the score capsule beneath them.
 */
@Composable
internal fun GameDetailHeaderContent(
    narrow: Boolean,
    title: String,
    game: Library.SteamGame?,
    item: CatalogItem?,
    source: String,
    installed: InstalledStoreGame?,
    download: DownloadEntry?,
    failed: DownloadEntry?,
    scores: GameScores,
    store: Store?,
    id: String?,
    state: FrontEndState,
    actions: FrontEndActions,
    lead: FocusRequester,
    stacked: Boolean,
    inStore: Boolean,
) {
    // Only a non-blank error of the failed download is shown.
    val errorMessage = failed?.error?.takeIf { it.isNotBlank() }
    Column(
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Top gap is 8dp on narrow layouts and 20dp otherwise, and the column's 8dp spacing is
        // added after it.
        Spacer(Modifier.height(if (narrow) 8.dp else 20.dp))
        // The library game's logo wins over the catalog item's logoUrl; when both are null only
        // the text title is available, drawn at 30sp when narrow and 40sp otherwise.
        GameTitle(title, game?.logo ?: item?.logoUrl, if (narrow) 30.sp else 40.sp)
        // The location comes from the running download and falls back to the failed one, so it is
        // null only when neither download is present.
        GameStatusLine(source, game, item, installed, download?.location ?: failed?.location)
        // Plain red message under the status line.
        if (errorMessage != null) {
            Text(
                text = errorMessage,
                fontSize = 13.sp,
                lineHeight = 17.sp,
                fontWeight = FontWeight.Medium,
                color = MaterialTheme.colorScheme.error,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // With the outer 8dp spacing on both sides, this puts 8 + 2 + 8 = 18dp between the status
        // line (or error) and the actions.
        Spacer(Modifier.height(2.dp))
        // This column has no spacing of its own, so the only gap between actions and capsule is
        // the spacer below.
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Pill and gradient-outline styling is turned on only for the actions; the capsule
            // below is outside this provider.
            CompositionLocalProvider(
                LocalPillButtons provides true,
                LocalGradientOutline provides true,
            ) {
                GameDetailHeaderActions(store, id, game, item, installed, state, actions, lead, stacked, inStore)
            }
            // The height is the difference of the two gap constants, converted to dp.
            Spacer(Modifier.height((LeadGap - ActionGap).dp))
            GameCapsule(scores) {
                // Same arguments as the actions except the lead focus requester.
                GameDetailHeaderCapsule(store, id, game, item, installed, state, actions, stacked, inStore)
            }
        }
    }
}
