package com.taldevik.launcher.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.taldevik.launcher.R
import com.taldevik.launcher.frontend.Library
import com.taldevik.launcher.frontend.Soundtrack
import com.taldevik.launcher.frontend.SoundtrackCollections
import com.taldevik.launcher.playback.SoundtrackController
import java.util.Locale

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
    val context = LocalContext.current
    val colors = MaterialTheme.colorScheme
    // The controller's state only applies here when its queue belongs to this target.
    val isActive = target.belongs
    // Gated by isActive so playback from another target never shows a pause icon or pause label on
    // this pane.
    val isPlaying = isActive && SoundtrackController.playing
    var savedOpen by remember { mutableStateOf(false) }
    // Null when there is no album or it has no tracks; every transport action and enabled flag
    // below depends on it.
    val playable = album?.takeIf { it.tracks.isNotEmpty() }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // Header: cover + game/album info.
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
            Box(
                Modifier
                    .size(120.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color.Black.copy(alpha = 0.35f)),
                contentAlignment = Alignment.TopStart,
            ) {
                // No cover => show nothing.
                cover?.let {
                    // Fit keeps the whole cover inside the 120dp square, with the dark background
                    // filling any leftover space.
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
                // A null album or artist both become empty here, so the artist line is skipped
                // instead of rendering blank.
                val artist = album?.artist.orEmpty()
                if (artist.isNotBlank()) {
                    Text(artist, color = colors.onBackground.copy(alpha = 0.8f), fontSize = 14.sp,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                // Shown only for albums with tracks, so the track count and total length never
                // read as zero.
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
        val repeatLabel = stringResource(
            if (repeat == 1) R.string.soundtracks_repeat_one
            else if (repeat == 2) R.string.soundtracks_repeat_all else R.string.soundtracks_repeat_off
        )
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically) {
            // Shuffle is highlighted only for the active target, even if the controller has
            // shuffle on for another queue.
            val shuffle = isActive && SoundtrackController.shuffle
            TransportButton(Icons.Filled.Shuffle, shuffleLabel, "sound:shuffle", false, shuffle,
                playable != null) {
                playable?.let {
                    // When this target owns the queue, the press flips the controller's shuffle.
                    // Otherwise it starts this album from scratch with shuffle on, so the first
                    // press begins playback rather than toggling.
                    if (isActive) SoundtrackController.setShuffle(context, !SoundtrackController.shuffle)
                    else SoundtrackController.play(context, it, game.name, null, shuffle = true,
                        rootPath = target.root, collectionId = target.collection)
                }
            }
            TransportButton(Icons.Filled.SkipPrevious, previousLabel, "sound:previous", false, false,
                playable != null) {
                playable?.let {
                    // Outside this target, previous does not step through another queue; it starts
                    // this album instead, with no starting track given.
                    if (isActive) SoundtrackController.previous(context)
                    else SoundtrackController.play(context, it, game.name, null,
                        rootPath = target.root, collectionId = target.collection)
                }
            }
            // Carries the caller's focus requester so focus can be placed on play when the pane
            // opens.
            TransportButton(
                if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                playLabel, "sound:play", true, false, playable != null, Modifier.focusRequester(requester),
            ) { playable?.let { playOrResume(it, context, game, target) } }
            TransportButton(Icons.Filled.SkipNext, nextLabel, "sound:next", false, false,
                playable != null) {
                playable?.let {
                    // Same rule as previous: outside this target, next starts this album rather
                    // than advancing someone else's queue.
                    if (isActive) SoundtrackController.next(context)
                    else SoundtrackController.play(context, it, game.name, null,
                        rootPath = target.root, collectionId = target.collection)
                }
            }
            // Repeat is shared controller state. 1 means repeat one and 2 means repeat all; any
            // other value reads as off. It can only be cycled while this target is active.
            TransportButton(
                if (SoundtrackController.repeat == 1) Icons.Filled.RepeatOne else Icons.Filled.Repeat,
                repeatLabel, "sound:repeat", false, SoundtrackController.repeat != 0,
                playable != null && isActive
            ) { SoundtrackController.cycleRepeat(context) }
        }
        // Favorites + saved, right-aligned below the transport row; both act on
        // the track currently playing from this album.
        val track = if (isActive && playable != null) {
            // Non-null only when the controller's current id is one of this album's tracks.
            // Otherwise favorite and saved stay disabled.
            playable.tracks.firstOrNull { it.id == SoundtrackController.currentId }
        } else null
        // Favorites are matched by path against the track id, so the heart reflects the live
        // collection snapshot.
        val favoriteState = track != null &&
            SoundtrackCollections.snapshot.favorites.any { it.path == track.id }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TransportButton(
                if (favoriteState) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                stringResource(R.string.soundtracks_add_favorites),
                "sound:favorite", false, favoriteState, track != null,
            ) {
                track?.let { toggleFavorite(it, context, trackRef) }
            }
            TransportButton(
                Icons.Filled.BookmarkBorder,
                stringResource(R.string.soundtracks_saved),
                "sound:saved", false, false, track != null,
            ) { savedOpen = true }
        }
        // savedOpen is not cleared when track turns null. The dialog hides then, and it shows
        // again if this album's track becomes current.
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
