/*
 * Compose dialogs for saving soundtrack tracks into collections and for managing those
 * collections. SavedDialog lists Favorites and each custom collection; a tapped row either saves
 * the pending tracks into that collection or opens it, and its add button opens NameDialog to
 * create a new collection. ManageDialog shows a menu built from DetailOption records; picking an
 * entry starts closing the menu and sets a flag that shows NameDialog, TrackPickerDialog or
 * ConfirmDialog, or it runs the remove-mode callback. TrackPickerDialog builds its list of tracks
 * off the main thread, filters it, and adds the picked tracks. Every write goes through
 * SoundtrackCollections with the current context.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import com.taldevik.launcher.R
import com.taldevik.launcher.frontend.Library
import com.taldevik.launcher.frontend.SoundtrackCollections
import com.taldevik.launcher.frontend.SoundtrackIndex
import com.taldevik.launcher.frontend.SoundtrackTracks
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** "Saved" dialog: Favorites plus the custom collections. Tapping a row saves the
 *  pending tracks to it; with nothing pending it opens the collection instead. */
@Composable
fun SavedDialog(
    pending: List<SoundtrackCollections.TrackRef>,
    onOpenCollection: ((Int) -> Unit)?,
    onDismiss: () -> Unit,
) {
    // The context is passed to every SoundtrackCollections write, and to load, so the same Android
    // context reaches storage.
    val context = LocalContext.current
    val c = MaterialTheme.colorScheme
    // The result is dropped. Wrapping the call in remember means load runs once when the dialog
    // enters composition, not on every recomposition, and snapshot is read only after that.
    remember { SoundtrackCollections.load(context) }
    // The snapshot is read on each recomposition, so rows reflect whatever SoundtrackCollections
    // holds at that moment.
    val snapshot = SoundtrackCollections.snapshot
    val favoritesTitle = stringResource(R.string.soundtracks_favorites)
    // When this flag is true, the create-collection NameDialog is composed below, next to the
    // AlertDialog rather than inside it.
    var showNew by remember { mutableStateOf(false) }
    // 2000000000 is the id of the Favorites collection.
    val rows = listOf(Triple(2000000000, favoritesTitle, snapshot.favorites)) +
        snapshot.collections.map { Triple(it.id, it.name, it.tracks) }
    // Dismissing by the OK button or from outside only calls onDismiss. Nothing is saved unless a
    // row or the create flow was used.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss,
                modifier = Modifier.focusGlide(CircleShape)) { AdbTextLabel("OK") }
        },
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The weight lets the title take the free width, which pushes the bookmark icon to
                // the right edge.
                Text(stringResource(R.string.soundtracks_saved), modifier = Modifier.weight(1f))
                Icon(Icons.Filled.Bookmark, null, tint = c.onSurfaceVariant)
            }
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Favorites is always first, so its test tag is saved-row-0, and custom
                // collections follow in snapshot order from saved-row-1 on.
                rows.forEachIndexed { index, (id, name, tracks) ->
                    SavedRow(
                        title = name,
                        subtitle = "${tracks.size} "
                            + stringResource(R.string.soundtracks_collection_tracks_unit),
                        image = tracks.firstNotNullOfOrNull {
                            // The cover is the first track with a non-blank cover path. If no
                            // track has one, image is null and the row shows only the empty tile.
                            it.imageModel()
                        },
                        tag = "saved-row-$index",
                        onClick = when {
                            // Saving takes priority: with any pending tracks, a tap adds them all
                            // to this collection, even when onOpenCollection is set. For example,
                            // three pending tracks tapped on the Favorites row go to the Favorites
                            // id, and then the dialog closes.
                            pending.isNotEmpty() -> ({
                                // The add call comes before onDismiss, so the write is issued
                                // while the caller still shows this dialog.
                                SoundtrackCollections.add(context, id, pending)
                                onDismiss()
                            })
                            // With nothing pending, a tap opens the collection. If there is also
                            // no onOpenCollection, onClick is null and the row is shown but cannot
                            // be tapped.
                            onOpenCollection != null -> ({
                                // The dialog is closed first, then the caller is told which id to
                                // open, so that it opens with this dialog already dismissed.
                                onDismiss()
                                onOpenCollection(id)
                            })
                            else -> null
                        },
                        trailing = {
                            Icon(Icons.Filled.Bookmark, null, tint = c.onSurfaceVariant)
                        },
                    )
                }
                // The create button always shows, including when tracks are pending; in that case
                // the new collection is created with them in it.
                CircleAction(
                    icon = Icons.Filled.Add,
                    contentDesc = stringResource(R.string.soundtracks_create_collection),
                    testTag = "saved-new",
                    onClick = { showNew = true },
                )
            }
        },
    )
    // Creation passes pending, so the new collection starts with the pending tracks, or with none
    // when pending is empty.
    if (showNew) {
        // onConfirm returns whether create gave an id. A null id keeps NameDialog open with its
        // invalid-name message. A non-null id lets NameDialog close itself through onDismiss,
        // which clears showNew.
        NameDialog(
            title = stringResource(R.string.soundtracks_create_collection),
            initial = "",
            confirm = stringResource(R.string.soundtracks_create),
            onConfirm = { name ->
                val newId = SoundtrackCollections.create(context, name, pending)
                if (newId != null && pending.isEmpty() && onOpenCollection != null) {
                    // The new collection is opened directly only when nothing was pending and a
                    // handler exists. When tracks were saved into it, only NameDialog closes and
                    // the Saved dialog stays up.
                    onDismiss()
                    onOpenCollection(newId)
                }
                newId != null
            },
            onDismiss = { showNew = false },
        )
    }
}

/** One row of the Saved dialog: cover, name, subtitle, trailing icon. */
@Composable
internal fun SavedRow(
    title: String,
    subtitle: String,
    image: Any?,
    tag: String,
    onClick: (() -> Unit)?,
    trailing: @Composable () -> Unit,
) {
    // c holds the theme colors for the text; p supplies the signal color used for the highlight
    // and border.
    val c = MaterialTheme.colorScheme
    val p = LocalPalette.current
    val interaction = remember { MutableInteractionSource() }
    // A row without onClick never highlights, even if the interaction source reports activity, so
    // rows that cannot be tapped stay plain.
    val hot = rememberHot(interaction) && onClick != null
    val rowShape = RoundedCornerShape(10.dp)
    // Clipping comes before background and border so both follow the 10dp rounded shape. Hover,
    // click and controller confirm are attached only when onClick is non-null.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .testTag(tag)
            .clip(rowShape)
            .background(if (hot) p.signal.copy(alpha = 0.12f) else Color.Transparent)
            .glideBorder(hot, rowShape, p.signal, Color.Transparent)
            .then(
                if (onClick != null) Modifier
                    .hoverable(interaction)
                    .clickable(
                        interactionSource = interaction,
                        indication = LocalIndication.current,
                        role = Role.Button,
                        onClick = onClick,
                    )
                    .controllerConfirm(onConfirm = onClick)
                else Modifier,
            )
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 52dp tile always draws a faint white background, so rows without a cover keep the
        // same layout and show an empty square.
        Box(
            modifier = Modifier
                .size(52.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(Color.White.copy(alpha = 0.08f)),
        ) {
            // The image fills the tile and is center-cropped to it. A null model skips AsyncImage
            // entirely.
            if (image != null) {
                AsyncImage(
                    model = image,
                    contentDescription = null,
                    modifier = Modifier.matchParentSize(),
                    contentScale = ContentScale.Crop,
                )
            }
        }
        // The weight gives the text column all the width left over by the tile and the trailing
        // icon, so long names are cut with an ellipsis instead of pushing the icon out.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(
                title,
                color = c.onSurface,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                subtitle,
                color = c.onSurfaceVariant,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The caller supplies the trailing content; SavedDialog passes a bookmark icon.
        trailing()
    }
}

/** 40dp outlined circle button with a centered icon. */
@Composable
private fun CircleAction(
    icon: ImageVector,
    contentDesc: String,
    testTag: String,
    onClick: () -> Unit,
) {
    val c = MaterialTheme.colorScheme
    val p = LocalPalette.current
    val interaction = remember { MutableInteractionSource() }
    // The highlight here does not depend on an onClick check, because this button always has a
    // click handler.
    val hot = rememberHot(interaction)
    // The Icon below has no content description, so the semantics modifier on the Box carries
    // contentDesc for accessibility. The border turns signal-colored when hot and is 70 percent
    // onSurface otherwise.
    Box(
        modifier = Modifier
            .testTag(testTag)
            .size(40.dp)
            .clip(CircleShape)
            .background(if (hot) p.signal.copy(alpha = 0.16f) else Color.Transparent)
            .border(1.dp, if (hot) p.signal else c.onSurface.copy(alpha = 0.7f), CircleShape)
            .hoverable(interaction)
            .clickable(
                interactionSource = interaction,
                indication = LocalIndication.current,
                role = Role.Button,
                onClick = onClick,
            )
            .controllerConfirm(onConfirm = onClick)
            .semantics { contentDescription = contentDesc },
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, null, modifier = Modifier.size(20.dp), tint = c.onSurface)
    }
}

/**
 * Text-entry dialog whose onConfirm decides success: true closes the dialog through onDismiss, and
 * false keeps it open and shows the invalid-name error until the text changes.
 */
@Composable
fun NameDialog(
    title: String,
    initial: String,
    confirm: String,
    onConfirm: (String) -> Boolean,
    onDismiss: () -> Unit,
) {
    // The field is seeded once from initial. A later change to initial while the dialog is shown
    // does not reset the text.
    var value by remember { mutableStateOf(initial) }
    var invalid by remember { mutableStateOf(false) }
    // The confirm button and the keyboard Done action share this lambda, so both validate the same
    // way. For example, when onConfirm returns false, onDismiss is skipped and invalid becomes
    // true.
    val submit = {
        val ok = onConfirm(value)
        if (ok) onDismiss()
        invalid = !ok
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = submit, modifier = Modifier.focusGlide(CircleShape).testTag("name-confirm")) {
                AdbTextLabel(confirm)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, modifier = Modifier.focusGlide(CircleShape)) {
                AdbTextLabel(stringResource(R.string.common_cancel))
            }
        },
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each edit clears invalid, so the error line disappears as soon as the user types
                // after a rejected name.
                AdbTextField(
                    value = value,
                    onValueChange = {
                        value = it
                        invalid = false
                    },
                    label = stringResource(R.string.soundtracks_collection_name),
                    keyboardType = KeyboardType.Text,
                    imeAction = ImeAction.Done,
                    onDone = submit,
                    autoFocus = true,
                )
                // The error text appears only after a rejected submit and uses the theme error
                // color.
                if (invalid) {
                    Text(
                        stringResource(R.string.soundtracks_name_invalid),
                        color = MaterialTheme.colorScheme.error,
                        fontSize = 12.sp,
                    )
                }
            }
        },
    )
}

/**
 * Menu of actions for collection id. The Favorites id gets only rename and add-tracks, while other
 * ids also get remove-tracks and delete.
 */
@Composable
fun ManageDialog(
    id: Int,
    games: List<Library.SteamGame>,
    onRemoveMode: () -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // If no collection in snapshot.collections has this id, name is the empty string, and that
    // value seeds the rename field and the delete title.
    val name = SoundtrackCollections.snapshot.collections.find { it.id == id }?.name ?: ""
    // 2000000000 is the id of the Favorites collection.
    val isFavorites = id == 2000000000
    var showRename by remember { mutableStateOf(false) }
    var showAddTracks by remember { mutableStateOf(false) }
    var showDelete by remember { mutableStateOf(false) }
    // closeShown sets shown.targetState to false, which asks AppDialog to close. Being remembered
    // per shown, the same lambda is reused across recompositions.
    val shown = rememberShown(onDismiss)
    val closeShown = remember(shown) { { shown.targetState = false } }
    AppDialog(
        shown,
        closeShown,
        "soundtrackManage",
        false,
        maxWidth = 420.dp,
    ) {
        // The options are rebuilt on every recomposition of the dialog content. Each option's
        // onActivate is closeShown, and the real action is carried in afterAuth.
        val options = buildList {
            add(
                DetailOption(
                    "option-rename",
                    stringResource(R.string.soundtracks_rename),
                    AppIcons.Edit,
                    onActivate = closeShown,
                    afterAuth = { showRename = true },
                ),
            )
            add(
                DetailOption(
                    "option-add-tracks",
                    stringResource(R.string.soundtracks_add_tracks),
                    AppIcons.LibraryAdd,
                    onActivate = closeShown,
                    afterAuth = { showAddTracks = true },
                ),
            )
            // Remove and delete are left out for Favorites, so its menu has two entries and any
            // other collection's menu has four.
            if (!isFavorites) add(
                DetailOption(
                    "option-remove-tracks",
                    stringResource(R.string.soundtracks_remove_tracks),
                    AppIcons.RemoveDone,
                    onActivate = closeShown,
                    afterAuth = onRemoveMode,
                ),
            )
            if (!isFavorites) add(
                DetailOption(
                    "option-delete",
                    stringResource(R.string.common_delete),
                    AppIcons.DeleteForever,
                    color = DangerRed,
                    onActivate = closeShown,
                    afterAuth = { showDelete = true },
                ),
            )
        }
        DetailPopupRows {
            // Each entry uses its tag both as test tag and as focus key. Activating an entry calls
            // onActivate and then afterAuth in that order: the menu starts closing, then the
            // follow-up flag or callback fires.
            options.forEach { o ->
                DetailPopupAction(
                    tag = o.tag,
                    focusKey = o.tag,
                    label = o.label,
                    icon = o.icon,
                    color = o.color,
                    enabled = true,
                    onActivate = {
                        o.onActivate()
                        o.afterAuth()
                    },
                )
            }
        }
    }
    // The sub-dialogs are composed outside AppDialog, so they stay visible while the menu closes.
    // The rename result becomes NameDialog's success flag, and a false result keeps the field open
    // with the error.
    if (showRename) {
        NameDialog(
            title = stringResource(R.string.soundtracks_rename),
            initial = name,
            confirm = stringResource(R.string.soundtracks_rename),
            onConfirm = { newName ->
                SoundtrackCollections.rename(context, id, newName)
            },
            onDismiss = { showRename = false },
        )
    }
    // The picker gets the same games list, and closing it only clears showAddTracks.
    if (showAddTracks) {
        TrackPickerDialog(
            id = id,
            games = games,
            onDismiss = { showAddTracks = false },
        )
    }
    // Confirming deletes the collection and then calls onDismiss. Cancelling only hides the
    // confirmation.
    if (showDelete) {
        ConfirmDialog(
            title = stringResource(R.string.soundtracks_delete_title, name),
            text = stringResource(R.string.soundtracks_delete_body),
            confirm = stringResource(R.string.common_delete),
            onConfirm = {
                SoundtrackCollections.delete(context, id)
                onDismiss()
            },
            onDismiss = { showDelete = false },
        )
    }
}

/** Multi-select picker for adding tracks to collection [id]. Tracks already in the
 *  collection are hidden and the list is filtered by the search query. */
@Composable
fun TrackPickerDialog(
    id: Int,
    games: List<Library.SteamGame>,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val c = MaterialTheme.colorScheme
    val p = LocalPalette.current
    // sources starts as null and is filled by building the hit list on the IO dispatcher. The key
    // on games restarts the build when the list changes, and null drives the loading text.
    val sources by produceState<List<SoundtrackIndex.Hit>?>(null, games) {
        value = withContext(Dispatchers.IO) { searchTrackHits(context, games) }
    }
    var query by remember { mutableStateOf("") }
    // picked holds track paths, not hit objects, so a selection survives the list being refiltered
    // by a new query.
    var picked by remember { mutableStateOf(setOf<String>()) }
    // This is recomputed on each recomposition, and the HashSet gives constant-time membership
    // checks for the filter below.
    val alreadyIn = SoundtrackCollections.tracksOf(id).map { it.path }.toHashSet()
    // Hits are made unique by path, keeping the first of each, then tracks already in the
    // collection are dropped and the rest are matched against the query. Unique paths matter
    // because the paths are used as LazyColumn keys, which must not repeat.
    val filtered = sources
        ?.distinctBy { it.ref.path }
        ?.filter { hit ->
            hit.ref.path !in alreadyIn && SoundtrackTracks.matches(
                query,
                hit.ref.title,
                hit.ref.artist,
                hit.ref.album,
            )
        }
    // The confirm button is disabled while picked is empty. Its label shows the count, for example
    // three picks give the add label followed by (3).
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    val toAdd = sources.orEmpty()
                        .filter { it.ref.path in picked }
                        .map { it.ref }
                    SoundtrackCollections.add(context, id, toAdd)
                    onDismiss()
                },
                enabled = picked.isNotEmpty(),
                modifier = Modifier.focusGlide(CircleShape).testTag("picker-add"),
            ) {
                AdbTextLabel(stringResource(R.string.soundtracks_add_selected) + " (${picked.size})")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, modifier = Modifier.focusGlide(CircleShape)) {
                AdbTextLabel(stringResource(R.string.common_cancel))
            }
        },
        title = { Text(stringResource(R.string.soundtracks_add_tracks)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The query updates on each keystroke and narrows filtered at once. It has no
                // submit handler, so the Search key does not add anything.
                AdbTextField(
                    value = query,
                    onValueChange = { query = it },
                    label = "",
                    placeholder = stringResource(R.string.soundtracks_search_tracks),
                    singleLine = true,
                    keyboardType = KeyboardType.Text,
                    imeAction = ImeAction.Search,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                    TextButton(
                        // Additive: every visible track joins the current selection.
                        onClick = { picked = picked + filtered.orEmpty().map { it.ref.path } },
                        modifier = Modifier.focusGlide(CircleShape),
                    ) { AdbTextLabel(stringResource(R.string.soundtracks_select_all)) }
                    // Clear empties the whole selection, including picks not visible under the
                    // current query.
                    TextButton(
                        onClick = { picked = emptySet() },
                        modifier = Modifier.focusGlide(CircleShape),
                    ) { AdbTextLabel(stringResource(R.string.common_clear)) }
                }
                val rows = filtered
                // A null list means the build is still running, so the loading text is shown
                // instead of the list. An empty, loaded list shows an empty LazyColumn.
                if (rows == null) {
                    Text(
                        stringResource(R.string.store_section_loading),
                        color = c.onSurfaceVariant,
                        fontSize = 13.sp,
                    )
                } else {
                    // The list is capped at 340dp high and scrolls past that inside the dialog.
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = 340.dp)
                            .testTag("track-picker"),
                    ) {
                        items(rows, key = { it.ref.path }) { hit ->
                            val ref = hit.ref
                            // selected is read at composition time and captured by both the click
                            // and controller handlers, and the set update causes a recomposition
                            // that reads it again.
                            val selected = ref.path in picked
                            // Each row has its own interaction source, remembered per item key, so
                            // hover state stays with its track when the list is filtered.
                            val interaction = remember { MutableInteractionSource() }
                            val hot = rememberHot(interaction)
                            val rowShape = RoundedCornerShape(10.dp)
                            SoundtrackTrackRow(
                                artist = hit.ref.artist,
                                title = hit.ref.title,
                                model = hit.imageModel(),
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clip(rowShape)
                                    .background(
                                        when {
                                            // Selected and hot rows get the same 12 percent signal
                                            // tint, and only the border from glideBorder marks the
                                            // hot one.
                                            selected -> p.signal.copy(alpha = 0.12f)
                                            hot -> p.signal.copy(alpha = 0.12f)
                                            else -> Color.Transparent
                                        },
                                    )
                                    .glideBorder(hot, rowShape)
                                    .hoverable(interaction)
                                    .clickable(
                                        interactionSource = interaction,
                                        indication = LocalIndication.current,
                                        role = Role.Checkbox,
                                        onClick = { picked = if (selected) picked - ref.path else picked + ref.path },
                                    )
                                    .controllerConfirm(
                                        onConfirm = {
                                            picked = if (selected) {
                                                // Controller confirm toggles exactly like a click: a
                                                // selected path is removed and an unselected one is
                                                // added.
                                                picked - ref.path
                                            } else {
                                                picked + ref.path
                                            }
                                        },
                                    ),
                                trailing = {
                                    Icon(
                                        if (selected) AppIcons.CheckCircle else AppIcons.RadioOff,
                                        null,
                                        modifier = Modifier.size(18.dp).padding(end = 2.dp),
                                        tint = if (selected) p.signal else c.onSurfaceVariant,
                                    )
                                },
                            )
                        }
                    }
                }
            }
        },
    )
}

/** The red of destructive menu entries. */
private val DangerRed = Color(0xFFFF5A5F)

/** One entry of the manage menu: [onActivate] closes the menu, then [afterAuth] runs the action. */
private class DetailOption(
    val tag: String,
    val label: String,
    val icon: ImageVector,
    val color: Color? = null,
    val onActivate: () -> Unit,
    val afterAuth: () -> Unit,
)

/** The column of entries of a detail popup. */
@Composable
private fun DetailPopupRows(content: @Composable ColumnScope.() -> Unit) {
    // The content lambda runs in ColumnScope, so entries can use column modifiers, and they are
    // spaced 2dp apart.
    Column(
        Modifier.fillMaxWidth().padding(vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        content = content,
    )
}

/** One entry of a detail popup: icon and label, tinted [color] when given. */
@Composable
private fun DetailPopupAction(
    tag: String,
    focusKey: String,
    label: String,
    icon: ImageVector,
    color: Color?,
    enabled: Boolean,
    onActivate: () -> Unit,
) {
    val c = MaterialTheme.colorScheme
    val p = LocalPalette.current
    val interaction = remember { MutableInteractionSource() }
    // A disabled entry never highlights, and enabled also gates clickable and controllerConfirm,
    // so it ignores taps and controller confirms.
    val hot = rememberHot(interaction) && enabled
    val shape = RoundedCornerShape(10.dp)
    // A given color, such as DangerRed for delete, tints both the icon and the label; otherwise
    // both use onSurface.
    val tint = color ?: c.onSurface
    // The padding comes after heightIn, so each entry is at least 48dp tall and its icon and text
    // sit inside 14dp by 10dp of padding.
    Row(
        Modifier
            .fillMaxWidth()
            .paneItem(focusKey)
            .testTag(tag)
            .clip(shape)
            .background(if (hot) p.signal.copy(alpha = 0.12f) else Color.Transparent)
            .glideBorder(hot, shape, p.signal, Color.Transparent)
            .hoverable(interaction)
            .clickable(
                interactionSource = interaction,
                indication = LocalIndication.current,
                enabled = enabled,
                role = Role.Button,
                onClick = onActivate,
            )
            .controllerConfirm(enabled, onActivate)
            .heightIn(min = 48.dp)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, modifier = Modifier.size(20.dp), tint = tint)
        Text(label, color = tint, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** The cover of a saved track, or null when it has none. */
private fun SoundtrackCollections.TrackRef.imageModel(): Any? = cover.takeIf { it.isNotBlank() }?.let { java.io.File(it) }

/** A hit's own cover, else its game's art. */
private fun SoundtrackIndex.Hit.imageModel(): Any? = ref.imageModel() ?: game.art

/** Every track of [games], for the picker. */
private fun searchTrackHits(context: Context, games: List<Library.SteamGame>): List<SoundtrackIndex.Hit> =
    SoundtrackIndex.build(context, games)

/** One track of the picker: cover, title and artist, then [trailing]. */
@Composable
private fun SoundtrackTrackRow(
    artist: String,
    title: String,
    model: Any?,
    modifier: Modifier,
    trailing: @Composable () -> Unit,
) {
    val c = MaterialTheme.colorScheme
    // The caller's modifier comes first and the padding after, so the caller's background, border
    // and click area cover the padded row.
    Row(
        modifier.padding(horizontal = 8.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 40dp tile keeps its faint background whether or not a model exists, so every row has
        // the same layout.
        Box(
            Modifier
                .size(40.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(Color.White.copy(alpha = 0.08f)),
        ) {
            if (model != null) {
                AsyncImage(
                    model = model,
                    contentDescription = null,
                    modifier = Modifier.matchParentSize(),
                    contentScale = ContentScale.Crop,
                )
            }
        }
        // The weight lets the title column take the remaining width and cut long text with an
        // ellipsis before the trailing icon.
        Column(Modifier.weight(1f)) {
            Text(title, color = c.onSurface, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // A blank artist skips the second line, so such rows show only the title.
            if (artist.isNotBlank()) {
                Text(artist, color = c.onSurfaceVariant, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        // The trailing slot holds the picker's check or radio-off icon, drawn after the text
        // column.
        trailing()
    }
}
