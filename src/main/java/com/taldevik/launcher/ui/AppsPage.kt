package com.taldevik.launcher.ui

import android.appwidget.AppWidgetManager
import android.content.pm.LauncherApps
import android.graphics.Bitmap
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.drawable.toBitmap
import com.taldevik.launcher.HomeApp
import com.taldevik.launcher.HomeFolders
import com.taldevik.launcher.HomeHidden
import com.taldevik.launcher.HomeIcons
import com.taldevik.launcher.HomePins
import com.taldevik.launcher.HomeWidgets
import com.taldevik.launcher.IconPack
import com.taldevik.launcher.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The focus id of a tile: an app's by its app key (as [AppIconPicker] restores it), the others by entry key. */
internal fun tileId(entry: AppEntry): String = when (entry) {
    is AppEntry.App -> "tile:" + entry.app.key
    else -> "tile:" + entry.key
}

@Composable
internal fun appsFilterLabel(filter: String): String = stringResource(
    when (filter) {
        AppsView.GAMES -> R.string.apps_filter_games
        AppsView.DOWNLOADED -> R.string.apps_filter_downloaded
        AppsView.SYSTEM -> R.string.apps_filter_system
        AppsView.HIDDEN -> R.string.apps_filter_hidden
        else -> R.string.apps_filter_all
    },
)

@Composable
internal fun appsSortLabel(sort: String): String = stringResource(
    when (sort) {
        AppsView.NAME_DESC -> R.string.apps_sort_name_desc
        AppsView.INSTALLED -> R.string.apps_sort_installed
        AppsView.UPDATED -> R.string.apps_sort_updated
        else -> R.string.apps_sort_name_asc
    },
)

/**
 * The grid's cells for [apps]: the folders that hold an app the filter keeps, the kept apps in no
 * folder, and (on the All filter) the pinned shortcuts, in the order of the active sort.
 */
internal fun appEntries(apps: List<HomeApp.LaunchableApp>): List<AppEntry> {
    val kept = apps.filter { AppsView.keeps(it) }
    val byKey = kept.associateBy { it.key }
    val folders = HomeFolders.folders.mapNotNull { f ->
        val members = f.apps.mapNotNull { byKey[it] }
        if (members.isEmpty()) null else AppEntry.Folder(f, members)
    }
    val inFolders = folders.flatMap { it.apps }.map { it.key }.toSet()
    val loose = kept.filter { it.key !in inFolders }.map { AppEntry.App(it) }
    val pins = if (AppsView.filter == AppsView.ALL) HomePins.pinned.map { AppEntry.Shortcut(it) } else emptyList()
    return (folders + loose + pins).sortedWith(AppsView.comparator())
}

/**
 * The "android-apps" rail page: the launchable apps Android reports, as a grid, filtered and
 * sorted as [AppsView] says, with the home screen's folders, pinned shortcuts and hidden apps.
 * Picking an app hands it to [onApp].
 */
@Composable
fun AppsPage(
    state: FrontEndState,
    actions: FrontEndActions,
    onApp: (HomeApp.LaunchableApp) -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    LaunchedEffect(Unit) {
        AppsView.load(context)
        AppsGrid.load(context)
        HomeHidden.load(context)
        HomeFolders.load(context)
        HomeIcons.load(context)
        HomePins.refresh(context)
        HomeWidgets.load(context)
    }
    val entries = appEntries(state.androidApps)
    val openFolder = remember { mutableStateOf<AppEntry.Folder?>(null) }
    val renameOnOpen = remember { mutableStateOf<String?>(null) }
    val iconFor = remember { mutableStateOf<Map<String, Bitmap>>(emptyMap()) }
    var picking by remember { mutableStateOf<HomeApp.LaunchableApp?>(null) }
    val pickingWidget = remember { mutableStateOf(false) }
    // The icons chosen from icon packs, drawn off the main thread whenever the choices change.
    val overrides = HomeIcons.overrides
    LaunchedEffect(overrides) {
        val dpi = context.resources.displayMetrics.densityDpi
        iconFor.value = withContext(Dispatchers.IO) {
            overrides.mapNotNull { (key, choice) ->
                runCatching { IconPack.drawable(context, choice.pack, choice.drawable, dpi)?.toBitmap() }
                    .getOrNull()?.let { key to it }
            }.toMap()
        }
    }
    val newFolder: (HomeApp.LaunchableApp) -> Unit = { app ->
        val folder = HomeFolders.create(context, context.getString(R.string.apps_folder_default), app.key)
        renameOnOpen.value = folder.id
        openFolder.value = AppEntry.Folder(folder, listOf(app))
    }
    picking?.let { app ->
        AppIconPicker(app, 16.dp) { picking = null }
        return
    }
    if (pickingWidget.value) {
        AnimatedVisibility(visible = true) { WidgetPickerSheet(16.dp, pickingWidget)(this) }
        return
    }
    Column(modifier.fillMaxSize().padding(horizontal = 16.dp).testTag("apps-page")) {
        PageHeader(stringResource(R.string.rail_apps)) {
            AddWidgetHeaderContent(actions, context, pickingWidget)
        }
        HomeWidgets.ids.forEach { id -> WidgetCell(id) }
        if (entries.isEmpty()) {
            Text(
                stringResource(if (AppsView.filter == AppsView.HIDDEN) R.string.apps_hidden_none else R.string.content_no_android_apps),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 14.sp,
                modifier = Modifier.padding(16.dp),
            )
        }
        val grid = rememberLazyGridState()
        val cell = (AppsGrid.iconDp + 44 + AppsGrid.spacing).dp
        val item = AppGridItem(entries, entries, onApp, newFolder, renameOnOpen, openFolder, iconFor) { picking = it }
        LazyVerticalGrid(
            columns = GridCells.Adaptive(cell),
            state = grid,
            modifier = Modifier.fillMaxSize().testTag("apps-grid"),
            verticalArrangement = Arrangement.spacedBy((8 + AppsGrid.spacing / 2).coerceAtLeast(0).dp),
        ) {
            items(entries.size, key = { entries[it].key }) { index -> item(this, index) }
        }
    }
    openFolder.value?.let { folder ->
        FolderDialog(
            folder = folder,
            rename = renameOnOpen.value == folder.folder.id,
            onApp = { app -> openFolder.value = null; onApp(app) },
            onDismiss = { openFolder.value = null; renameOnOpen.value = null },
        )
    }
}

/** The header's filter pill: which apps the grid keeps. */
@Composable
internal fun AppsFilterButton() {
    val context = LocalContext.current
    ChoicePill(appsFilterLabel(AppsView.filter), AppsView.FILTERS, { appsFilterLabel(it) }) { AppsView.setFilter(context, it) }
}

/** The header's sort pill: the grid's order. */
@Composable
internal fun AppsSortButton() {
    val context = LocalContext.current
    ChoicePill(appsSortLabel(AppsView.sort), AppsView.SORTS, { appsSortLabel(it) }) { AppsView.setSort(context, it) }
}

/** A kept widget ([id]) in its host view; its menu removes it. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun WidgetCell(id: Int) {
    val context = LocalContext.current
    val host = remember { HomeWidgets.host(context) }
    var menu by remember { mutableStateOf(false) }
    DisposableEffect(host) {
        host.startListening()
        onDispose { host.stopListening() }
    }
    Box(
        Modifier.fillMaxWidth().heightIn(min = 96.dp).padding(vertical = 4.dp).testTag("widget:$id")
            .combinedClickable(onClick = {}, onLongClick = { menu = true }),
    ) {
        AndroidView(
            factory = { ctx -> host.createView(ctx, id, AppWidgetManager.getInstance(ctx.applicationContext).getAppWidgetInfo(id)) },
            modifier = Modifier.fillMaxWidth(),
        )
        DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
            MenuItem(stringResource(R.string.apps_widget_remove), onClick = {
                menu = false
                HomeWidgets.remove(context, id)
            })
        }
    }
}

/** A pill showing [current] that opens the list of [options] (labelled by [label]). */
@Composable
private fun ChoicePill(current: String, options: List<String>, label: @Composable (String) -> String, onPick: (String) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Box {
        SecondaryButton(current, compact = true, onClick = { open = true })
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            options.forEach { option ->
                MenuItem(label(option), onClick = { open = false; onPick(option) })
            }
        }
    }
}

/** The icon and label of a tile; [big] marks the grid's first tile, where focus enters. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun TileFrame(
    id: String,
    label: String,
    icon: Bitmap?,
    big: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    menu: @Composable () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    val source = remember { MutableInteractionSource() }
    val hot = rememberHot(source)
    val shape = RoundedCornerShape(14.dp)
    Box {
        Column(
            Modifier
                .then(if (big) Modifier.firstTile() else Modifier)
                .paneItem(id)
                .testTag(id)
                .glideBorder(hot, shape, idleColor = androidx.compose.ui.graphics.Color.Transparent)
                .combinedClickable(source, indication = null, onClick = onClick, onLongClick = onLongClick)
                .onPreviewKeyEvent { e ->
                    // The menu key opens the tile's menu, as a long press does.
                    if (e.nativeKeyEvent.keyCode == android.view.KeyEvent.KEYCODE_MENU &&
                        e.nativeKeyEvent.action == android.view.KeyEvent.ACTION_UP
                    ) { onLongClick(); true } else false
                }
                .padding(6.dp)
                .fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Box(Modifier.size(AppsGrid.iconDp.dp), contentAlignment = Alignment.Center) {
                if (icon != null) {
                    Image(icon.asImageBitmap(), contentDescription = label, modifier = Modifier.size(AppsGrid.iconDp.dp))
                } else {
                    Box(Modifier.size(AppsGrid.iconDp.dp).background(artBrush(hueOf(label)), shape))
                }
            }
            if (AppsGrid.labels) {
                Text(
                    label,
                    color = colors.onBackground,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.heightIn(min = 16.dp),
                )
            }
        }
        menu()
    }
}

/**
 * An app's tile: a tap launches it ([onClick]); its menu hides or shows it again, puts it in a new
 * folder ([onNewFolder]) or takes it out of its folder, and picks its icon ([onIcon]). [icon] wins
 * over the icon chosen for it ([iconFor]), which wins over the app's own.
 */
@Composable
internal fun AppTile(
    app: HomeApp.LaunchableApp,
    icon: Bitmap?,
    big: Boolean,
    onClick: (HomeApp.LaunchableApp) -> Unit,
    onNewFolder: (HomeApp.LaunchableApp) -> Unit,
    iconFor: (String) -> Bitmap?,
    onIcon: ((HomeApp.LaunchableApp) -> Unit)? = null,
) {
    val context = LocalContext.current
    var menu by remember { mutableStateOf(false) }
    val hidden = app.key in HomeHidden.keys
    val inFolder = HomeFolders.folders.any { app.key in it.apps }
    // The app's own shortcuts, read each time its menu opens: read off the main thread, handed to the
    // menu on it (written from another thread, they could land while the menu's popup first composes
    // and never reach it).
    val shortcuts by produceState(emptyList(), app, menu) {
        if (!menu) return@produceState
        val loaded = withContext(Dispatchers.IO) { runCatching { loadShortcutsWithIcons(context, app) }.getOrDefault(emptyList()) }
        withContext(Dispatchers.Main) { value = loaded }
    }
    TileFrame(
        id = "tile:" + app.key,
        label = app.label,
        icon = icon ?: iconFor(app.key) ?: app.icon,
        big = big,
        onClick = { onClick(app) },
        onLongClick = { menu = true },
    ) {
        DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
            shortcuts.forEach { (info, bmp) ->
                MenuItem(info.shortLabel.toString(), leading = { Image(bmp.asImageBitmap(), null, Modifier.size(20.dp)) }, onClick = {
                    menu = false
                    runCatching { context.getSystemService(LauncherApps::class.java)?.startShortcut(info, null, null) }
                })
            }
            MenuItem(stringResource(if (hidden) R.string.apps_unhide else R.string.apps_hide), onClick = {
                menu = false
                HomeHidden.set(context, app.key, !hidden)
            })
            if (inFolder) {
                MenuItem(stringResource(R.string.apps_remove_from_folder), onClick = {
                    menu = false
                    HomeFolders.remove(context, app.key)
                })
            } else {
                MenuItem(stringResource(R.string.apps_new_folder), onClick = {
                    menu = false
                    onNewFolder(app)
                })
                HomeFolders.folders.forEach { folder ->
                    MenuItem(stringResource(R.string.apps_add_to_folder), detail = folder.name, onClick = {
                        menu = false
                        HomeFolders.add(context, folder.id, app.key)
                    })
                }
            }
            if (onIcon != null) {
                MenuItem(stringResource(R.string.apps_icon_pack), onClick = {
                    menu = false
                    onIcon(app)
                })
            }
        }
    }
}

/** A pinned shortcut's tile: a tap starts the shortcut, its menu unpins it. */
@Composable
internal fun PinnedTile(pinned: HomePins.Pinned, big: Boolean) {
    val context = LocalContext.current
    var menu by remember { mutableStateOf(false) }
    TileFrame(
        id = "tile:" + pinned.key,
        label = pinned.label,
        icon = pinned.icon,
        big = big,
        onClick = {
            runCatching {
                context.getSystemService(LauncherApps::class.java)?.startShortcut(pinned.info, null, null)
            }
        },
        onLongClick = { menu = true },
    ) {
        DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
            MenuItem(stringResource(R.string.apps_shortcut_remove), onClick = {
                menu = false
                HomePins.unpin(context, pinned)
            })
        }
    }
}

/** A folder's tile, showing its first app's icon: a tap opens it, its menu renames it. */
@Composable
internal fun FolderTile(folder: AppEntry.Folder, big: Boolean, onClick: () -> Unit, onRename: () -> Unit) {
    var menu by remember { mutableStateOf(false) }
    TileFrame(
        id = tileId(folder),
        label = folder.label,
        icon = folder.apps.firstOrNull()?.icon,
        big = big,
        onClick = onClick,
        onLongClick = { menu = true },
    ) {
        DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
            MenuItem(stringResource(R.string.apps_folder_rename), onClick = {
                menu = false
                onRename()
            })
        }
    }
}

/** An open folder: its apps, its name (editable when [rename]), and ungrouping. */
@Composable
private fun FolderDialog(
    folder: AppEntry.Folder,
    rename: Boolean,
    onApp: (HomeApp.LaunchableApp) -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val shown = rememberShown(onDismiss)
    val close = { shown.targetState = false }
    var name by remember(folder.folder.id) { mutableStateOf(folder.folder.name) }
    AppDialog(shown, onDismiss = close, label = "appsFolder", maxWidth = 520.dp) {
        if (rename) {
            OutlinedTextField(
                value = name,
                onValueChange = { name = it; HomeFolders.rename(context, folder.folder.id, it) },
                label = { Text(stringResource(R.string.apps_folder_name)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
        } else {
            DialogTitleRow(title = name, onClose = close)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            folder.apps.forEach { app ->
                Box(Modifier.size((AppsGrid.iconDp + 44).dp)) {
                    AppTile(app, null, false, onClick = { close(); onApp(app) }, onNewFolder = {}, iconFor = { null })
                }
            }
        }
        SecondaryButton(stringResource(R.string.apps_folder_ungroup), compact = true, onClick = {
            HomeFolders.delete(context, folder.folder.id)
            close()
        })
    }
}
