/*
 * Lets the user browse storage and pick a file of the given kind. The current folder (null meaning
 * the volume list) and the show-hidden flag drive a listing that is reloaded on the IO dispatcher
 * whenever either changes. The enclosing volume is worked out from the current folder, and it
 * bounds how far Up climbs. Rendering is handed to ExePickerDialogContent, and Back reuses Up.
 */
package com.taldevik.launcher.ui

import android.content.Context
import android.content.SharedPreferences
import android.os.Environment
import android.os.storage.StorageManager
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.taldevik.launcher.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Picks a file of [kind] by walking the storage volumes, starting in [folder] when given.
 * [onAddAll], when given, offers to add every game under the folder being shown.
 */
@Composable
fun ExePickerDialog(
    title: String,
    folder: File? = null,
    kind: PickKind = PickKind.EXE,
    onAddAll: ((File, Boolean) -> Unit)? = null,
    onPick: (File) -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val colors = MaterialTheme.colorScheme
    // The show_hidden choice is stored here, so it carries over between openings.
    val prefs = remember { context.getSharedPreferences("exe_picker", Context.MODE_PRIVATE) }
    val shown = rememberShown(onDismiss)
    val close: () -> Unit = remember(shown) { { shown.targetState = false } }
    val showHidden = remember { mutableStateOf(prefs.getBoolean("show_hidden", false)) }
    val volumes = remember { pickVolumes(context) }
    // A null folder shows the volume list, which is also where a start folder that is not a
    // directory lands.
    val dir = remember { mutableStateOf(folder?.takeIf { it.isDirectory }) }
    val listing = remember { mutableStateOf<PickListing?>(null) }
    val first = remember { FocusRequester() }
    val current = dir.value
    LaunchedEffect(current, showHidden.value) {
        // Cleared first so the previous folder's entries do not linger while the new listing
        // loads.
        listing.value = null
        listing.value = current?.let { withContext(Dispatchers.IO) { pickListing(it, kind, showHidden.value) } }
    }
    // The condition never holds, so focus is requested on the first item every frame for all 30
    // frames.
    LaunchedEffect(current) { focusWithinFrames({ false }) { first } }
    // The longest matching root wins, so /storage/emulated/0/Games maps to the /storage/emulated/0
    // volume rather than any shorter root.
    val volume = current?.let { d ->
        volumes.filter { d.path == it.root.path || d.path.startsWith(it.root.path + "/") }.maxByOrNull { it.root.path.length }
    }
    // Up stops at the volume's root, from where it goes back to the volume list.
    val up: () -> Unit = {
        val d = dir.value
        dir.value = if (d == null || volume == null || d.path == volume.root.path) null else d.parentFile
    }
    val content = ExePickerDialogContent(
        title, close, volume, colors, prefs, showHidden, dir, volumes, listing.value, first, up, onAddAll, kind, onPick,
    )
    // Back climbs folders through up instead of closing the dialog.
    AppDialog(shown, close, "exePicker", false, width = 460.dp, back = up) {
        with(content) { Content() }
    }
}
