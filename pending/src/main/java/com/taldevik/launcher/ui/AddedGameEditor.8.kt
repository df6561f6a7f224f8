package com.taldevik.launcher.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.taldevik.launcher.R
import com.taldevik.launcher.frontend.AddedGameArt
import com.taldevik.launcher.frontend.SteamGridDb
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
private fun ArtChooserDialog(
    target: ArtTarget, slot: AddedGameArt.Slot, state: AddedGameArt.SlotState,
    onDismiss: () -> Unit, onBrowse: () -> Unit, onRemove: () -> Unit,
) {
    val context = LocalContext.current
    val appContext = context.applicationContext
    val scheme = MaterialTheme.colorScheme
    val scope = rememberCoroutineScope()
    // Closing animates the dialog out; onDismiss runs once it has gone.
    val shown = rememberShown(onDismiss)
    val close: () -> Unit = remember(shown) { { shown.targetState = false } }
    // Null until the art options for this slot have been looked up.
    val options = remember<MutableState<List<AddedGameArt.Option>?>> { mutableStateOf(null) }
    val sgdbStatus = remember { mutableStateOf(SteamGridDb.Status.OK) }
    // Whether the image file picker is open.
    val pickingFile = remember { mutableStateOf(false) }
    // Whether the SteamGridDB search dialog is open.
    val showSgdb = remember { mutableStateOf(false) }
    // Reference of the art this slot currently shows.
    val chosen = remember(state) { target.chosenRef(appContext, slot) }

    val slotLabel = label(slot)
    // Runs again only if the slot changes. The lookup runs on the IO dispatcher. A null result
    // becomes an empty list with SERVER status, which makes the SteamGridDB row do nothing.
    LaunchedEffect(slot) {
        val choices = withContext(Dispatchers.IO) { findArtChoices(target, appContext, slot) }
        options.value = choices?.options ?: emptyList()
        sgdbStatus.value = choices?.sgdb ?: SteamGridDb.Status.SERVER
    }

    // Move focus into the dialog once the options have loaded.
    val browseFocus = remember { FocusRequester() }
    val loaded = options.value != null
    // Keyed on loaded, so it runs once when the dialog opens and again when the options arrive.
    LaunchedEffect(loaded) { focusWithinFrames({ false }) { browseFocus } }

    // Applies the picked art, then closes the dialog.
    val pick: (AddedGameArt.Option) -> Unit = remember(scope, target, appContext, slot, onRemove, close) {
        { option ->
            scope.launch {
                // An option with removesStyle takes the same path as restoring the default art, so
                // nothing is rebaked.
                if (option.removesStyle) onRemove()
                else rebakeArt(appContext, slot) { applyPickedArt(appContext, slot, option) }
                // Runs only after the rebake or removal has returned, so the dialog closes on the
                // applied art.
                close()
            }
        }
    }

    AppDialog(shown, close, "artChooser", false, width = 460.dp) {
        LazyColumn(
            Modifier.fillMaxWidth().heightIn(max = 480.dp).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            item {
                BigText(
                    slotLabel,
                    color = scheme.onSurface,
                )
            }
            // Option paths serve as list keys and must be unique, because LazyColumn rejects
            // duplicate keys.
            when (val o = options.value) {
                null -> item { BodyText("Looking for art…") }
                else -> items(o, key = { it.path }) { option ->
                    val row = Modifier.fillMaxWidth().clickable { pick(option) }.padding(12.dp)
                    Row(row, verticalAlignment = Alignment.CenterVertically) {
                        BodyText(option.name, Modifier.weight(1f))
                        // The label follows chosen, which is recomputed whenever the slot state
                        // changes.
                        if (option.path == chosen)
                            BodyText("Shown", color = scheme.primary, maxLines = 1)
                    }
                }
            }
            item {
                val rowMod = Modifier
                    .fillMaxWidth()
                    .focusRequester(browseFocus)
                    .clickable { pickingFile.value = true }
                    .padding(12.dp)
                Row(rowMod, verticalAlignment = Alignment.CenterVertically) {
                    BodyText("Browse for a file…", Modifier.weight(1f), maxLines = 1)
                }
            }
            item {
                val row = Modifier.fillMaxWidth().clickable {
                    // With no key, the tap goes to onBrowse instead. With SERVER status the tap is
                    // ignored. Any other status opens the search dialog.
                    when (sgdbStatus.value) {
                        SteamGridDb.Status.NO_KEY -> onBrowse()
                        SteamGridDb.Status.SERVER -> Unit
                        else -> showSgdb.value = true
                    }
                }.padding(12.dp)
                Row(row, verticalAlignment = Alignment.CenterVertically) {
                    BodyText("Search SteamGridDB…", Modifier.weight(1f))
                }
            }
            // Offered only when the slot holds custom art.
            if (state == AddedGameArt.SlotState.CUSTOM) item {
                val remove = Modifier.fillMaxWidth().clickable {
                    scope.launch {
                        onRemove()
                        close()
                    }
                }.padding(12.dp)
                Row(remove, verticalAlignment = Alignment.CenterVertically) {
                    BodyText(
                        "Restore default art",
                        Modifier.weight(1f),
                        maxLines = 1,
                        color = scheme.error
                    )
                }
            }
        }
    }

    // A picked file goes through the same pick as a listed option, so it is rebaked and the
    // chooser closes too.
    if (pickingFile.value) ExePickerDialog(
        title = stringResource(R.string.art_pick_title, slotLabel),
        kind = PickKind.IMAGE,
        onPick = { file ->
            pick(AddedGameArt.Option("file", file.path, file.path))
        },
        onDismiss = { pickingFile.value = false },
    )
    // Shown over this chooser; closing it returns to the list.
    if (showSgdb.value) SgdbSearchDialog(
        target = target,
        slot = slot,
        state = state,
        onDismiss = { showSgdb.value = false },
        onBrowse = {
            showSgdb.value = false
            onBrowse()
        },
        onApply = pick,
    )
}
