/*
 * Renders one file-manager grid cell. It looks up the File at the given index and derives its
 * favorite, selection and open-menu flags from the shared Compose state. It then builds a
 * remembered callback for each tile action and passes them all to FileGridTile. The callbacks come
 * from this package's make* factories and receive the same state holders this class was given,
 * such as showMenuFor, selectedPaths, clipboardFiles and renameTarget, so the tile and the
 * surrounding screen share that state. The class holds nothing of its own, and invoke must run
 * inside a composition because it calls remember.
 */
package com.taldevik.launcher.files

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File
import kotlinx.coroutines.CoroutineScope

// Content of one grid cell: a tile for the file at the given index plus its menu callbacks.
private class FileManagerGridItemContent(
    private val items: List<File>,
    private val pickMode: Boolean,
    private val pickPrefs: SharedPreferences,
    private val scope: CoroutineScope,
    private val pickDirMode: Boolean,
    private val lowerExts: List<String>,
    private val listState: LazyListState,
    private val onPick: (File) -> Unit,
    private val context: Context,
    private val favTick: MutableIntState,
    private val selectionMode: MutableState<Boolean>,
    private val selectedPaths: MutableState<Set<String>>,
    private val showMenuFor: MutableState<File?>,
    private val history: SnapshotStateList<File>,
    private val cancellingNavigation: MutableState<Boolean>,
    private val currentDir: MutableState<File?>,
    private val shownRoot: MutableState<File?>,
    private val currentRoot: MutableState<File?>,
    private val listingJob: MutableState<kotlinx.coroutines.Job?>,
    private val showHidden: MutableState<Boolean>,
    private val sortBy: MutableState<com.taldevik.launcher.files.SortBy>,
    private val sortDesc: MutableState<Boolean>,
    private val entries: MutableState<List<File>>,
    private val editingTarget: MutableState<File?>,
    private val renameTarget: MutableState<File?>,
    private val clipboardFiles: MutableState<List<File>>,
    private val isCutOperation: MutableState<Boolean>,
    private val selectedEntry: MutableState<File?>,
    private val propertiesTarget: MutableState<File?>,
) {
    @Composable
    operator fun invoke(gridItemScope: LazyGridItemScope, index: Int) {
        // Throws if index is outside items, so the grid's item count must match items.size.
        val item = items[index]
        // The favorite lookup is cached per path and favTick value. Bumping favTick, which the
        // toggle handler receives, forces a fresh FavoritesStore read; other recompositions reuse
        // the cached answer.
        val isFav = remember(item.absolutePath, favTick.intValue) {
            com.taldevik.launcher.files.FavoritesStore.isFavorite(context, item.absolutePath)
        }
        // Reading these .value fields makes this cell recompose whenever selection mode, the
        // selected path set or the open-menu target changes.
        val inSelection = selectionMode.value
        val selected = selectedPaths.value.contains(item.absolutePath)
        // File equality compares paths, so the menu opens only on the cell whose File matches the
        // stored target.
        val isMenuOpen = showMenuFor.value == item

        // Only changing values are keys. The MutableState holders are passed as objects, so the
        // closure keeps writing to the live state without being rebuilt.
        val handleFileClick = remember(pickMode, item) {
            com.taldevik.launcher.files.makeFileClick(pickMode, item, selectionMode, selectedPaths, showMenuFor)
        }
        val handleToggleSelection = remember(item) {
            com.taldevik.launcher.files.makeToggleSelection(item, selectedPaths)
        }
        // The closure is rebuilt only when a listed key changes. The state holders passed
        // alongside are not keys, so a different holder object would not reach an already
        // remembered closure.
        val handleOpenFile = remember(item, pickMode, pickPrefs, scope, pickDirMode, lowerExts, listState, onPick) {
            com.taldevik.launcher.files.makeOpenFile(
                item, pickMode, pickPrefs, onPick, history, scope, cancellingNavigation,
                currentDir, shownRoot, currentRoot, listingJob, listState,
                pickDirMode, lowerExts, showHidden, sortBy, sortDesc, entries, editingTarget
            )
        }
        val handleShowMenuFor = remember(item) { com.taldevik.launcher.files.makeShowMenuFor(item, showMenuFor) }
        // Has no keys, so it is built once and kept while this cell stays in the composition.
        val handleHideMenu = remember { com.taldevik.launcher.files.makeHideMenu(showMenuFor) }
        val handleSelectFromMenu = remember(item) {
            com.taldevik.launcher.files.makeSelectFromMenu(item, selectionMode, selectedPaths, showMenuFor)
        }
        val handleRename = remember(item) { com.taldevik.launcher.files.makeRename(item, renameTarget, showMenuFor) }
        val handleEdit = remember(item) { com.taldevik.launcher.files.makeEdit(item, editingTarget, showMenuFor) }
        val handleCopy = remember(item) {
            com.taldevik.launcher.files.makeCopy(item, clipboardFiles, isCutOperation, showMenuFor)
        }
        val handleCut = remember(item) {
            com.taldevik.launcher.files.makeCut(item, clipboardFiles, isCutOperation, showMenuFor)
        }
        val handleSelectEntry = remember(item) {
            com.taldevik.launcher.files.makeSelectEntry(item, selectedEntry, showMenuFor)
        }
        // Context is a key because favorites are read and written through it.
        val handleToggleFav = remember(context, item) {
            com.taldevik.launcher.files.makeToggleFavorite(context, item, favTick, showMenuFor)
        }
        val handleProperties = remember(item) {
            com.taldevik.launcher.files.makeProperties(item, propertiesTarget, showMenuFor)
        }

        // Passes the derived flags as plain values and the handlers as remembered lambda
        // instances, so unchanged handlers reach the tile as the same objects on each
        // recomposition.
        com.taldevik.launcher.files.FileGridTile(
            item = item,
            selectionMode = inSelection,
            selected = selected,
            onClick = handleFileClick,
            onToggleSelection = handleToggleSelection,
            onOpenFile = handleOpenFile,
            onShowMenuForItem = handleShowMenuFor,
            menuOpen = isMenuOpen,
            onHideMenu = handleHideMenu,
            isFav = isFav,
            onSelectFromMenu = handleSelectFromMenu,
            onRename = handleRename,
            onEdit = handleEdit,
            onCopy = handleCopy,
            onCut = handleCut,
            onSelectEntry = handleSelectEntry,
            onToggleFavorite = handleToggleFav,
            onShowProperties = handleProperties,
        )
    }
}
