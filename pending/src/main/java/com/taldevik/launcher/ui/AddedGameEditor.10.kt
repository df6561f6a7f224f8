package com.taldevik.launcher.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R
import com.taldevik.launcher.frontend.AddedGameArt
import com.taldevik.launcher.frontend.SteamGridDb
import kotlinx.coroutines.launch

@Composable
private fun SgdbSearchDialog(
    target: ArtTarget,
    slot: AddedGameArt.Slot,
    state: AddedGameArt.SlotState?,
    onBack: () -> Unit,
    onDismiss: () -> Unit,
    onPick: (AddedGameArt.Option) -> Unit,
) {
    val context = LocalContext.current.applicationContext
    val colors = MaterialTheme.colorScheme
    val scope = rememberCoroutineScope()
    val shown = rememberShown(onBack)
    // Back only sets the shown state to false. onBack is passed to rememberShown and is not called
    // here.
    val back: () -> Unit = remember(shown) { { shown.targetState = false } }
    val query = remember { mutableStateOf(target.name) }
    val matches = remember { mutableStateOf<List<SteamGridDb.Game>?>(null) }
    val picked = remember { mutableStateOf<SteamGridDb.Game?>(null) }
    val images = remember { mutableStateOf<List<AddedGameArt.Option>>(emptyList()) }
    val busy = remember { mutableStateOf(true) }
    val status = remember { mutableStateOf(SteamGridDb.Status.OK) }
    // Recomputed when the slot state changes, so the selection mark follows a new pick.
    val chosenRef = remember(state) { target.chosenRef(context, slot) }
    val artLabel = slot.label()
    // Loads the SteamGridDB images of one game for this slot
    val showImages: (SteamGridDb.Game) -> Unit = remember(slot, scope, context) {
        { game ->
            picked.value = game
            // Clears the previous game's options first, so they are not shown while the new ones
            // load.
            images.value = emptyList()
            busy.value = true
            scope.launch {
                val result = SteamGridDb.images(context, game, slot)
                status.value = result.status
                images.value = result.options
                busy.value = false
            }
        }
    }
    val search: () -> Unit = remember(scope, context, showImages) {
        {
            busy.value = true
            // Clearing the pick brings the match list back into view for the new results.
            picked.value = null
            scope.launch {
                val result = SteamGridDb.searchGames(context, query.value)
                status.value = result.status
                matches.value = result.games
                busy.value = false
                // A single match opens its images at once, skipping the one-row list.
                result.games.singleOrNull()?.let(showImages)
            }
        }
    }
    // Searches once on first composition, using the target's name as the starting query.
    LaunchedEffect(Unit) { search() }

    val focusRequester = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    val dismissFocus: () -> Unit = remember(focusManager, keyboard) {
        {
            focusManager.clearFocus()
            keyboard?.hide()
        }
    }
    val inKeyboardMode = LocalInputModeManager.current.inputMode == InputMode.Keyboard
    // Runs again whenever the picked game, match count, image count or busy flag changes, so focus
    // moves to the first row or option once a load ends. It does this only in keyboard mode, and
    // only when there is something to focus.
    LaunchedEffect(picked.value?.id, matches.value?.size, images.value.size, busy.value) {
        val hasTarget = if (picked.value != null) {
            images.value.isNotEmpty()
        } else {
            matches.value?.isNotEmpty() == true
        }
        if (inKeyboardMode && !busy.value && hasTarget) focusSoon { focusRequester }
    }

    AppDialog(
        shown,
        back,
        "sgdbSearch",
        false,
        Modifier.pointerInput(Unit) { detectTapGestures(onTap = { dismissFocus() }) },
        460.dp,
    ) {
        DialogTitleRow(stringResource(R.string.art_sgdb_title, artLabel), { onDismiss() }) {
            IconButton(onClick = back) {
                Icon(Icons.Filled.ArrowBack, contentDescription = null, tint = colors.onSurfaceVariant)
            }
        }
        OutlinedTextField(
            value = query.value,
            onValueChange = { query.value = it },
            modifier = Modifier.fillMaxWidth().focusGlide(),
            label = { Text(stringResource(R.string.art_sgdb_query)) },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { dismissFocus(); search() }),
            singleLine = true,
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = (LocalConfiguration.current.screenHeightDp * 0.6f).dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            if (status.value != SteamGridDb.Status.OK) {
                SgdbNote(status.value)
            }
            val chosen = picked.value
            val resultMatches = matches.value.orEmpty()
            if (chosen == null) {
                resultMatches.forEachIndexed { i, game ->
                    key(game.id) {
                        PickerRow(
                            iconFile = null, label = game.name, design = null,
                            selected = false, configured = false,
                            isFirst = false, isLast = false,
                            firstItemFocusRequester = if (i == 0) focusRequester else null,
                            onClick = { dismissFocus(); showImages(game) },
                        )
                    }
                }
                // Shows "none" only after a search has returned (matches non-null), finished and
                // succeeded. A failed status is covered by SgdbNote instead.
                if (matches.value != null && resultMatches.isEmpty() && !busy.value &&
                    status.value == SteamGridDb.Status.OK) {
                    Text(
                        text = stringResource(R.string.art_sgdb_none),
                        color = colors.onSurfaceVariant,
                        fontSize = 12.sp,
                        modifier = Modifier.padding(start = 2.dp, top = 4.dp),
                    )
                }
            } else {
                Text(
                    text = chosen.name,
                    color = colors.onSurfaceVariant,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(start = 2.dp, top = 4.dp),
                )
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    images.value.forEachIndexed { i, option ->
                        key(option.full) {
                            // Marks an option only when the slot holds a chosen image and its full
                            // reference equals chosenRef.
                            val sel = state?.chosen == true && option.full == chosenRef
                            ArtOption(slot, option, sel,
                                if (i == 0) focusRequester else null,
                                artSourceLabel("sgdb") + " " + artLabel,
                            ) { onPick(option) }
                        }
                    }
                }
                if (images.value.isEmpty() && !busy.value && status.value == SteamGridDb.Status.OK) {
                    Text(
                        text = stringResource(R.string.art_sgdb_none),
                        color = colors.onSurfaceVariant,
                        fontSize = 12.sp,
                        modifier = Modifier.padding(start = 2.dp, top = 4.dp),
                    )
                }
                // Offered only with two or more matches. A single match was opened automatically,
                // so returning would show the same lone row.
                if (resultMatches.size > 1) {
                    PickerRow(
                        iconFile = null, label = stringResource(R.string.art_sgdb_other_games), design = null,
                        onClick = { dismissFocus(); picked.value = null },
                    )
                }
            }
            if (busy.value) {
                LinearProgressIndicator(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 8.dp),
                )
            }
        }
    }
}
