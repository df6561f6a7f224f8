package com.taldevik.launcher.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.taldevik.launcher.R
import com.taldevik.launcher.frontend.AddedGameArt
import com.taldevik.launcher.frontend.AddedGames
import com.taldevik.launcher.session.SessionPrefs
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun AddedGameEditor(
    request: EditRequest,
    onBack: () -> Unit,
    onClose: () -> Unit,
    onChanged: () -> Unit,
    onRemove: (String, Long, String) -> Unit,
) {
    val context = LocalContext.current
    val app = context.applicationContext
    val colorScheme = MaterialTheme.colorScheme
    val scope = rememberCoroutineScope()
    val shown = rememberShown(onClose)
    // Closing goes through shown's target state rather than calling onClose directly.
    val dismiss: () -> Unit = remember(shown) { { shown.targetState = false } }
    val folder = request.folder
    // Bumped after every write so the game, its art and the logo position are read again.
    var reload by remember { mutableIntStateOf(0) }
    var game by remember { mutableStateOf<AddedGames.Game?>(null) }
    var arts by remember { mutableStateOf<List<AddedGameArt.SlotState>>(emptyList()) }
    // Null means not loaded yet or no game found for the folder, as distinct from a folder with no
    // ranked exes.
    var ranked by remember { mutableStateOf<List<File>?>(null) }
    var openTarget by remember { mutableStateOf(request.openTarget) }
    var armed by remember { mutableStateOf(false) }
    // Which text field is open: "name", "launch" or "start".
    var textField by remember { mutableStateOf<String?>(null) }
    var exePicker by remember { mutableStateOf(false) }
    var chooseSlot by remember { mutableStateOf<AddedGameArt.Slot?>(null) }
    var positioning by remember { mutableStateOf(false) }
    // Keyed on the app id only, so a reload that leaves the id unchanged keeps the same target.
    // The logo position is still re-read through reload.
    val target = remember(game?.appId) { game?.let { ArtTarget.of(it) } }
    val position = rememberLogoPosition(target, reload)
    var busy by remember { mutableStateOf(false) }

    // Also runs once on open with reload at 0. A missing game leaves ranked null and arts empty.
    LaunchedEffect(reload) {
        withContext(Dispatchers.IO) {
            val found = AddedGames.find(app, folder)
            game = found
            ranked = found?.let { AddedGames.rankExes(it.folder) }
            arts = found?.let { AddedGameArt.slots(app, it) } ?: emptyList()
        }
    }
    // An armed confirmation resets itself after 4 seconds.
    LaunchedEffect(armed) {
        if (armed) {
            delay(4000)
            armed = false
        }
    }
    // Runs a write off the main thread, then reloads and reports the change.
    val save: (() -> Unit) -> Unit = { write ->
        scope.launch {
            withContext(Dispatchers.IO) { write() }
            reload++
            onChanged()
        }
    }
    val first = remember { FocusRequester() }
    LaunchedEffect(Unit) { focusWithinFrames({ false }, { first }) }

    val preview = request.preview
    AppDialog(shown, dismiss, "gameEditor", false, width = 460.dp) {
        EditorBody(
            request = request,
            preview = preview,
            game = game,
            colorScheme = colorScheme,
            first = first,
            position = position,
            ranked = ranked,
            arts = arts,
            openTarget = openTarget,
            armed = armed,
            busy = busy,
            folder = folder,
            app = app,
            save = save,
            onBack = onBack,
            onDismiss = dismiss,
            onRemove = onRemove,
            onEditText = { textField = it },
            onPickExe = { exePicker = true },
            onChooseArt = { chooseSlot = it },
            onPosition = { positioning = true },
            onArm = { armed = it },
        )
    }

    val name = game?.name ?: preview.name
    // A name equal to the current default is stored as empty, so the shown name keeps following
    // the game's own name. An empty stored name also pre-fills the dialog with that default.
    when (textField) {
        "name" -> TextEntryDialog(
            stringResource(R.string.edit_name),
            SessionPrefs.addedGameName(context, folder).ifEmpty { name },
            { textField = null },
            { text -> save { SessionPrefs.setAddedGameName(app, folder, if (text == name) "" else text) } },
        )
        "launch" -> TextEntryDialog(
            stringResource(R.string.edit_launch_options),
            game?.launchOptions ?: preview.launchOptions,
            { textField = null },
            { text -> save { AddedGames.setLaunchOptions(app, folder, text) } },
        )
    }

    // Until the first load finishes, or when no game is found for the folder, the start-in, exe,
    // art and logo dialogs are not composed at all. The name and launch dialogs above fall back to
    // the preview, so they work before that.
    val current = game ?: return
    if (textField == "start") {
        TextEntryDialog(
            stringResource(R.string.edit_start_in),
            hostPath(context, current),
            { textField = null },
            { path ->
                scope.launch {
                    // Busy stays set while the write runs, and the reload is bumped only after the
                    // write finishes.
                    busy = true
                    withContext(Dispatchers.IO) { AddedGames.setStartIn(app, folder, current, path) }
                    busy = false
                    reload++
                    onChanged()
                }
            },
        )
    }
    if (exePicker) {
        ExePickerDialog(
            title = stringResource(R.string.games_pick_exe_title),
            folder = current.folder,
            onPick = { exe ->
                scope.launch {
                    busy = true
                    withContext(Dispatchers.IO) { AddedGames.setExe(app, folder, exe) }
                    openTarget = null
                    busy = false
                    reload++
                    onChanged()
                }
            },
            onDismiss = { exePicker = false },
        )
    }
    chooseSlot?.let { slot ->
        ArtChooserDialog(
            ArtTarget.of(current),
            slot,
            arts.firstOrNull { it.slot == slot },
            { chooseSlot = null },
            {
                // Clears the chooser first, then closes the whole editor.
                chooseSlot = null
                dismiss()
            },
            {
                reload++
                onChanged()
            },
        )
    }
    // Positioning also needs a target and a loaded position. Until both exist the flag can be set
    // with nothing shown.
    if (positioning && target != null && position != null) {
        LogoPositionHost(
            target,
            arts,
            position,
            { positioning = false },
            {
                positioning = false
                dismiss()
            },
            {
                reload++
                onChanged()
            },
        )
    }
}
