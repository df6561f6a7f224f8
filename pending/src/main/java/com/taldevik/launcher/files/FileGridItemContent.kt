/*
 * Renders one cell of a lazy file grid. For the index it receives, it looks up the File in items,
 * works out the favorite, selection and menu state, and passes these with a set of callbacks to
 * FileGridTile. Every callback is an action object built from the file and the MutableState
 * holders. Each is cached in the composer, so a recomposition reuses it until one of its key
 * inputs changes, if it has any. The holders come in through the constructor and are handed on to
 * the actions, so whatever those actions change lands in state shared with the caller. The
 * favorite flag is cached the same way and is looked up again in FavoritesStore when the path or
 * the favorite tick changes.
 */
package com.taldevik.launcher.files

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

// Grid item content: remembers the per-file callbacks and renders one tile.
class FileGridItemContent(
    private val items: List<File>,
    private val pickMode: Boolean,
    private val pickPrefs: SharedPreferences,
    private val scope: CoroutineScope,
    private val pickDirMode: Boolean,
    private val lowerExts: List<String>,
    private val listState: LazyListState,
    private val onPick: (File) -> Unit,
    private val context: Context,
    private val favTickDelegate: MutableIntState,
    private val selectionModeDelegate: MutableState<Boolean>,
    private val selectedPathsDelegate: MutableState<Set<String>>,
    private val showMenuForDelegate: MutableState<File?>,
    private val history: SnapshotStateList<File>,
    private val cancellingNavigationDelegate: MutableState<Boolean>,
    private val currentDirDelegate: MutableState<File?>,
    private val shownRootDelegate: MutableState<File?>,
    private val currentRootDelegate: MutableState<File?>,
    private val listingJobDelegate: MutableState<Job?>,
    private val showHiddenDelegate: MutableState<Boolean>,
    private val sortByDelegate: MutableState<String>,
    private val sortDescDelegate: MutableState<Boolean>,
    private val entriesDelegate: MutableState<List<File>>,
    private val renameTargetDelegate: MutableState<File?>,
    private val clipboardFilesDelegate: MutableState<List<File>>,
    private val isCutOperationDelegate: MutableState<Boolean>,
    private val selectedEntryDelegate: MutableState<File?>,
    private val propertiesTargetDelegate: MutableState<File?>
) : Function4<LazyGridItemScope, Int, Composer, Int, Unit> {
    // Receives the item scope, index, composer and incoming change flags as p1 to p4, and widens
    // the flags into dirty before deciding whether to skip.
    override fun invoke(p1: LazyGridItemScope, p2: Int, p3: Composer, p4: Int) {
        val itemScope = p1
        val index = p2
        val composer = p3
        sourceInformation(composer, "C461@19441L22:LazyGridDsl.kt#7791vq")
        var dirty = p4
        // When p4 has no bits under mask 14, the composer is asked whether itemScope changed, and
        // dirty gets 4 if it did or 2 if not. The index check below does the same with mask 112
        // and the values 32 or 16.
        if ((p4 and 14) == 0) {
            dirty = p4 or (if (composer.changed(itemScope)) 4 else 2)
        }
        if ((p4 and 112) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Skipping needs the masked dirty to equal 146 and a skipping composer. For example, p4 =
        // 128 with neither input changed gives dirty 146, and 146 and 731 is 146, so the tile is
        // left as it was. The return comes before traceEventStart, so no traceEventEnd is owed.
        if ((dirty and 731) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                699646206,
                dirty,
                -1,
                "androidx.compose.foundation.lazy.grid.items.<anonymous> (LazyGridDsl.kt:461)",
            )
        }
        // Throws if index is outside items, so items must be the same list the grid was sized
        // from.
        val file = this.items[index]
        // Opened here and closed after FileGridTile. Each remember block below sits in its own
        // keyed group, and the keys and order must stay stable across recompositions because each
        // rememberedValue reads the slot at the current position.
        composer.startReplaceableGroup(-1176591646)
        val favoriteKey = file.absolutePath
        val favoriteTick = this.favTickDelegate.fileManagerScreenLambda114()
        composer.startReplaceableGroup(-1839072839)
        // Uses or rather than || so both changed calls always run. Each one stores its input in
        // its own slot, and short-circuiting would leave slots unread and shift the later ones;
        // the same holds for every key list below.
        val cacheInvalidated =
            composer.changed(favoriteKey) or composer.changed(favoriteTick)
        var isFavorite = composer.rememberedValue()
        // Composer.Empty marks a slot with no value yet, so the first composition always queries
        // FavoritesStore. After that, a new path or a different favoriteTick forces a fresh
        // lookup; ToggleFavoriteAction is given the same favTickDelegate.
        if (cacheInvalidated || isFavorite == Composer.Empty) {
            val favStore = FavoritesStore
            isFavorite = favStore.isFavorite(this.context, file.absolutePath)
            composer.updateRememberedValue(isFavorite)
        }
        val isFav = isFavorite as Boolean
        composer.endReplaceableGroup()
        val selection = this.selectionModeDelegate.fileManagerScreenLambda35()
        // Matched by absolutePath, the same string the favorite lookup uses as its key.
        val selected = this.selectedPathsDelegate.fileManagerScreenLambda38().contains(file.absolutePath)
        composer.startReplaceableGroup(-1839059555)
        // Only pickMode and the file instance key this action, so the delegates it captures stay
        // the ones it was built with until one of those two changes.
        val onClickInputsChanged =
            composer.changed(this.pickMode) or composer.changedInstance(file)
        var onClickAction = composer.rememberedValue()
        if (onClickInputsChanged || onClickAction == Composer.Empty) {
            onClickAction =
                ClickAction(
                    pickMode,
                    file,
                    this.selectionModeDelegate,
                    this.selectedPathsDelegate,
                    this.showMenuForDelegate,
                )
            composer.updateRememberedValue(onClickAction)
        }
        val onClick = onClickAction as () -> Unit
        composer.endReplaceableGroup()
        composer.startReplaceableGroup(-1839040245)
        val onSelectInputsChanged = composer.changedInstance(file)
        var selectAction = composer.rememberedValue()
        if (onSelectInputsChanged || selectAction == Composer.Empty) {
            selectAction = SelectAction(file, this.selectedPathsDelegate)
            composer.updateRememberedValue(selectAction)
        }
        val onSelect = selectAction as () -> Unit
        composer.endReplaceableGroup()
        composer.startReplaceableGroup(-1839030493)
        // Keyed on the file and on the picking, scope, extension, list-state and onPick inputs.
        // History and the navigation, listing and sorting delegates are captured but are not keys,
        // so the action keeps the instances it was built with until a key changes.
        val onOpenInputsChanged =
            composer.changedInstance(file) or
                composer.changed(this.pickMode) or
                composer.changedInstance(this.pickPrefs) or
                composer.changedInstance(this.scope) or
                composer.changed(this.pickDirMode) or
                composer.changedInstance(this.lowerExts) or
                composer.changed(this.listState) or
                composer.changed(this.onPick)
        var openAction = composer.rememberedValue()
        if (onOpenInputsChanged || openAction == Composer.Empty) {
            openAction = OpenAction(
                file,
                pickMode,
                pickPrefs,
                onPick,
                history,
                scope,
                cancellingNavigationDelegate,
                currentDirDelegate,
                shownRootDelegate,
                currentRootDelegate,
                listingJobDelegate,
                listState,
                pickDirMode,
                lowerExts,
                showHiddenDelegate,
                sortByDelegate,
                sortDescDelegate,
                entriesDelegate,
            )
            composer.updateRememberedValue(openAction)
        }
        val onOpen = openAction as () -> Unit
        composer.endReplaceableGroup()
        composer.startReplaceableGroup(-1839014467)
        val onShowMenuInputsChanged = composer.changedInstance(file)
        var showMenuAction = composer.rememberedValue()
        if (onShowMenuInputsChanged || showMenuAction == Composer.Empty) {
            showMenuAction = ShowMenuAction(file, this.showMenuForDelegate)
            composer.updateRememberedValue(showMenuAction)
        }
        val onShowMenu = showMenuAction as () -> Unit
        composer.endReplaceableGroup()
        // Compared with File equals, which goes by pathname, so a separate File object for the
        // same path still opens the menu on this tile.
        val menuShown = this.showMenuForDelegate.fileManagerScreenLambda26() == file
        composer.startReplaceableGroup(-1839010243)
        // Has no key inputs, so this action is built once per slot and keeps the
        // showMenuForDelegate it first saw.
        var hideMenuAction = composer.rememberedValue()
        if (hideMenuAction == Composer.Empty) {
            hideMenuAction = HideMenuAction(this.showMenuForDelegate)
            composer.updateRememberedValue(hideMenuAction)
        }
        val onCloseMenu = hideMenuAction as () -> Unit
        composer.endReplaceableGroup()
        composer.startReplaceableGroup(-1839006496)
        val onToggleSelectionInputsChanged = composer.changedInstance(file)
        var toggleSelectionAction = composer.rememberedValue()
        if (onToggleSelectionInputsChanged || toggleSelectionAction == Composer.Empty) {
            toggleSelectionAction =
                ToggleSelectionAction(
                    file,
                    this.selectionModeDelegate,
                    this.selectedPathsDelegate,
                    this.showMenuForDelegate,
                )
            composer.updateRememberedValue(toggleSelectionAction)
        }
        val onToggleSelection = toggleSelectionAction as () -> Unit
        composer.endReplaceableGroup()
        composer.startReplaceableGroup(-1838998414)
        val onRenameInputsChanged = composer.changedInstance(file)
        var renameAction = composer.rememberedValue()
        if (onRenameInputsChanged || renameAction == Composer.Empty) {
            renameAction =
                RenameAction(
                    file,
                    this.renameTargetDelegate,
                    this.showMenuForDelegate,
                )
            composer.updateRememberedValue(renameAction)
        }
        val onRename = renameAction as () -> Unit
        composer.endReplaceableGroup()
        composer.startReplaceableGroup(-1838995756)
        val onCutInputsChanged = composer.changedInstance(file)
        var cutAction = composer.rememberedValue()
        if (onCutInputsChanged || cutAction == Composer.Empty) {
            cutAction =
                CutAction(
                    file,
                    this.clipboardFilesDelegate,
                    this.isCutOperationDelegate,
                    this.showMenuForDelegate,
                )
            composer.updateRememberedValue(cutAction)
        }
        val onCut = cutAction as () -> Unit
        composer.endReplaceableGroup()
        composer.startReplaceableGroup(-1838992077)
        val onCopyInputsChanged = composer.changedInstance(file)
        var copyAction = composer.rememberedValue()
        if (onCopyInputsChanged || copyAction == Composer.Empty) {
            copyAction =
                CopyAction(
                    file,
                    this.clipboardFilesDelegate,
                    this.isCutOperationDelegate,
                    this.showMenuForDelegate,
                )
            composer.updateRememberedValue(copyAction)
        }
        val onCopy = copyAction as () -> Unit
        composer.endReplaceableGroup()
        composer.startReplaceableGroup(-1838988365)
        val onSelectEntryInputsChanged = composer.changedInstance(file)
        var selectEntryAction = composer.rememberedValue()
        if (onSelectEntryInputsChanged || selectEntryAction == Composer.Empty) {
            selectEntryAction =
                SelectEntryAction(
                    file,
                    this.selectedEntryDelegate,
                    this.showMenuForDelegate,
                )
            composer.updateRememberedValue(selectEntryAction)
        }
        val onSelectEntry = selectEntryAction as () -> Unit
        composer.endReplaceableGroup()
        composer.startReplaceableGroup(-1838984818)
        // context is a key here because ToggleFavoriteAction receives it; the blocks keyed only on
        // file follow the same capture rule as onClick.
        val onFavoriteInputsChanged =
            composer.changedInstance(this.context) or composer.changedInstance(file)
        var favoriteAction = composer.rememberedValue()
        if (onFavoriteInputsChanged || favoriteAction == Composer.Empty) {
            favoriteAction =
                ToggleFavoriteAction(
                    context,
                    file,
                    this.favTickDelegate,
                    this.showMenuForDelegate,
                )
            composer.updateRememberedValue(favoriteAction)
        }
        val onFavoriteToggle = favoriteAction as () -> Unit
        composer.endReplaceableGroup()
        composer.startReplaceableGroup(-1838964266)
        val onPropertiesInputsChanged = composer.changedInstance(file)
        var propertiesAction = composer.rememberedValue()
        if (onPropertiesInputsChanged || propertiesAction == Composer.Empty) {
            propertiesAction =
                PropertiesAction(
                    file,
                    this.propertiesTargetDelegate,
                    this.showMenuForDelegate,
                )
            composer.updateRememberedValue(propertiesAction)
        }
        val onProperties = propertiesAction as () -> Unit
        composer.endReplaceableGroup()
        // Hands the tile its state and twelve callbacks in a fixed positional order. Swapping two
        // of these same-typed lambdas would still compile but would wire the wrong action to a
        // tile event.
        FileGridTile(
            file,
            selection,
            selected,
            onClick,
            onSelect,
            onOpen,
            onShowMenu,
            menuShown,
            onCloseMenu,
            isFav,
            onToggleSelection,
            onRename,
            onCut,
            onCopy,
            onSelectEntry,
            onFavoriteToggle,
            onProperties,
            composer,
            100663296,
            0,
            0,
        )
        // Closes the group opened before the file lookup; it must pair with that start or the
        // groups that follow go out of step.
        composer.endReplaceableGroup()
        // Ends the trace section started above, matching the same isTraceInProgress check.
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
