package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.taldevik.launcher.R
import com.taldevik.launcher.frontend.Library
import com.taldevik.launcher.frontend.Soundtrack
import com.taldevik.launcher.frontend.SoundtrackCollections
import com.taldevik.launcher.frontend.SoundtrackOrder
import com.taldevik.launcher.playback.SoundtrackController
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun SoundtrackDetail(
    key: String,
    s: FrontEndState,
    a: FrontEndActions,
    lead: FocusRequester,
    backLabel: String,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // Strips either prefix; a key that is still not a number gives null, so no game matches and
    // the screen leaves once the list has loaded.
    val gameId = remember(key) { key.removePrefix("sound:").removePrefix("app:").toIntOrNull() }
    // Load the saved collections once for this screen.
    remember { SoundtrackCollections.load(context) }
    val favLabel = stringResource(R.string.soundtracks_favorites)
    // Read here so the remembered values below recompute when the collections change.
    val collectionsRev = SoundtrackCollections.snapshot
    // A game missing from the installed soundtrack list may still resolve
    // through the collections.
    val collectedGames = remember(collectionsRev, favLabel) {
        SoundtrackCollections.games(context, favLabel)
    }
    val game = s.soundtracks.firstOrNull { gameId != null && it.appId == gameId }
        ?: collectedGames.firstOrNull { gameId != null && it.appId == gameId }
    // Only leave once the soundtrack list has loaded and the key still
    // matches no game.
    LaunchedEffect(game == null, s.soundtracksLoaded) {
        // Keyed on both values, so this runs again when loading finishes or the match changes; a
        // game that turns up later never triggers it.
        if (game == null && s.soundtracksLoaded) onBack()
    }
    // Until a game matches, nothing below is composed.
    game ?: return

    // Responsive layout: the narrow preview pane stacks the two panels (track
    // list above the album); a wide window keeps them side by side.
    val narrow = LocalNarrowPane.current || LocalConfiguration.current.screenWidthDp < 700

    // Only collection games carry their id into the play target.
    val folder = game.gameFiles
    val collectionId = if (game.source == "collection") game.appId else null
    val play = remember(folder, collectionId) { PlayTarget(folder, collectionId) }

    // The album is read off the main thread and reloaded when the folder, the
    // art or SoundtrackOrder.version changes.
    val gamePath = game.art?.path
    val version = SoundtrackOrder.version
    val albumState = produceState<Soundtrack.Album?>(null, folder, game.art, version) {
        value = folder?.let { withContext(Dispatchers.IO) { loadAlbum(context, it, game) } }
    }
    val collectionAlbum = remember(collectionsRev, collectionId) {
        collectionId?.let { SoundtrackCollections.album(context, it) }
    }
    val album = collectionAlbum ?: albumState.value

    // Connect the playback controller once for this screen.
    LaunchedEffect(Unit) { SoundtrackController.connect(context) }
    // Art of the track now playing, if that track belongs to this game.
    val inset = LocalDetailInset.current
    // A track from another game gives null, which clears the track art.
    val playId = if (play.belongs) SoundtrackController.currentId else null
    val trackArt by produceState<File?>(null, playId) {
        value = playId?.let { withContext(Dispatchers.IO) { findTrackArt(context, it) } }
    }
    // Game art from the steam-art or soundtrack-art caches always stays as the
    // backdrop; otherwise the playing track's art takes over when there is one.
    val gameArtIsFallback = gamePath?.contains("/steam-art/") == true ||
        gamePath?.contains("/soundtrack-art/") == true
    // The elvis chain binds tighter than if/else, so a cached game art wins outright. Otherwise
    // the order is track art, then game art, then album cover.
    val backdrop = if (gameArtIsFallback) game.art else trackArt ?: game.art ?: album?.cover
    val collectionRefs = remember(collectionsRev, collectionId) {
        collectionId?.let { id -> SoundtrackCollections.tracksOf(id).associateBy { it.path } } ?: emptyMap()
    }
    // Empty when neither game art nor album cover exists.
    val artPath = (game.art ?: album?.cover)?.path.orEmpty()
    // Remembered so children get the same lambda until an input changes.
    val refOf = remember(collectionRefs, album, game, artPath) {
        { t: Soundtrack.Track -> trackRef(collectionRefs, game, artPath, album, t) }
    }
    var selectRequest by remember { mutableIntStateOf(0) }
    // A collection id takes precedence over the added-game case; null means the album panel gets
    // no reordering.
    val reorder: ((List<String>) -> Unit)? = when {
        collectionId != null -> remember(context, collectionId) {
            { paths: List<String> -> reorderTracks(context, collectionId, paths) }
        }
        // User-added games keep their order in SoundtrackOrder.
        game.library == "added" && folder != null -> remember(context, folder) {
            { paths: List<String> -> SoundtrackOrder.set(context, folder, paths) }
        }
        else -> null
    }

    // The lead is decorated only when the top inset is under 8 dp.
    GameBackdrop(backdrop, backdrop, hueOf(game.name), decorateLead = inset.top < 8.dp, endPadding = 24.dp) {
        Column(
            modifier = Modifier.fillMaxWidth()
                .padding(horizontal = inset.horizontal)
                .padding(top = inset.top),
        ) {
            Rise(0) {
                soundtrackHeader(game, backLabel, onBack)
            }
            if (narrow) {
                Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    Rise(1) {
                        soundtrackTrackList(game, album, backdrop, lead, s, a, play,
                            refOf, collectionId, { selectRequest })
                    }
                    if (album != null) Rise(2) {
                        soundtrackAlbumPanel(album, game, play, refOf, collectionId, reorder, { selectRequest })
                    }
                }
            } else {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(28.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // With no album, this is the only weighted child and takes the full row width.
                    Rise(1, Modifier.weight(0.42f)) {
                        soundtrackTrackList(game, album, backdrop, lead, s, a, play,
                            refOf, collectionId, { selectRequest })
                    }
                    if (album != null) Rise(2, Modifier.weight(0.58f)) {
                        soundtrackAlbumPanel(album, game, play, refOf, collectionId, reorder, { selectRequest })
                    }
                }
            }
        }
    }
}

/**
 * Refs from the collection win. Otherwise a ref is built from the track, with a blank artist
 * falling back to the album artist (or empty). The last field gets the art path passed in, not the
 * track's own.
 */
private fun trackRef(
    refs: Map<String, SoundtrackCollections.TrackRef>,
    game: Library.SteamGame,
    path: String,
    album: Soundtrack.Album?,
    track: Soundtrack.Track,
): SoundtrackCollections.TrackRef = refs[track.id] ?: SoundtrackCollections.TrackRef(
    track.id,
    track.title,
    track.artist.ifBlank { album?.artist.orEmpty() },
    game.name,
    track.durationMs,
    path,
)

private fun reorderTracks(context: Context, collectionId: Int, paths: List<String>): Unit =
    SoundtrackCollections.reorder(context, collectionId, paths)
