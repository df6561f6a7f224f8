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
import com.taldevik.launcher.session.GuideLibrary
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Lists the pinned maps of a game and, when one is known, a link to its map site.
@Composable
private fun MapsSection(
    appId: Long,
    game: String,
    name: String?,
    version: Int,
    onOpenMap: (File) -> Unit,
    onOpen: (String) -> Unit,
) {
    val context = LocalContext.current
    // Keyed on game so a switch clears the previous game's maps instead of showing them until the
    // reload finishes.
    var maps by remember(game) { mutableStateOf<List<GuideLibrary.PinnedMap>>(emptyList()) }
    // Reloads when version changes as well, keeping the old list visible meanwhile.
    LaunchedEffect(game, version) {
        maps = withContext(Dispatchers.IO) { GuideLibrary.maps(context, game) }
    }
    SettingsGroup(heading = stringResource(R.string.bottom_guides_maps)) {
        // Also shown before the first load returns, since the list starts empty.
        if (maps.isEmpty()) {
            PanelRow(
                title = stringResource(R.string.bottom_guides_maps_empty),
                subtitle = stringResource(R.string.bottom_guides_pin_hint),
            )
        }
        maps.forEachIndexed { index, map ->
            PanelRow(
                title = stringResource(R.string.bottom_guides_map_name, index + 1),
                subtitle = stringResource(R.string.bottom_guides_markers, map.markers.size),
                testTag = "guides-map",
                leading = { pinnedMapIcon(map) },
                onClick = remember(onOpenMap, map) { { onOpenMap(map.file) } },
            )
        }
    }
    var mapSite by remember(name) { mutableStateOf<GameLinks.Link?>(null) }
    LaunchedEffect(name) {
        // Without a name no lookup runs and the link stays null.
        if (name == null) return@LaunchedEffect
        val links = withContext(Dispatchers.IO) { loadMapSiteLinks(context, appId, name) }
        // Only the first MapGenie link is offered
        mapSite = links.firstOrNull { it.kind == GameLinks.Kind.MAPGENIE }
    }
    // With no matching link, the find-maps group is never composed.
    val site = mapSite ?: return
    val open = stringResource(R.string.store_open)
    SettingsGroup(heading = stringResource(R.string.bottom_guides_find_maps)) {
        PanelRow(
            title = stringResource(R.string.bottom_guides_search_mapgenie),
            subtitle = Uri.parse(site.url).let { "${it.host.orEmpty()}${it.path.orEmpty()}" },
            onClick = remember(onOpen, site) { { onOpen(site.url) } },
            trailing = {
                SettingsButton(
                    label = open,
                    onClick = remember(onOpen, site) { { onOpen(site.url) } },
                    primary = false,
                )
            },
        )
    }
}
