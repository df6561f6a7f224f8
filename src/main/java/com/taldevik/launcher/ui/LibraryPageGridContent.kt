/*
 * Picks the empty-state message, the sign-in store and the callbacks for the library page, then
 * hands them all to LibraryGrid as positional arguments. The callbacks write LibraryView.source or
 * the caller's MutableState holders (cycled, addingSoundtrack, savedDialog) instead of returning
 * values. Most lambdas are remembered, so LibraryGrid gets the same instances across
 * recompositions unless their keys change.
 */
package com.taldevik.launcher.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusManager
import com.taldevik.launcher.R
import com.taldevik.launcher.frontend.SoundtrackIndex
import com.taldevik.launcher.stores.Store

@Composable
internal fun LibraryPageGridContent(
    visible: List<LibraryEntry>,
    listUninstalled: Boolean,
    open: String?,
    soundMode: Boolean,
    all: List<LibraryEntry>,
    source: String,
    q: String,
    state: FrontEndState,
    actions: FrontEndActions,
    grid: LazyGridState,
    split: Int,
    sources: List<String>,
    sizesPending: Boolean,
    syncing: List<Pair<Store, String>>,
    setShowUninstalled: (Boolean) -> Unit,
    hiddenUninstalled: Int,
    preview: LibraryPreview,
    ctx: Context,
    focusManager: FocusManager,
    onSelect: (String) -> Unit,
    shownHits: List<SoundtrackIndex.Hit>,
    playHit: (SoundtrackIndex.Hit) -> Unit,
    concealed: (LibraryEntry) -> Boolean,
    signInChips: Set<String>,
    cycled: MutableIntState,
    addingSoundtrack: MutableState<Boolean>,
    savedDialog: MutableState<Boolean>,
) {
    val count = visible.size
    // While the shortcut picker is open, LibraryGrid gets null here instead of listUninstalled.
    val showUninstalled: Boolean? = if (state.shortcutPicker) null else listUninstalled
    val hasOpen = open != null
    // Sound mode with no soundtracks gives soundtracks_empty, and "collection" with a blank query
    // gives the collections message. Outside sound mode, an empty library under "all" gives
    // games_empty. Every other case falls back to nothing-matches.
    var empty = R.string.stores_nothing_matches
    if (soundMode) {
        if (all.isEmpty()) {
            empty = R.string.soundtracks_empty
        } else if (source == "collection" && q.isEmpty()) {
            empty = R.string.soundtracks_collections_empty
        }
    } else if (all.isEmpty() && source == "all") {
        empty = R.string.games_empty
    }
    // An expired account only gets a sign-in chip while none of its games are listed.
    val signInStore = Store.byId(source)?.takeIf { store ->
        store.id in signInChips &&
            (
                preview == LibraryPreview.SIGNED_OUT ||
                    storeAccount(store) != StoreAccount.EXPIRED ||
                    all.none { it.source == store.id }
                )
    }
    // With no keys, one lambda instance lasts for the whole composition.
    val setSource = remember { { id: String -> LibraryView.source = id } }
    val cycleSource =
        remember(sources, source) {
            { step: Int ->
                val options = listOf("all") + sources
                LibraryView.source =
                    options[(options.indexOf(source).coerceAtLeast(0) + step + options.size) % options.size]
                // Counts each cycle so the caller can react to it.
                cycled.intValue = cycled.intValue + 1
            }
        }
    val select =
        remember(preview, ctx, focusManager, onSelect) {
            { id: String ->
                if (preview != LibraryPreview.OFF) {
                    Toast.makeText(ctx, R.string.dev_preview_read_only, Toast.LENGTH_SHORT).show()
                } else {
                    // Focus is cleared with force before the selection is passed on.
                    focusManager.clearFocus(true)
                    onSelect(id)
                }
            }
        }
    // A no-op toggle handed to LibraryGrid.
    val ignoreToggle = remember { { _: Boolean -> } }
    val addSoundtrack = remember { { addingSoundtrack.value = true } }
    val openSaved = remember { { savedDialog.value = true } }
    // The wall tiles are built only when this lambda is invoked. Concealed entries and entries
    // that give no art are dropped first.
    val tiles =
        remember(all, concealed) {
            { wallTiles(all.filterNot(concealed).mapNotNull { entryArt(it, true) }) }
        }
    LibraryGrid(
        state,
        actions,
        grid,
        visible,
        split,
        count,
        sources,
        source,
        sizesPending,
        syncing,
        showUninstalled,
        setShowUninstalled,
        hiddenUninstalled,
        setSource,
        cycleSource,
        select,
        ignoreToggle,
        hasOpen,
        soundMode,
        empty,
        addSoundtrack,
        openSaved,
        shownHits,
        playHit,
        signInStore,
        tiles,
    )
}
