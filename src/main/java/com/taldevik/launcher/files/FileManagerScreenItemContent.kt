/*
 * Builds one row of the file list: given an index, it looks up the file, works out whether it is a
 * favorite, and hands FileItemRow its display flags plus one callback object for each gesture and
 * menu item. The class holds the screen's shared state holders and passes those same holders into
 * the callbacks, so every row and action works on one set of screen state rather than on copies.
 * Each callback is created inside remember, keyed on the plain values it captures, so
 * recompositions reuse it until a key changes. A row's menu is open when showMenuFor holds a File
 * equal to this row's file, so that single holder decides which one row shows its menu.
 */
package com.taldevik.launcher.files

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** Row content for one entry of the file list. */
internal class FileManagerScreenItemContent(
    private val items: List<File>,
    private val pickMode: Boolean,
    private val pickPrefs: SharedPreferences,
    private val coroutineScope: CoroutineScope,
    private val pickDirMode: Boolean,
    private val lowerExts: List<String>,
    private val listState: LazyListState,
    private val onPick: ((File) -> Unit)?,
    private val context: Context,
    private val favTick: MutableIntState,
    private val compactRows: MutableState<Boolean>,
    private val selectionMode: MutableState<Boolean>,
    private val selectedPaths: MutableState<Set<String>>,
    private val showMenuFor: MutableState<File?>,
    private val history: SnapshotStateList<Pair<File, File>>,
    private val cancellingNavigation: MutableState<Boolean>,
    private val currentDir: MutableState<File>,
    private val shownRoot: MutableState<File>,
    private val currentRoot: MutableState<File>,
    private val listingJob: MutableState<Job?>,
    private val showHidden: MutableState<Boolean>,
    private val sortBy: MutableState<String>,
    private val sortDesc: MutableState<Boolean>,
    private val entries: MutableState<List<File>>,
    private val clipboardFiles: MutableState<List<File>>,
    private val isCutOperation: MutableState<Boolean>,
    private val selectedEntry: MutableState<File?>,
    private val renameTarget: MutableState<File?>,
    private val propertiesTarget: MutableState<File?>,
    private val editingTarget: MutableState<File?>,
) {
        /**
         * The operator form lets the screen call an instance like a function for each list
         * position; index picks the entry out of items.
         */
        @Composable
        operator fun invoke(
            itemScope: LazyItemScope,
            index: Int,
        ) {
                    // index must lie in 0 until items.size, or this throws
                    // IndexOutOfBoundsException, so the list's item count has to match items.
                    val file = items[index]
                    // Keyed on the path and favTick's value: the store is queried once per path
                    // and again only when the tick changes, so whatever changes favorites must
                    // also bump favTick for this flag to refresh.
                    val favorite = remember(file.absolutePath, favTick.intValue) {
                        FavoritesStore.isFavorite(context, file.absolutePath)
                    }
                    // Pick mode turns off deletion; selection is checked by absolute path string,
                    // and menuExpanded uses File equality, which compares path names rather than
                    // object identity.
                    FileItemRow(
                        file = file,
                        canDelete = !pickMode,
                        isCompact = compactRows.value,
                        selectionMode = selectionMode.value,
                        isSelected = file.absolutePath in selectedPaths.value,
                        onClick = remember(pickMode, file) {
                            // Only pickMode and file are keys; selectionMode, selectedPaths and
                            // showMenuFor are passed as holders, so the action can read and change
                            // their current state when it runs.
                            EntryClickAction(
                                pickMode = pickMode,
                                file = file,
                                selectionMode = selectionMode,
                                selectedPaths = selectedPaths,
                                showMenuFor = showMenuFor
                            )
                        },
                        onToggleSelect = remember(file) {
                            ToggleSelectionAction(file = file, selectedPaths = selectedPaths)
                        },
                        onOpen = remember(file, pickMode, pickPrefs, coroutineScope, pickDirMode, lowerExts, listState, onPick) {
                            // Every plain captured value is a key, while history and the
                            // MutableState holders are not, since they are fixed for this
                            // instance; a caller that passes a fresh onPick lambda each time
                            // causes this action to be rebuilt on every recomposition.
                            OpenEntryClick(
                                file = file,
                                pickMode = pickMode,
                                pickPrefs = pickPrefs,
                                onPick = onPick,
                                history = history,
                                scope = coroutineScope,
                                cancellingNavigation = cancellingNavigation,
                                currentDir = currentDir,
                                shownRoot = shownRoot,
                                currentRoot = currentRoot,
                                listingJob = listingJob,
                                listState = listState,
                                pickDirMode = pickDirMode,
                                lowerExts = lowerExts,
                                showHidden = showHidden,
                                sortBy = sortBy,
                                sortDesc = sortDesc,
                                entries = entries,
                                editingTarget = editingTarget,
                            )
                        },
                        onLongPress = remember(file) {
                            ShowMenuAction(file = file, showMenuFor = showMenuFor)
                        },
                        menuExpanded = showMenuFor.value == file,
                        onMenuDismiss = remember {
                            // No keys, so the row keeps a single dismiss action for as long as it
                            // stays composed; it captures only showMenuFor.
                            CloseMenuAction(showMenuFor = showMenuFor)
                        },
                        onMenuSelect = remember(file) {
                            StartSelectionAction(
                                file = file,
                                selectionMode = selectionMode,
                                selectedPaths = selectedPaths,
                                showMenuFor = showMenuFor
                            )
                        },
                        onMenuCopy = remember(file) {
                            // Copy and cut receive the same clipboardFiles and isCutOperation
                            // holders, so one flag covers the whole clipboard list rather than
                            // each file.
                            CopyFileAction(
                                file = file,
                                clipboardFiles = clipboardFiles,
                                isCutOperation = isCutOperation,
                                showMenuFor = showMenuFor
                            )
                        },
                        onMenuCut = remember(file) {
                            CutFileAction(
                                file = file,
                                clipboardFiles = clipboardFiles,
                                isCutOperation = isCutOperation,
                                showMenuFor = showMenuFor
                            )
                        },
                        onMenuDelete = remember(file) {
                            // The delete item is wired to an action given only selectedEntry and
                            // showMenuFor; nothing in this row removes a file itself.
                            SelectEntryAction(
                                file = file,
                                selectedEntry = selectedEntry,
                                showMenuFor = showMenuFor
                            )
                        },
                        onMenuRename = remember(file) {
                            RenameAction(
                                file = file,
                                renameTarget = renameTarget,
                                showMenuFor = showMenuFor
                            )
                        },
                        isFavorite = favorite,
                        onMenuFavorite = remember(context, file) {
                            // Keyed on context as well as file because the action captures it;
                            // favTick is handed over so the cached favorite lookup above can be
                            // re-run.
                            FavoriteToggleAction(
                                context = context,
                                file = file,
                                favTick = favTick,
                                showMenuFor = showMenuFor
                            )
                        },
                        onMenuProperties = remember(file) {
                            // Properties and rename each get their own target holder, so either
                            // can be set without touching selectedEntry.
                            PropertiesAction(
                                file = file,
                                propertiesTarget = propertiesTarget,
                                showMenuFor = showMenuFor
                            )
                        }
                    )
        }
    }
