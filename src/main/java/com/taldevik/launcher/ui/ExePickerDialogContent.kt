/*
 * Renders the body of a file-picker dialog: a title row with show-hidden toggles, a breadcrumb for
 * the current folder, and a height-capped scrolling list of rows. The shared `dir` state picks the
 * mode. When it is null the list shows storage volumes. Otherwise it shows a "..", an optional
 * add-all row, then the folders and files from `listing`. Clicking a volume or folder only writes
 * `dir`. This class never builds `listing` itself; it shows whatever listing it was given, and a
 * null one counts as empty.
 */
package com.taldevik.launcher.ui

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.InsertDriveFile
import androidx.compose.material.icons.outlined.SdCard
import androidx.compose.material.icons.outlined.Smartphone
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R
import com.taldevik.launcher.stores.formatBytes
import java.io.File

/**
 * Holds everything one composition of the picker needs. `dir` and `showHidden` are state shared
 * with the caller; the rest are read-only inputs and callbacks.
 */
internal class ExePickerDialogContent(
    private val title: String,
    private val close: () -> Unit,
    private val volume: PickVolume?,
    private val colors: ColorScheme,
    private val prefs: SharedPreferences,
    private val showHidden: MutableState<Boolean>,
    private val dir: MutableState<File?>,
    private val volumes: List<PickVolume>,
    private val listing: PickListing?,
    private val first: FocusRequester,
    private val up: () -> Unit,
    private val onAddAll: ((File, Boolean) -> Unit)?,
    private val kind: PickKind,
    private val onPick: (File) -> Unit,
) {
    /**
     * Extension on ColumnScope, so it must be called from inside an existing Column, such as the
     * dialog's own content.
     */
    @Composable
    fun ColumnScope.Content() {
        Column(
            verticalArrangement = Arrangement.spacedBy(6.dp),
            modifier = Modifier.fillMaxWidth(),
        ) {
            DialogTitleRow(
                title = title,
                onClose = close,
                actions = ExePickerDialogTitleActions(
                    colors = colors,
                    prefs = prefs,
                    showHidden = showHidden,
                ),
            )
            // Example: root "/storage/emulated/0" and current "/storage/emulated/0/Games/Foo"
            // gives "/Games/Foo", then ["", "Games", "Foo"], then "L › Games › Foo" for label L.
            // At the root itself the breadcrumb is just the label.
            val current = dir.value
            if (current != null && volume != null) {
                // Breadcrumb: volume label followed by the path segments below the volume root
                Text(
                    text = current.path
                        .removePrefix(volume.root.path)
                        .split('/')
                        .filter { it.isNotEmpty() }
                        .let { listOf(volume.label) + it }
                        .joinToString(" › "),
                    color = colors.onSurfaceVariant,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The list is capped at 70% of the screen height and scrolls past that. For example,
            // an 800dp-tall screen gives a 560dp maximum.
            val screenHeight = LocalConfiguration.current.screenHeightDp
            Column(
                verticalArrangement = Arrangement.spacedBy(6.dp),
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = (screenHeight * 0.7f).dp)
                    .verticalScroll(rememberScrollState())
                    .padding(top = 4.dp),
            ) {
                // In both branches the `first` focus requester goes to exactly one row: the first
                // volume, or the ".." row.
                if (dir.value == null) {
                    // No directory chosen yet: list the storage volumes
                    volumes.forEachIndexed { index, volume ->
                        key(volume.root.path) {
                            // Removable volumes get the SD-card icon and the others a phone icon.
                            // The trailing text shows the volume's free bytes, formatted.
                            PickerRow(
                                icon = when {
                                    volume.removable -> Icons.Outlined.SdCard
                                    else -> Icons.Outlined.Smartphone
                                },
                                label = volume.label,
                                trailing = stringResource(R.string.stores_target_free, formatBytes(volume.free)),
                                enabled = true,
                                focusRequester = if (index == 0) first else null,
                                onClick = { dir.value = volume.root },
                            )
                        }
                    }
                } else {
                    // A null listing becomes empty lists, so only the ".." row appears and the
                    // add-all row stays hidden.
                    val listing = listing ?: PickListing(emptyList(), emptyList())
                    PickerRow(
                        icon = Icons.AutoMirrored.Outlined.ArrowBack,
                        label = "..",
                        trailing = null,
                        focusRequester = first,
                        onClick = up,
                    )
                    // Shown only when the caller supplied `onAddAll` and at least one folder is
                    // readable. It passes the current directory, which is non-null in this branch,
                    // and the hidden-files flag, then closes the dialog.
                    onAddAll?.let { add ->
                        if (listing.folders.any { it.readable }) {
                            PickerRow(
                                icon = Icons.Filled.Add,
                                label = stringResource(R.string.games_add_all),
                                trailing = null,
                                folder = true,
                                onClick = { add(dir.value!!, showHidden.value); close() },
                            )
                        }
                    }
                    // Folders are listed before files. Keying by path keeps each row's composition
                    // tied to its entry when the listing changes. The readable flag is handed to
                    // PickerRow, and the click navigates by setting `dir`.
                    listing.folders.forEach { folder ->
                        key(folder.dir.path) {
                            PickerRow(
                                icon = Icons.Outlined.Folder,
                                label = folder.dir.name,
                                trailing = null,
                                readable = folder.readable,
                                onClick = { dir.value = folder.dir },
                            )
                        }
                    }
                    // Picking a file calls `onPick` first and then `close`, so the caller receives
                    // the file before the dialog is dismissed.
                    listing.files.forEach { file ->
                        key(file.path) {
                            // Only the icon depends on `kind`: IMAGE gets an image icon and every
                            // other kind a generic file icon. The trailing text is the file size
                            // from `length()`.
                            PickerRow(
                                icon = if (kind == PickKind.IMAGE) Icons.Outlined.Image else Icons.Outlined.InsertDriveFile,
                                label = file.name,
                                trailing = formatBytes(file.length()),
                                isFile = true,
                                onClick = { onPick(file); close() },
                            )
                        }
                    }
                }
            }
        }
    }
}
