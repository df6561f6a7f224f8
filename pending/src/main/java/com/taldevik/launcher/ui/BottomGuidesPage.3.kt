package com.taldevik.launcher.ui

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R
import com.taldevik.launcher.session.GameLinks
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// This part shows the Wiki section of the bottom guides page: it loads the wiki
// links and tier for an app, then lays out the ProtonDB, wiki and search groups.
// Members used here but declared in other parts of the file:
//   private fun linkLabel(kind: GameLinks.Kind): Int
//   private fun searchLabel(id: String): Int
@Composable
private fun WikiSection(appId: Long, name: String?, onOpen: (String) -> Unit) {
    val ctx = LocalContext.current
    // Keyed on appId so a new app starts from null instead of showing the previous app's links and
    // tier.
    var links by remember(appId) { mutableStateOf<List<GameLinks.Link>?>(null) }
    var tier by remember(appId) { mutableStateOf<String?>(null) }
    LaunchedEffect(appId, name) {
        val (l, t) = withContext(Dispatchers.IO) {
            val src = CoverArtStore.wikiLinks(ctx, appId, name)
            // The tier is only looked up when the active profile's fex_compatibility value maps to
            // the ProtonDB kind; otherwise it stays null and the ProtonDB group is not shown. A
            // missing value is passed to kindFor as an empty string.
            val protonDbTier =
                if (GameLinks.kindFor(ActiveProfile.get(ctx).getString("fex_compatibility").orEmpty()) ==
                    GameLinks.Kind.PROTONDB
                ) {
                    CoverArtStore.protonDbTier(ctx, appId)
                } else {
                    null
                }
            GameLinks.assemble(name, src) to protonDbTier
        }
        // Tier is written before links, because links turning non-null is what lets the groups
        // below render.
        tier = t
        links = l
    }
    val noun = stringResource(R.string.store_open)
    // Until the links are loaded only the empty wiki group is shown.
    val found = links ?: return SettingsGroup(stringResource(R.string.bottom_guides_wiki)) { }
    tier?.let { t ->
        SettingsGroup(stringResource(R.string.fex_compatibility_label)) {
            PanelRow(
                title = stringResource(R.string.bottom_guides_protondb),
                rowId = "guides-protondb",
                leading = { WikiSectionProtonDbIcon(t) },
                onClick = { onOpen("https://www.protondb.com/app/$appId") },
            )
        }
    }
    SettingsGroup(stringResource(R.string.bottom_guides_wiki)) {
        found.filter { it.kind != GameLinks.Kind.MAPGENIE }.forEach { link ->
            PanelRow(
                title = stringResource(linkLabel(link.kind)),
                subtitle = Uri.parse(link.url).host.orEmpty().removePrefix("www."),
                leading = { WikiSectionLinkIcon(noun, link, onOpen) },
                onClick = { onOpen(link.url) },
            )
        }
    }
    // Search rows need the game name, so the group is skipped when it is null.
    name?.let { n ->
        SettingsGroup(stringResource(R.string.bottom_guides_search)) {
            GameLinks.searches(n, found).forEach { s ->
                PanelRow(
                    title = stringResource(searchLabel(s.id)),
                    subtitle = n,
                    leading = { WikiSectionSearchIcon(noun, s, onOpen) },
                    onClick = { onOpen(s.url) },
                )
            }
        }
    }
}
