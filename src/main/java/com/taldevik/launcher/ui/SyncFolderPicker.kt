/*
 * Lists the places a user may sync from and shows a Compose dialog that browses folders under
 * them. syncLocations builds the entries once, and SyncFolderPicker remembers them together with
 * the Syncthing guard. The dialog keeps the current directory in state, where null means the
 * location list, and recomputes the subfolder listing when that directory or a refresh counter
 * changes. locationOf maps the current directory back to its location, and both the breadcrumb and
 * the up step depend on it. The guard decides which subfolders are shown and whether the current
 * one can be picked.
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.outlined.CreateNewFolder
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.FolderSpecial
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.SdCard
import androidx.compose.material.icons.outlined.Smartphone
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R
import com.taldevik.launcher.runtime.LinuxRuntime
import com.taldevik.launcher.sync.Syncthing
import java.io.File

/**
 * Callers check isDirectory on the result before using it, since this folder may not exist yet.
 */
fun containerHome(context: Context): File = File(LinuxRuntime.rootDir(context), "root")

/**
 * The result is ordered as follows: the container home if present, the sync folder root, then the
 * remaining storage roots, and last the first storage root as app storage.
 */
fun syncLocations(context: Context): List<SyncLocation> {
  val volumes = pickVolumes(context)
  val storage = Syncthing.storageRoots(context)
  // The first storage root is dropped here and added at the end as the app location. Of the
  // remaining roots, index 0 is labelled as shared storage and the rest as cards. For example,
  // roots [a, b, c] give b as shared, c as a card and a as the app entry.
  val cards =
    storage.drop(1).mapIndexed { i, root ->
      val volume = volumes.firstOrNull { root.path.startsWith(it.root.path + "/") }
      if (i == 0) {
        SyncLocation(root, context.getString(R.string.sync_location_shared), Icons.Outlined.Smartphone)
      } else {
        SyncLocation(root, context.getString(R.string.sync_location_card, volume?.label ?: root.path), Icons.Outlined.SdCard)
      }
    }
  /* The container's home is only offered when it exists. */
  val home = containerHome(context).takeIf { it.isDirectory }?.let {
    SyncLocation(it, context.getString(R.string.sync_location_home), Icons.Outlined.Home)
  }
  // listOfNotNull drops the home entry when the directory is missing.
  return listOfNotNull(
    home,
    SyncLocation(Syncthing.folderRoot(context), context.getString(R.string.sync_location_sync), Icons.Outlined.FolderSpecial),
  ) +
    cards +
    SyncLocation(storage.first(), context.getString(R.string.sync_location_app), Icons.Outlined.Folder)
}

/**
 * In-app folder browser dialog for picking a folder to sync.
 *
 * Opens in the container's home, or in the sync folder root when there is no
 * home. Only folders the Syncthing guard lets us browse are listed, and only
 * folders it allows can be picked.
 */
@Composable
fun SyncFolderPicker(
  title: String,
  initialName: String?,
  onDismiss: () -> Unit,
  onPick: (File) -> Unit,
) {
  val context = LocalContext.current
  val density = LocalDensity.current
  val dialog = rememberShown(onDismiss)
  // Dismissing only sets the dialog's target state to false. onDismiss is passed to rememberShown
  // rather than called here.
  fun dismiss() { dialog.targetState = false }
  // Both values are remembered without keys, so they are computed on first composition and stay
  // the same while the dialog is open.
  val locations = remember { syncLocations(context) }
  val guard = remember { Syncthing.guard(context) }
  /* null = the location list itself */
  var dir by remember {
    val home = containerHome(context)
    mutableStateOf<File?>(
      if (home.isDirectory) {
        home
      } else {
        // The sync root is created so that the first listing has a real directory to read.
        Syncthing.folderRoot(context).also { it.mkdirs() }
      },
    )
  }
  // This counter is bumped after a folder is created, which forces the remembered listing to be
  // rebuilt.
  var refresh by remember { mutableIntStateOf(0) }
  var showNewFolder by remember { mutableStateOf(false) }
  /* Measured once, then kept for every step. */
  var dialogWidth by remember { mutableStateOf<Dp?>(null) }

  // Reading dir into a local val lets the null checks below smart-cast it.
  val current = dir
  val location = current?.let { locationOf(locations, it) }
  // Going up from a location's root, or from a path under no location, returns to the location
  // list. Otherwise it moves to the parent. For example, going up from the home root shows the
  // list, while going up from home/docs returns to home.
  fun up() { dir = if (current == null || location == null || current.path == location.root.path) null else current.parentFile }
  val backAction: () -> Unit = {
    if (current == null) { dismiss() } else { up() }
  }
  // A new requester is made for each directory, and the effect moves focus to the first row after
  // every navigation.
  val firstRow = remember(current) { FocusRequester() }
  LaunchedEffect(current) {
    focusWithinFrames({ false }, { firstRow })
  }
  /* Dirs the guard rejects are hidden, so navigation never lands there. */
  val subdirs =
    remember(current, refresh) {
      // listFiles can return null, for example on an unreadable directory; orEmpty turns that into
      // an empty list. Names are sorted without regard to case.
      current?.listFiles()
        ?.filter { it.isDirectory && it.canRead() && guard.browsable(it) }
        ?.sortedBy { it.name.lowercase() }
        .orEmpty()
    }

  if (showNewFolder) {
    TextEntryDialog(
      stringResource(R.string.sync_new_folder),
      initialName.orEmpty(),
      { showNewFolder = false },
      { name ->
        val base = dir
        // Names that are blank, contain '/', or are "." or ".." are ignored. If the folder already
        // exists or is created, the browser moves into it. If mkdirs fails, nothing changes.
        if (base != null && validName(name)) {
          val target = File(base, name)
          if (target.isDirectory || target.mkdirs()) {
            dir = target
            refresh++
          }
        }
      },
    )
  }

  // The width is taken from the first non-zero measurement and then fixed, with fitContent turned
  // off. This keeps the dialog from resizing as folder lists change length.
  AppDialog(
    dialog,
    ::dismiss,
    "syncFolderPicker",
    false,
    modifier = Modifier.onSizeChanged { size ->
      if (dialogWidth == null && size.width > 0) dialogWidth = with(density) { size.width.toDp() }
    },
    maxWidth = 520.dp,
    width = dialogWidth,
    fitContent = dialogWidth == null,
    back = backAction,
  ) {
    Column(
      modifier = Modifier.fillMaxWidth(),
      verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
      DialogTitleRow(title, ::dismiss)
      if (current != null && location != null) {
        /* Location label followed by the path below its root. */
        val under = location.root.path
          .let { current.path.removePrefix(it) }
          .split('/')
          .filter(String::isNotEmpty)
        // The breadcrumb is the location label followed by each path segment below the root. For a
        // root /s and a current path /s/photos/2, it reads "label › photos › 2".
        Text(
          text = (listOf(location.label) + under).joinToString(" › "),
          color = MaterialTheme.colorScheme.onSurfaceVariant,
          fontSize = 12.sp,
          maxLines = 1,
          overflow = TextOverflow.Ellipsis,
        )
      }
      // The list is capped at 70% of the screen height and scrolls beyond that.
      val listMaxHeight = (LocalConfiguration.current.screenHeightDp * 0.7f).dp
      Column(
        modifier = Modifier
          .fillMaxWidth()
          .heightIn(max = listMaxHeight)
          .verticalScroll(rememberScrollState())
          .padding(top = 4.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
      ) {
        if (current == null) {
          locations.forEachIndexed { index, loc ->
            key(loc.root.path) {
              // The location root is created before it is entered, so a missing card folder or
              // sync folder still opens.
              PickerRow(loc.icon, loc.label, null, true, focusRequester = if (index == 0) firstRow else null, onClick = {
                loc.root.mkdirs()
                dir = loc.root
              })
            }
          }
        } else {
          PickerRow(Icons.AutoMirrored.Outlined.ArrowBack, "..", null, focusRequester = firstRow, onClick = { up() })
          // This row is enabled only when the guard allows the current path. Picking calls onPick
          // with the folder, then closes the dialog.
          PickerRow(
            Icons.Filled.Check,
            stringResource(R.string.sync_use_folder),
            null,
            onClick = { onPick(current); dismiss() },
            enabled = guard.allows(current.path),
            accent = true,
          )
          PickerRow(Icons.Outlined.CreateNewFolder, stringResource(R.string.sync_new_folder), null, onClick = { showNewFolder = true })
          subdirs.forEach { subdir ->
            key(subdir.path) {
              // Every listed subfolder has already passed the guard's browsable check.
              PickerRow(Icons.Outlined.Folder, subdir.name, null, onClick = { dir = subdir })
            }
          }
        }
      }
    }
  }
}

/** The location [target] lives under, if any; the one with the longest root wins. */
private fun locationOf(locations: List<SyncLocation>, target: File) =
  locations
    .filter { target.path == it.root.path || target.path.startsWith(it.root.path + "/") }
    .maxByOrNull { it.root.path.length }

/**
 * Rejecting "/", "." and ".." keeps File(base, name) a direct child of base.
 */
private fun validName(name: String) = name.isNotBlank() && '/' !in name && name != "." && name != ".."
