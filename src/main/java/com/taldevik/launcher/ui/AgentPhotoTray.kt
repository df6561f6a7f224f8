/*
 * Builds the Compose grid that attaches photos to the agent chat draft, along with the background
 * helpers it calls to copy picked photos and save game frames. Each copy or save captures
 * AgentHost.chat first, does its file work on a new thread, then posts back to the main looper.
 * There it adds to AgentAttachments.pending only if the chat is unchanged, and discards the files
 * otherwise. The tray keeps the photo access level and a reload counter in state; resume events
 * and the permission result bump the counter, which reruns the effect that loads recent photos on
 * the IO dispatcher. The caller owns the copies and copying maps, so copied paths and in-flight
 * markers are held outside the tray.
 */
package com.taldevik.launcher.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.widget.Toast

import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

import coil.compose.AsyncImage
import coil.request.ImageRequest

import com.taldevik.launcher.R
import com.taldevik.launcher.agent.AgentAttachments
import com.taldevik.launcher.agent.AgentHost

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Copy [uris] into the attachment dir off the main thread, then add the resulting paths to the
 *  pending draft on the main thread — but only if the chat is still the one the copy started for
 *  and [current] still says yes. Otherwise the copies are discarded.
 *
 *  [onCopied] runs last, with the photos that were copied, or with an empty list when they were
 *  discarded. */
fun attachUris(
    context: Context,
    uris: List<Uri>,
    current: () -> Boolean = { true },
    onCopied: (List<Pair<Uri, String>>) -> Unit = {},
) {
    // With no URIs, no thread starts and onCopied is never invoked.
    if (uris.isEmpty()) return
    // The chat is captured before the thread starts, so the later check compares against the chat
    // at the time of the request, not at completion.
    val chat = AgentHost.chat
    Thread({
        // Each URI is copied in its own call, so a failed copy drops only that URI; for three URIs
        // where the second yields nothing, got holds two (uri, path) pairs.
        val got = uris.mapNotNull { uri ->
            AgentAttachments.copy(context, chat, listOf(uri)).firstOrNull()?.let { uri to it }
        }
        // Posting to the main looper keeps pending, discard and onCopied on the main thread, where
        // the tray reads them during composition.
        Handler(Looper.getMainLooper()).post {
            val paths = got.map { it.second }
            // current() is consulted only after the chat matches, and it runs on the main thread;
            // the tray passes a generation check here.
            if (AgentHost.chat == chat && current()) {
                AgentAttachments.pending.addAll(paths)
                onCopied(got)
            } else {
                // Only paths that were actually copied are discarded; URIs whose copy failed left
                // no file behind to remove.
                AgentAttachments.discard(context, paths)
                onCopied(emptyList())
            }
        }
    }, "agent-attach").start()
}

/** Save the game's current frame and add it to the draft. If the chat changed while the frame was
 *  being saved, it's discarded instead. */
private fun attachGameFrame(context: Context) {
    // Without a frame reader nothing happens; the tray also hides the game tile in that case.
    val read = AgentAttachments.gameFrame ?: return
    val chat = AgentHost.chat
    read { bitmap ->
        if (bitmap == null) {
            Toast.makeText(context, R.string.agent_attach_game_failed, Toast.LENGTH_SHORT).show()
            // A frame that could not be read shows the same failure toast as a frame that could
            // not be saved.
            return@read
        }
        Thread({
            val path = AgentAttachments.saveFrame(context, chat, bitmap)
            // The bitmap is recycled as soon as saveFrame returns, whether or not the save
            // succeeded, so nothing may use it after this point.
            bitmap.recycle()
            Handler(Looper.getMainLooper()).post {
                when {
                    path == null ->
                        Toast.makeText(context, R.string.agent_attach_game_failed, Toast.LENGTH_SHORT).show()
                    // Unlike attachUris, there is no current() check here; only the chat
                    // comparison decides between queuing and discarding.
                    AgentHost.chat == chat -> AgentAttachments.pending += path
                    else -> AgentAttachments.discard(context, listOf(path))
                }
            }
        }, "agent-game-frame").start()
    }
}

/** The photo tray: a grid of recent photos, with tiles for the game frame, the file picker and
 *  photo access in front of it. Tapping a thumbnail toggles it in the pending attachments. */
@Composable
fun AgentPhotoTray(
    height: Dp,
    copies: SnapshotStateMap<Uri, String>,
    copying: SnapshotStateMap<Uri, Any>,
    onFiles: (() -> Unit)?,
) {
    val context = LocalContext.current
    val palette = LocalPalette.current
    var access by remember { mutableStateOf(AgentPhotos.access(context)) }
    // Null means the photos have not loaded yet, which is kept apart from an empty list so the
    // empty message only appears after a finished load.
    var photos by remember { mutableStateOf<List<AgentPhotos.Photo>?>(null) }
    // Only changes to this counter matter: it is a key of the loading effect, so bumping it forces
    // a reload even when access is unchanged.
    var loadedAt by remember { mutableStateOf(0) }

    // The permission launcher is only created when an activity result registry owner exists;
    // otherwise runtime is null and allow falls back to the settings screen.
    val runtime = if (LocalActivityResultRegistryOwner.current != null)
        rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            AgentAttachments.picking = false
            access = AgentPhotos.access(context)
            // Still having no access after the prompt sets refused, so later taps on the allow
            // tile open the app settings instead of prompting again.
            if (access == AgentPhotos.Access.NONE) AgentPhotos.refused = true
            loadedAt++
        } else null

    val allow: () -> Unit = {
        if (runtime != null && !AgentPhotos.refused) {
            AgentAttachments.pick { runtime.launch(AgentPhotos.permissions()) }
        } else {
            // Without a prompt to show, the app's settings screen is the only way left to grant access.
            runCatching {
                // FLAG_ACTIVITY_NEW_TASK lets a non-activity context start the screen, and
                // runCatching turns a failed start into a no-op instead of a crash.
                context.startActivity(Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:${context.packageName}"),
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }
    }

    // On resume: re-read the access and reload the photos.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on the lifecycle, so the observer is re-registered if the owner changes; onDispose
    // removes it so a tray that has left composition stops writing state.
    DisposableEffect(lifecycle) {
        val hook = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                access = AgentPhotos.access(context)
                // The counter is bumped even when access is unchanged, so returning to the app,
                // for example from the settings screen, reloads the photos.
                loadedAt++
            }
        }
        lifecycle.addObserver(hook)
        onDispose { lifecycle.removeObserver(hook) }
    }

    // When either key changes, the running load is cancelled and restarted; with no access, the
    // list is set empty without querying.
    LaunchedEffect(access, loadedAt) {
        photos = if (access == AgentPhotos.Access.NONE) emptyList()
        else withContext(Dispatchers.IO) { AgentPhotos.recent(context) }
    }

    // Adaptive(96.dp) fits as many columns as allow at least 96dp each; a 400dp width with 4dp
    // spacing gives (400 + 4) / (96 + 4) = 4 columns.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(96.dp),
        modifier = Modifier.fillMaxWidth().height(height).padding(top = 8.dp)
            .testTag("agent-photo-tray"),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Offered only while a game frame can be read.
        if (AgentAttachments.gameFrame != null) {
            item {
                TrayTile(
                    Icons.Outlined.PhotoCamera, stringResource(R.string.agent_attach_game),
                    "agent-game-frame",
                ) { attachGameFrame(context) }
            }
        }
        if (onFiles != null) {
            item {
                TrayTile(Icons.Outlined.FolderOpen, stringResource(R.string.agent_attach_files),
                    "agent-attach-files", onFiles)
            }
        }
        // Full access shows no access tile; any other level shows it, labelled allow when there is
        // no access and more when access is partial.
        when (access) {
            AgentPhotos.Access.ALL -> Unit
            else -> {
                item {
                    TrayTile(
                        Icons.Outlined.PhotoLibrary,
                        stringResource(
                            if (access == AgentPhotos.Access.NONE) R.string.agent_photos_allow
                            else R.string.agent_photos_more,
                        ),
                        "agent-photos-allow", allow,
                    )
                }
            }
        }
        // The empty message needs a finished load and some access; with no access, the allow tile
        // serves as the prompt instead.
        if (photos != null && photos!!.isEmpty() && access != AgentPhotos.Access.NONE) {
            item(span = { GridItemSpan(maxLineSpan) }) {
                Text(
                    stringResource(R.string.agent_photos_empty),
                    color = palette.onSurfaceVariant, fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                )
            }
        }
        // Keying by the URI string keeps each tile's identity stable across reloads.
        items(photos ?: emptyList(), key = { it.uri.toString() }) { photo ->
            val uri = photo.uri
            val copy = copies[uri]
            // A tile counts as selected only while its copied path is in pending, so removing that
            // path elsewhere also clears the tile's selection while keeping the entry in copies.
            val queued = copy != null && AgentAttachments.pending.contains(copy)
            val edge = Modifier.clip(Shape12).background(palette.surfaceVariant)
            Box(
                modifier = Modifier.aspectRatio(1f).then(edge)
                    .then(if (queued) Modifier.border(3.dp, palette.primary,
                        Shape12) else Modifier)
                    .clickable {
                        if (queued) {
                            // Deselecting only removes the path from pending; the copied file
                            // stays recorded in copies for a later re-select.
                            AgentAttachments.pending.remove(copy)
                        } else {
                            // An existing copy is queued again as it is.
                            val toSend = copy?.takeIf { AgentAttachments.host(context, it).exists() }
                            if (toSend != null) AgentAttachments.pending += toSend
                            // Not copied yet: copy it first, then queue it. A tile already copying
                            // copies nothing.
                            else if (uri !in copying) {
                                // Marks this copy as in flight; only the latest one may finish it.
                                val generation = Any().also { copying[uri] = it }
                                // When the copy is discarded, done is empty, so copies stays
                                // unchanged and only the in-flight marker is cleared.
                                attachUris(
                                    context, listOf(uri),
                                    { copying[uri] === generation },
                                    onCopied = { done ->
                                        for ((u, path) in done) copies[u] = path
                                        if (copying[uri] === generation) copying.remove(uri)
                                    },
                                )
                            }
                        }
                    }
                    // Labelled and given a selected state for accessibility services.
                    .semantics {
                        contentDescription = photo.name
                        selected = queued
                    }
                    .testTag("agent-photo"),
            ) {
                // The thumbnail is decoded small.
                AsyncImage(
                    model = ImageRequest.Builder(context).data(uri).size(320).build(),
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize(),
                )
                // The check badge appears under the same condition as the primary border, so both
                // show the same selection state.
                if (queued) {
                    Box(
                        Modifier.align(Alignment.TopEnd).padding(6.dp).size(22.dp)
                            .clip(CircleShape).background(palette.primary),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            Icons.Outlined.Check, contentDescription = null,
                            tint = palette.onPrimary, modifier = Modifier.size(16.dp),
                        )
                    }
                }
            }
        }
    }
}

/** A tile that isn't a photo: an icon above a label. */
@Composable
private fun TrayTile(icon: ImageVector, text: String, tag: String, onClick: () -> Unit) {
    val palette = LocalPalette.current
    val corner = Shape12
    // Uses the same square aspect ratio and Shape12 corners as the photo tiles, so action tiles
    // line up in the grid with the photos.
    Column(
        modifier = Modifier
            .aspectRatio(1f)
            .clip(corner).background(palette.surfaceVariant)
            .clickable(onClick = onClick)
            .padding(8.dp)
            .testTag(tag),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(icon, contentDescription = null, tint = palette.onBackground,
            modifier = Modifier.size(26.dp))
        // Labels are capped at three lines with an ellipsis, so long translations stay inside the
        // square tile.
        Text(
            text, color = palette.onBackground, fontSize = 12.sp,
            textAlign = TextAlign.Center, modifier = Modifier.padding(top = 6.dp),
            maxLines = 3, overflow = TextOverflow.Ellipsis,
        )
    }
}
