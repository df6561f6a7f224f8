/*
 * The dialog body lists a create row and then one row for each `rows` entry, where each entry
 * holds a collection id, a name and its track refs. Each collection row gets a cover thumbnail, a
 * subtitle with its track count and total length, and a trailing control that SavedDialog4Row
 * picks from `pending` and `existing`. When nothing is pending, tapping a row opens that
 * collection. When tracks are pending, rows do not respond to taps, and tracks are added through
 * the trailing button, which passes `ctx` to SoundtrackCollections.add. The create button only
 * sets the shared `naming` flag to true.
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.BookmarkAdd
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.platform.testTag
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.taldevik.launcher.R
import com.taldevik.launcher.frontend.Soundtrack
import com.taldevik.launcher.frontend.SoundtrackCollections
import java.io.File

// Body of the saved-collections dialog: a "create" row followed by one row per collection.
internal class SavedDialog4(
    private val rows: List<Triple<Int, String, List<SoundtrackCollections.TrackRef>>>,
    private val pending: List<SoundtrackCollections.TrackRef>,
    private val onOpen: ((Int) -> Unit)?,
    private val onDismiss: () -> Unit,
    private val naming: MutableState<Boolean>,
    private val ctx: Context,
) {

    @Composable
    fun Content() {
                // The column scrolls vertically so that rows below the visible area can still be
                // reached, with 8dp between rows.
                Column(
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // First row: create a new collection.
                    SavedRow(
                        title = stringResource(R.string.soundtracks_create_collection),
                        subtitle = stringResource(R.string.soundtracks_organise),
                        image = null,
                        tag = "saved-create",
                        onClick = null,
                        trailing = { SavedDialog4Create(naming) },
                    )
                    // The triple unpacks in the order id, name, tracks. An empty `rows` list
                    // leaves only the create row.
                    rows.forEach { (id, name, tracks) ->
                        // The first track whose cover path points to an existing file
                        // becomes this row's thumbnail.
                        val cover =
                            tracks
                                .firstNotNullOfOrNull {
                                    // A track with an empty cover string is skipped, and so is one
                                    // whose path names a directory or a missing file. If no track
                                    // has a usable cover, `cover` is null.
                                    it.cover.takeIf(String::isNotEmpty)?.let(::File)?.takeIf(File::isFile)
                                }
                        // The subtitle uses the track count and the sum of all durationMs values.
                        // For example, three tracks of 60000 ms each give a count of 3 and
                        // formatLength(180000).
                        val length =
                            stringResource(
                                R.string.soundtracks_length_value,
                                tracks.size,
                                Soundtrack.formatLength(tracks.sumOf { it.durationMs }),
                            )
                        // `existing` is true only when the whole pending selection is
                        // already in this collection. The row itself opens the
                        // collection only while no selection is pending.
                        val existing =
                            pending.isNotEmpty() &&
                                pending.all { ref -> tracks.any { it.path == ref.path } }
                        // The test tag is built from the collection id, so two entries with the
                        // same id would get the same tag.
                        SavedRow(
                            title = name,
                            subtitle = length,
                            image = cover,
                            tag = "saved-$id",
                            onClick =
                                if (pending.isEmpty() && onOpen != null) {
                                    {
                                        // onDismiss is called before onOpen, so the dialog is
                                        // asked to close first and the collection is opened
                                        // afterwards.
                                        onDismiss()
                                        onOpen(id)
                                    }
                                } else {
                                    // A null onClick leaves the row without a tap action whenever
                                    // tracks are pending or `onOpen` is null.
                                    null
                                },
                            trailing = { SavedDialog4Row(pending, existing, name, id, ctx) },
                        )
                    }
                }
    }
}

/** The create row's button: opens the name dialog. */
@Composable
private fun SavedDialog4Create(naming: MutableState<Boolean>) {
    // Nothing in this file sets `naming` back to false; it only turns it on.
    IconButton(onClick = { naming.value = true }, modifier = Modifier.focusGlide(CircleShape).testTag("saved-create-button")) {
        Icon(Icons.Filled.Add, stringResource(R.string.soundtracks_create_collection), tint = MaterialTheme.colorScheme.onSurface)
    }
}

/**
 * A collection row's button: while tracks are pending it adds them to collection [id] (a check
 * mark when they are all in it already); otherwise it only marks the row as a collection.
 */
@Composable
private fun SavedDialog4Row(
    pending: List<SoundtrackCollections.TrackRef>,
    existing: Boolean,
    name: String,
    id: Int,
    ctx: Context,
) {
    val c = MaterialTheme.colorScheme
    // The empty check comes first, and `existing` is already false when nothing is pending. For
    // example, with two pending tracks and only one of them in this collection, `existing` is
    // false and the add button appears; with both in it, the check mark appears instead.
    when {
        pending.isEmpty() -> Icon(Icons.Filled.Bookmark, null, tint = c.onSurfaceVariant)
        existing -> Icon(Icons.Filled.Check, null, tint = LocalPalette.current.signal)
        else -> IconButton(
            onClick = { SoundtrackCollections.add(ctx, id, pending) },
            modifier = Modifier.focusGlide(CircleShape).testTag("saved-add-$id"),
        ) {
            // The content description joins the add label and the collection name with a single
            // space.
            Icon(Icons.Filled.BookmarkAdd, stringResource(R.string.soundtracks_add_collection) + " " + name, tint = c.onSurface)
        }
    }
}
