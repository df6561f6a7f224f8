/*
 * Draws one cell of the apps grid by picking an app, pinned-shortcut or folder tile for the entry
 * at the given index. Only the entry equal to the first of entries is drawn big. Folder taps write
 * the shared openFolder state. Renaming first sets renameOnOpen to the folder's id and then opens
 * the folder.
 */
package com.taldevik.launcher.ui

import android.graphics.Bitmap
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.taldevik.launcher.HomeApp

// Cell content of the apps grid: draws the tile that matches the kind of entry.
internal class AppGridItem(
    private val items: List<AppEntry>,
    private val entries: List<AppEntry>,
    private val onLaunch: (HomeApp.LaunchableApp) -> Unit,
    private val newFolder: (HomeApp.LaunchableApp) -> Unit,
    private val renameOnOpen: MutableState<String?>,
    private val openFolder: MutableState<AppEntry.Folder?>,
    private val iconFor: MutableState<Map<String, Bitmap>>,
    private val onIcon: (HomeApp.LaunchableApp) -> Unit = {},
) {
    // The index points into items, while the big-tile check compares against the first element of
    // entries.
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // App tiles get a null icon and look bitmaps up by id in iconFor instead. The lookup
        // lambda is remembered, and it reads the state's current map on each call.
        when (val entry = items[index]) {
            is AppEntry.App -> AppTile(
                app = entry.app,
                icon = null,
                big = entry == entries.first(),
                onClick = onLaunch,
                onNewFolder = newFolder,
                iconFor = remember {
                    { id: String -> iconFor.value[id] }
                },
                onIcon = onIcon,
            )
            is AppEntry.Shortcut -> PinnedTile(entry.pinned, entry == entries.first())
            is AppEntry.Folder -> FolderTile(
                folder = entry,
                big = entry == entries.first(),
                onClick = { openFolder.value = entry },
                onRename = { renameOnOpen.value = entry.folder.id; openFolder.value = entry },
            )
        }
    }
}
