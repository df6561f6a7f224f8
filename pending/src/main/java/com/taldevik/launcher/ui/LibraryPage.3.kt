package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.taldevik.launcher.R
import com.taldevik.launcher.frontend.SoundtrackIndex
import com.taldevik.launcher.session.SessionPrefs
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreSizes
import com.taldevik.launcher.stores.gamejolt.GameJoltCollections
import com.taldevik.launcher.stores.itch.ItchCollections
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun readSoundtrackAdding(state: MutableState<Boolean>): Boolean = state.value

internal fun writeSoundtrackAdding(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readShowUninstalled(state: MutableState<Boolean>): Boolean = state.value

private fun writeShowUninstalled(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readCollectionPick(state: MutableState<Pair<String, Boolean>>): Pair<String, Boolean> = state.value

private fun onShowUninstalledChange(
    context: Context,
    collectionPick: MutableState<Pair<String, Boolean>>,
    showUninstalled: MutableState<Boolean>,
    show: Boolean
) {
    // An API store keeps the choice beside its selected collection; other libraries persist it.
    val selected = when (LibraryView.source) {
        Store.ITCH.id -> ItchCollections.selected
        Store.GAMEJOLT.id -> GameJoltCollections.selected
        else -> null
    }
    // With an itch or GameJolt collection selected, the choice is kept only in the pick and is not
    // written to SessionPrefs.
    if (selected != null) {
        writeCollectionPick(collectionPick, selected to show)
    } else {
        writeShowUninstalled(showUninstalled, show)
        SessionPrefs.setLibraryShowUninstalled(context, show)
    }
}

private fun playHit(scope: CoroutineScope, context: Context, hit: SoundtrackIndex.Hit) {
    // Hits without game files are skipped, and nothing is launched for them.
    val gameFiles = hit.game.gameFiles ?: return
    scope.launch {
        playSoundtrackHit(context, hit, gameFiles)
    }
}

private fun readSortBySize(state: MutableState<Boolean>): Boolean = state.value

internal fun writeSortBySize(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/** The known size of [entry]: the measured on-disk size for an installed store item,
 *  the folder size for local game files, the store's listed size otherwise. */
private fun sizeOf(measured: Set<String>, entry: LibraryEntry): Long? {
    // Checks run in order: a measured on-disk size wins over the folder size, which wins over the
    // listed size. A known entry whose size is not yet recorded gives null, and an entry with none
    // of a store key, game files or item gives 0.
    val storeKey = entry.storeKey
    return if (storeKey != null && entry.installed && measured.contains(storeKey)) {
        StoreSizes.onDisk[storeKey]
    } else if (entry.game?.gameFiles != null) {
        FolderSizes.known[entry.game.gameFiles.path]
    } else if (entry.item != null) {
        // A listed size of zero or less counts as unknown, so it gives null rather than 0.
        StoreSizes.size(entry.item).takeIf { it > 0L }
    } else {
        0L
    }
}

private fun readSizesRequested(state: MutableState<Boolean>): Boolean = state.value

private fun writeSizesRequested(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/** Whether a size for [entry] is still being worked out. */
private fun sizeComing(measured: Set<String>, pending: Set<String>, entry: LibraryEntry): Boolean {
    // Follows the same branch order as sizeOf, so the "coming" state matches whichever size source
    // sizeOf would read.
    return if (entry.storeKey != null && entry.storeKey in measured) {
        entry.storeKey in pending
    } else if (entry.game?.gameFiles != null) {
        // Entries with local game files report as coming whether or not FolderSizes already holds
        // their size.
        true
    } else if (entry.item != null) {
        StoreSizes.coming(entry.item)
    } else {
        false
    }
}

private fun readEntries(state: MutableState<List<LibraryEntry>>): List<LibraryEntry> = state.value

private fun updateEntriesUnlessBusy(
    adding: Boolean,
    next: List<LibraryEntry>,
    state: MutableState<List<LibraryEntry>>
) {
    // While a soundtrack is being added, new entries are dropped rather than queued, so the list
    // stays as it was.
    if (!adding) writeEntries(state, next)
}

private fun selectSectionName(onSelectSection: (String) -> Unit, soundtracks: Boolean) {
    // Callers match on these exact section keys.
    onSelectSection(if (soundtracks) "soundtracks" else "games")
}

private fun readSearchOpen(state: MutableState<Boolean>): Boolean = state.value

private fun writeSearchOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSearchQuery(state: MutableState<String>): String = state.value

internal fun readFocusedIndex(state: MutableIntState): Int = state.intValue

private fun onSoundtrackAdded(actions: FrontEndActions, adding: MutableState<Boolean>, dir: File) {
    // The flag is cleared before the callback, so entries written from then on are no longer held
    // back.
    writeSoundtrackAdding(adding, false)
    actions.onSoundtrackAdded(dir)
}

@Composable
private fun LibraryEmpty(state: FrontEndState, actions: FrontEndActions, modifier: Modifier) {
    val narrow = LocalNarrowPane.current
    Column(
        modifier.padding(horizontal = if (narrow) 16.dp else 22.dp, vertical = if (narrow) 12.dp else 18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Rise(0) {
            PageHeader(stringResource(R.string.rail_games)) {
                LibraryEmptyHeaderContent(state)
            }
        }
        Rise(1) {
            Note(stringResource(
                if (state.shortcutPicker && state.shortcutLibraryScanning)
                    R.string.game_shortcut_scanning
                else
                    R.string.games_empty,
            ))
        }
        // Actions are hidden in shortcut-picker mode, but the folder actions below still show.
        if (!state.shortcutPicker) Rise(2) {
            Actions {
                LibraryEmptyActionsContent(state, actions)
            }
        }
        Box(Modifier.padding(top = 12.dp)) {
            GameFileFolderActions(state, actions, true)
        }
    }
}
