/*
 * Shows one game's soundtrack screen. It resolves a route key to a game from the installed
 * soundtrack list or the saved collections, loads that game's album off the main thread, and lays
 * out a player pane and a track panel side by side, or stacked in a narrow window.
 * SoundtrackController is shared, app-wide playback state. The player treats it as its own only
 * while the PlayTarget built here reports that it owns the queue. Until then, each transport
 * button starts this album rather than steering whatever is already playing. Values derived from
 * the collections are remembered against SoundtrackCollections.snapshot, so a new snapshot
 * rebuilds them. The seek and volume sliders mirror the controller: one polls it and the other
 * resyncs from it.
 */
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
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.RepeatOne
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import java.util.Locale
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign

/**
 * Renders the detail screen for one route key. Both the player and the track panel read the same
 * `play` target and `refOf` builder. The player's select button bumps `selectRequest`, which is
 * then handed to TrackPanel as a new value.
 */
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
    // The prefixes are stripped in order, so "sound:440" and "app:440" both give 440. Any
    // remainder that is not an integer gives null, which matches no game.
    val gameId = remember(key) { key.removePrefix("sound:").removePrefix("app:").toIntOrNull() }
    // Load the saved collections once for this screen.
    remember { SoundtrackCollections.load(context) }
    val favLabel = stringResource(R.string.soundtracks_favorites)
    // Used as a key for the remembers below, so when the snapshot value changes, the collection
    // games, the collection album and the track refs are rebuilt.
    val collectionsRev = SoundtrackCollections.snapshot
    // A game missing from the installed soundtrack list may still resolve
    // through the collections.
    val collectedGames = remember(collectionsRev, favLabel) {
        SoundtrackCollections.games(context, favLabel)
    }
    // The installed list is searched first, so an installed game wins over a collection entry with
    // the same appId. The `gameId != null` guard makes an unparsable key match nothing in either
    // list.
    val game = s.soundtracks.firstOrNull { gameId != null && it.appId == gameId }
        ?: collectedGames.firstOrNull { gameId != null && it.appId == gameId }
    // Only leave once the soundtrack list has loaded and the key still
    // matches no game.
    LaunchedEffect(game == null, s.soundtracksLoaded) {
        // The effect restarts whenever either key flips, and it calls onBack only when both hold.
        // Before the list has loaded, an unknown key simply draws nothing instead of leaving.
        if (game == null && s.soundtracksLoaded) onBack()
    }
    // The early return skips the whole layout, so no player or panel is composed until a game
    // resolves.
    game ?: return

    // Responsive layout: the narrow preview pane stacks the two panels (track
    // list above the album); a wide window keeps them side by side.
    val narrow = LocalNarrowPane.current || LocalConfiguration.current.screenWidthDp < 700
    // The detail host scrolls, so the track panel's list (weighted to fill the panel) is given a
    // bounded height in both layouts.
    val panelHeight = (LocalConfiguration.current.screenHeightDp * 0.8f).dp

    // Only collection games carry their id into the play target.
    val folder = game.gameFiles
    // The same id also enables the collection reorder callback and the manage menu further down.
    val collectionId = if (game.source == "collection") game.appId else null
    // The target is rebuilt only when the folder or the collection id changes. Its `belongs`,
    // `root` and `collection` decide whether controller state applies here and how playback is
    // started from this screen.
    val play = remember(folder, collectionId) { PlayTarget(folder, collectionId) }

    // The album is read off the main thread and reloaded when the folder, the
    // art or SoundtrackOrder.version changes.
    val gamePath = game.art?.path
    // Passed as a produceState key, so a change in SoundtrackOrder.version reloads the album.
    val version = SoundtrackOrder.version
    // Starts as null. With no folder the value stays null, so the track panel is hidden unless a
    // collection album exists.
    val albumState = produceState<Soundtrack.Album?>(null, folder, game.art, version) {
        value = folder?.let { withContext(Dispatchers.IO) { loadAlbum(context, it, game) } }
    }
    // Only collection games produce a value here. When present, it takes precedence over the
    // folder album.
    val collectionAlbum = remember(collectionsRev, collectionId) {
        collectionId?.let { SoundtrackCollections.album(context, it) }
    }
    val album = collectionAlbum ?: albumState.value

    // Connect the playback controller once for this screen.
    LaunchedEffect(Unit) { SoundtrackController.connect(context) }
    // Art of the track now playing, if that track belongs to this game.
    val inset = LocalDetailInset.current
    // When another target owns the queue, this is null, so `trackArt` stays null and the backdrop
    // falls back to the game's art.
    val playId = if (play.belongs) SoundtrackController.currentId else null
    // Runs again for each new playing id. The file lookup happens on the IO dispatcher.
    val trackArt by produceState<File?>(null, playId) {
        value = playId?.let { withContext(Dispatchers.IO) { findTrackArt(context, it) } }
    }
    // Game art from the steam-art or soundtrack-art caches always stays as the
    // backdrop; otherwise the playing track's art takes over when there is one.
    val gameArtIsFallback = gamePath?.contains("/steam-art/") == true ||
        gamePath?.contains("/soundtrack-art/") == true
    // Example: with game art at ".../steam-art/x.jpg", the backdrop stays that file even while a
    // track with embedded art plays. Without such a path, the order is track art, then game art,
    // then the album cover.
    val backdrop = if (gameArtIsFallback) game.art else trackArt ?: game.art ?: album?.cover
    // Maps each stored track path to its saved ref, so collection tracks keep their stored
    // metadata. The map is empty for non-collection games.
    val collectionRefs = remember(collectionsRev, collectionId) {
        collectionId?.let { id -> SoundtrackCollections.tracksOf(id).associateBy { it.path } } ?: emptyMap()
    }
    // Empty when there is neither game art nor an album cover. It becomes the art path of refs
    // built from scratch.
    val artPath = (game.art ?: album?.cover)?.path.orEmpty()
    // A remembered lambda, so the player and the panel get a stable builder until the refs, the
    // album, the game or the art path change.
    val refOf = remember(collectionRefs, album, game, artPath) {
        { t: Soundtrack.Track -> trackRef(collectionRefs, game, artPath, album, t) }
    }
    // A counter, not a flag: each press of the select button increments it, so TrackPanel sees a
    // new value even on repeated presses.
    var selectRequest by remember { mutableIntStateOf(0) }
    // Collections reorder through SoundtrackCollections, and user-added games with a folder
    // reorder through SoundtrackOrder. Every other game passes null to TrackPanel.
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

    // The chosen backdrop fills both image arguments. fadeTop is true only when the inset leaves
    // less than 8dp above the content.
    GameBackdrop(backdrop, backdrop, hueOf(game.name), fadeTop = inset.top < 8.dp) {
        Column(
            modifier = Modifier.fillMaxWidth()
                .padding(horizontal = inset.horizontal)
                .padding(top = inset.top, end = 24.dp),
        ) {
            Rise(0) {
                BackLink(backLabel, onClick = onBack)
            }
            // The narrow branch stacks the player above the panel with 14dp between them. The wide
            // branch places them in a row.
            if (narrow) {
                Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    Rise(1) {
                        SoundtrackPlayer(game, album, backdrop, lead, s, a, play,
                            refOf, collectionId, { selectRequest++ })
                    }
                    // The track panel appears only once an album exists, from the folder or from
                    // the collection.
                    if (album != null) Rise(2) {
                        TrackPanel(album, game.name, play, refOf, collectionId, selectRequest, reorder, Modifier.heightIn(max = panelHeight))
                    }
                }
            } else {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(28.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The weights split the width left after the 28dp gap: 42% goes to the player
                    // and 58% to the panel.
                    Rise(1, Modifier.weight(0.42f)) {
                        SoundtrackPlayer(game, album, backdrop, lead, s, a, play,
                            refOf, collectionId, { selectRequest++ })
                    }
                    if (album != null) Rise(2, Modifier.weight(0.58f)) {
                        TrackPanel(album, game.name, play, refOf, collectionId, selectRequest, reorder, Modifier.heightIn(max = panelHeight))
                    }
                }
            }
        }
    }
}

/**
 * A ref stored in the collection under the track's path wins. Otherwise a ref is built from the
 * track itself: a blank track artist falls back to the album artist, or to "" when there is no
 * album, and the given art path is used as the ref's path argument.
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

/**
 * Persists the new path order for the collection through SoundtrackCollections.
 */
private fun reorderTracks(context: Context, collectionId: Int, paths: List<String>): Unit =
    SoundtrackCollections.reorder(context, collectionId, paths)

/** The now-playing pane: large cover + playback controls. */
@Composable
internal fun SoundtrackPlayer(
    game: Library.SteamGame,
    album: Soundtrack.Album?,
    cover: Any?,
    requester: FocusRequester,
    state: FrontEndState,
    actions: FrontEndActions,
    target: PlayTarget,
    trackRef: (Soundtrack.Track) -> SoundtrackCollections.TrackRef,
    index: Int?,
    onOpenList: () -> Unit,
) {
    // Draws the now-playing pane. `index` receives the caller's collection id and is passed on as
    // SoundtrackActions' collectionId. `requester` goes to the play button, so the screen's lead
    // focus lands there.
    val context = LocalContext.current
    val colors = MaterialTheme.colorScheme
    // The controller's state only applies here when its queue belongs to this target.
    val isActive = target.belongs
    // Stays false while a different queue plays, so this pane shows a play icon instead of pause.
    val isPlaying = isActive && SoundtrackController.playing
    var savedOpen by remember { mutableStateOf(false) }
    // Null for a missing or empty album. That disables shuffle, previous, play, next and repeat.
    val playable = album?.takeIf { it.tracks.isNotEmpty() }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // Header: cover + game/album info.
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
            // The 120dp translucent box stays as an empty placeholder when there is no cover.
            Box(
                Modifier
                    .size(120.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color.Black.copy(alpha = 0.35f)),
                contentAlignment = Alignment.TopStart,
            ) {
                // No cover => show nothing.
                cover?.let {
                    AsyncImage(
                        model = it, contentDescription = game.name,
                        modifier = Modifier
                            .matchParentSize()
                            .testTag("soundtrack-cover"),
                        contentScale = ContentScale.Fit,
                    )
                }
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(game.name, color = colors.onBackground, fontSize = 22.sp, fontWeight = FontWeight.Black,
                    maxLines = 2, overflow = TextOverflow.Ellipsis, lineHeight = 26.sp)
                // The artist line is omitted when blank.
                val artist = album?.artist.orEmpty()
                if (artist.isNotBlank()) {
                    Text(artist, color = colors.onBackground.copy(alpha = 0.8f), fontSize = 14.sp,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                // The total-length block appears only for a non-empty album, with the track count
                // and the formatted sum of `totalMs`.
                album?.takeIf { it.tracks.isNotEmpty() }?.let { a ->
                    Text(
                        stringResource(R.string.soundtracks_total_length).uppercase(Locale.ROOT),
                        modifier = Modifier.padding(top = 4.dp),
                        color = colors.onSurfaceVariant,
                        fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.8.sp,
                    )
                    Text(
                        stringResource(
                            R.string.soundtracks_length_value,
                            a.tracks.size,
                            Soundtrack.formatLength(a.totalMs),
                        ),
                        color = colors.onBackground,
                        fontSize = 13.sp,
                    )
                }
            }
        }
        // Seek bar.
        Seek(target, album)
        // Canonical playback controls.
        val shuffleLabel = stringResource(R.string.soundtracks_shuffle)
        val previousLabel = stringResource(R.string.soundtracks_previous)
        val playingLabel = isPlaying
        val playLabel = stringResource(if (playingLabel) R.string.soundtracks_pause else R.string.soundtracks_play)
        val nextLabel = stringResource(R.string.soundtracks_next)
        val repeat = SoundtrackController.repeat
        // Repeat code 1 means one and 2 means all. Any other value, 0 included, uses the "off"
        // label.
        val repeatLabel = stringResource(
            if (repeat == 1) R.string.soundtracks_repeat_one
            else if (repeat == 2) R.string.soundtracks_repeat_all else R.string.soundtracks_repeat_off
        )
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically) {
            // The shuffle highlight shows only while this target owns the queue, even if the
            // controller's flag is on for another queue.
            val shuffle = isActive && SoundtrackController.shuffle
            // While active, the button flips the controller's shuffle flag. Otherwise it starts
            // this album shuffled, with this target's root and collection.
            TransportButton(Icons.Filled.Shuffle, shuffleLabel, "sound:shuffle", false, shuffle,
                playable != null) {
                playable?.let {
                    if (isActive) SoundtrackController.setShuffle(context, !SoundtrackController.shuffle)
                    else SoundtrackController.play(context, it, game.name, null, shuffled = true,
                        root = target.root, collection = target.collection)
                }
            }
            // When inactive, previous starts the album with a null track argument, the same call
            // the next button makes.
            TransportButton(Icons.Filled.SkipPrevious, previousLabel, "sound:previous", false, false,
                playable != null) {
                playable?.let {
                    // Only the active queue is stepped back. An inactive tap starts playback
                    // instead.
                    if (isActive) SoundtrackController.previous(context)
                    else SoundtrackController.play(context, it, game.name, null,
                        root = target.root, collection = target.collection)
                }
            }
            // The large centre button carries the focus requester. Its icon and label switch to
            // pause only while this target is playing.
            TransportButton(
                if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                playLabel, "sound:play", true, false, playable != null, Modifier.focusRequester(requester),
            ) { playable?.let { playOrResume(it, context, game, target) } }
            // Mirrors previous: it steps the active queue or starts this album.
            TransportButton(Icons.Filled.SkipNext, nextLabel, "sound:next", false, false,
                playable != null) {
                playable?.let {
                    if (isActive) SoundtrackController.next(context)
                    else SoundtrackController.play(context, it, game.name, null,
                        root = target.root, collection = target.collection)
                }
            }
            // Enabled only while this target owns the queue, but its icon and highlight follow the
            // controller's global repeat mode.
            TransportButton(
                if (SoundtrackController.repeat == 1) Icons.Filled.RepeatOne else Icons.Filled.Repeat,
                repeatLabel, "sound:repeat", false, SoundtrackController.repeat != 0,
                playable != null && isActive
            ) { SoundtrackController.cycleRepeat(context) }
        }
        // Favorites + saved, right-aligned below the transport row; both act on
        // the track currently playing from this album.
        val track = if (isActive && playable != null) {
            // Finds the playing track only if its id belongs to this album. Otherwise `track` is
            // null and the favorite and saved buttons are disabled.
            playable.tracks.firstOrNull { it.id == SoundtrackController.currentId }
        } else null
        // A track counts as a favorite when some favorite's path equals the track id.
        val favoriteState = track != null &&
            SoundtrackCollections.snapshot.favorites.any { it.path == track.id }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Both states use the add-favorites label. Only the icon and highlight change.
            TransportButton(
                if (favoriteState) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                stringResource(R.string.soundtracks_add_favorites),
                "sound:favorite", false, favoriteState, track != null,
            ) {
                // The ref comes from `trackRef`, so a collection's stored ref is what gets
                // toggled.
                track?.let { toggleFavorite(it, context, trackRef) }
            }
            TransportButton(
                Icons.Filled.BookmarkBorder,
                stringResource(R.string.soundtracks_saved),
                "sound:saved", false, false, track != null,
            ) { savedOpen = true }
        }
        // The dialog receives a one-element list with the playing track's ref. Its dismiss
        // callback clears `savedOpen`.
        if (savedOpen && track != null) {
            SavedDialog(listOf(trackRef(track)), null) { savedOpen = false }
        }
        Volume()
        Column(
            Modifier.fillMaxWidth().padding(top = 4.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) { SoundtrackActions(game, state, actions, index, onOpenList) }
    }
}

/** Plays [album] from this target, or pauses / resumes it when it already owns the queue. */
private fun playOrResume(album: Soundtrack.Album, context: Context, game: Library.SteamGame, target: PlayTarget) =
    SoundtrackController.toggle(context, album, game.name, target.root, target.collection)

private fun toggleFavorite(
    track: Soundtrack.Track,
    context: Context,
    trackRef: (Soundtrack.Track) -> SoundtrackCollections.TrackRef,
) = SoundtrackCollections.toggleFavorite(context, trackRef(track))

/**
 * Reads the album in [folder]. Art the soundtrack-art cache already holds for the game is its
 * cover, which spares the cover lookup.
 */
private fun loadAlbum(context: Context, folder: File, game: Library.SteamGame): Soundtrack.Album =
    Soundtrack.load(context, folder, game.art?.takeIf { it.path.contains("/soundtrack-art/") })

/** The embedded art of the track [id] (its file path), if any. */
private fun findTrackArt(context: Context, id: String): File? = Soundtrack.trackCover(context, File(id))

/**
 * Seek bar of the now-playing track; it only follows (and moves) the controller while [target]
 * owns the queue.
 */
@Composable
private fun Seek(target: PlayTarget, album: Soundtrack.Album?) {
    // Shows and moves the playback position, but only while this target owns the queue and an
    // album exists. Otherwise the bar is disabled at zero.
    val context = LocalContext.current
    val colorScheme = MaterialTheme.colorScheme
    val signal = LocalPalette.current.signal
    val active = target.belongs && album != null
    // A negative controller duration is clamped to 0, which also disables the slider below.
    val duration = if (active) SoundtrackController.durationMs.coerceAtLeast(0L) else 0L
    var position by remember { mutableStateOf(0L) }
    var dragging by remember { mutableStateOf<Float?>(null) }
    // Poll the controller position twice a second while this target plays.
    LaunchedEffect(active, SoundtrackController.currentId) {
        // `active` is captured per launch. A key change cancels this loop and starts a new one,
        // and an inactive launch skips straight to resetting the position to 0.
        while (active) {
            position = SoundtrackController.position()
            kotlinx.coroutines.delay(500)
        }
        position = 0L
    }
    // A drag in progress overrides the polled value. Example: a position of 90_000 against a
    // duration of 180_000 gives 0.5. A position past the end clamps to 1.
    val fraction = dragging ?: if (duration > 0) (position.toFloat() / duration).coerceIn(0f, 1f) else 0f
    Column(Modifier.fillMaxWidth()) {
        // The seek is sent once, at release: 0.25 of 200_000ms seeks to 50_000ms. Clearing
        // `dragging` returns the bar to polled positions, which can lag up to 500ms.
        Slider(
            value = fraction,
            onValueChange = { dragging = it },
            onValueChangeFinished = {
                dragging?.let { SoundtrackController.seekTo(context, (it * duration).toLong()) }
                dragging = null
            },
            enabled = active && duration > 0,
            modifier = Modifier.fillMaxWidth().testTag("soundtrack-seek"),
            colors = SliderDefaults.colors(
                thumbColor = signal,
                activeTrackColor = signal,
                inactiveTrackColor = colorScheme.onBackground.copy(alpha = 0.18f),
            ),
        )
        Row(Modifier.fillMaxWidth()) {
            // The elapsed label follows the fraction, so it shows the drag target while dragging.
            Text(Soundtrack.formatLength((fraction * duration).toLong()), color = colorScheme.onSurfaceVariant, fontSize = 11.sp)
            Box(Modifier.weight(1f))
            Text(Soundtrack.formatLength(duration), color = colorScheme.onSurfaceVariant, fontSize = 11.sp)
        }
    }
}

/**
 * The buttons under the player: pick tracks of the list ([onOpenList]) and, for a collection
 * ([collectionId]), its manage menu.
 */
@Composable
private fun SoundtrackActions(
    game: Library.SteamGame,
    state: FrontEndState,
    actions: FrontEndActions,
    collectionId: Int?,
    onOpenList: () -> Unit,
) {
    // Local to this pane, so the manage dialog closes if the pane leaves composition.
    var manageOpen by remember { mutableStateOf(false) }
    // Pressing select runs `onOpenList`, which in the detail screen bumps the track panel's select
    // counter.
    SeeMoreButton(stringResource(R.string.soundtracks_select), "sound:select", onClick = onOpenList)
    if (collectionId != null) {
        SeeMoreButton(stringResource(R.string.soundtracks_organise), "sound:organise") { manageOpen = true }
        if (manageOpen) {
            // The dialog receives every installed soundtrack, and it reuses `onOpenList` for its
            // remove mode.
            ManageDialog(collectionId, state.soundtracks, onRemoveMode = onOpenList) { manageOpen = false }
        }
    }
}

@Composable
private fun Volume() {
        // Volume row: the icon and slider read a local copy of the controller volume.
        val context = LocalContext.current
        val colorScheme = MaterialTheme.colorScheme
        val signal = LocalPalette.current.signal
        // Seeded once from the controller. The effect below overwrites it whenever the
        // controller's volume changes.
        var display = remember { mutableFloatStateOf(SoundtrackController.volume) }
        // Resync the slider whenever the controller's volume changes.
        LaunchedEffect(SoundtrackController.volume) { display.floatValue = SoundtrackController.volume }
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Values at or below 0.001 count as muted for the icon.
            val glyph = if (display.floatValue <= 0.001f) Icons.Filled.VolumeOff
                else Icons.Filled.VolumeUp
            Icon(
                imageVector = glyph,
                contentDescription = stringResource(R.string.soundtracks_volume),
                modifier = Modifier.size(20.dp),
                tint = colorScheme.onSurfaceVariant,
            )
            // Each drag step updates the local value and sends the new volume to the controller at
            // once.
            Slider(
                value = display.floatValue,
                onValueChange = { display.floatValue = it; SoundtrackController.setVolume(context, it) },
                modifier = Modifier.weight(1f).testTag("soundtrack-volume"),
                colors = SliderDefaults.colors(
                    thumbColor = signal,
                    activeTrackColor = signal,
                    inactiveTrackColor = colorScheme.onBackground.copy(alpha = 0.18f),
                ),
            )
        }
}

/**
 * Round transport button. Neutral until hot; [large] is the bigger variant,
 * always filled with the signal colour.
 */
@Composable
private fun TransportButton(
    vector: ImageVector,
    contentDescription: String,
    tag: String,
    large: Boolean = false,
    highlighted: Boolean = false,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    val palette = LocalPalette.current
    val interactionSource = remember { MutableInteractionSource() }
    // `hot` requires `enabled`, so a disabled button never shows the hover fill or border.
    val hot = interactionSource.rememberHot() && enabled
    val ringShape = CircleShape

    val buttonSize = if (large) 60.dp else 44.dp
    val iconSize = if (large) 34.dp else 26.dp
    // The large button is always signal-filled, at 90% alpha or 100% when hot. A small button is
    // tinted 16% only when hot and is transparent otherwise.
    val fill = when {
        large -> palette.signal.copy(alpha = if (hot) 1f else 0.9f)
        hot -> palette.signal.copy(alpha = 0.16f)
        else -> Color.Transparent
    }
    // The `large` case comes first, so the play button keeps the background tint even when
    // disabled. Disabled beats highlighted for the small buttons.
    val tint = when {
        large -> colors.background
        !enabled -> colors.onSurfaceVariant.copy(alpha = 0.4f)
        highlighted -> palette.signal
        else -> colors.onBackground
    }

    // The clip precedes the background, so the fill is circular. The description sits on the box,
    // which is why the icon passes null.
    Box(
        modifier = modifier
            .paneItem(tag)
            .testTag(tag)
            .size(buttonSize)
            .clip(ringShape)
            .background(fill)
            .glideBorder(hot, ringShape, color = palette.signal, idleColor = Color.Transparent)
            .hoverable(interactionSource)
            .clickable(
                interactionSource = interactionSource,
                indication = LocalIndication.current,
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            )
            .controllerConfirm(enabled, onClick)
            .semantics { this.contentDescription = contentDescription },
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = vector,
            contentDescription = null,
            tint = tint,
            modifier = Modifier.size(iconSize),
        )
    }
}

/**
 * Full-width text button with the pane's border treatment. [negative] uses the
 * error colour as its accent.
 */
@Composable
private fun SeeMoreButton(
    text: String,
    tag: String,
    negative: Boolean = false,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Unlike the transport button, this has no enabled flag, so `hot` follows hover alone.
    val colors = MaterialTheme.colorScheme
    val palette = LocalPalette.current
    val interactionSource = remember { MutableInteractionSource() }
    val hot = interactionSource.rememberHot()
    val shape = RoundedCornerShape(10.dp)
    val accent = if (negative) colors.error else palette.signal
    // When idle the fill is 9% white; when hot it is the accent at 16%, and the border glides from
    // 10% white to the accent.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .paneItem(tag)
            .testTag(tag)
            .heightIn(min = 44.dp)
            .clip(shape)
            .background((if (hot) accent else Color.White).copy(alpha = if (hot) 0.16f else 0.09f))
            .glideBorder(hot, shape, color = accent, idleColor = Color.White.copy(alpha = 0.1f))
            .hoverable(interactionSource)
            .clickable(
                interactionSource = interactionSource,
                indication = LocalIndication.current,
                role = Role.Button,
                onClick = onClick,
            )
            .controllerConfirm(onConfirm = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The text turns to the error colour only when the button is negative and hot.
        Text(
            text = text,
            color = if (negative && hot) colors.error else colors.onBackground,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.Center,
        )
    }
}
