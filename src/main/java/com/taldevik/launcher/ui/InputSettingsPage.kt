package com.taldevik.launcher.ui

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.util.DisplayMetrics
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R
import com.taldevik.launcher.input.ControllerPrefs
import com.taldevik.launcher.input.InputAction
import com.taldevik.launcher.input.InputCommand
import com.taldevik.launcher.input.InputControl
import com.taldevik.launcher.input.InputLayoutFile
import com.taldevik.launcher.input.InputLibraries
import com.taldevik.launcher.input.InputLibrary
import com.taldevik.launcher.input.InputRole
import com.taldevik.launcher.input.PhysicalInputBinding
import com.taldevik.launcher.input.SavedInputBindings
import com.taldevik.launcher.input.SavedInputLayout
import com.taldevik.launcher.input.SavedInputProfile
import com.taldevik.launcher.input.inputName
import com.taldevik.launcher.input.newInputId
import com.taldevik.launcher.session.SessionPrefs
import kotlinx.coroutines.launch

/**
 * The input settings: profiles, their controls per role, saved layouts and reuse between
 * profiles, one [InputPage] at a time. Back walks up to the home page, then calls [onBack].
 * [editingSurface] is told while the on-screen layout editor is open, so the host can show the
 * game through it.
 */
@Composable
internal fun InputSettingsPage(
    onBack: () -> Unit,
    onChanged: () -> Unit,
    editingSurface: (Boolean) -> Unit,
) {
    val context = LocalContext.current
    val host = rememberMenuHost()
    val scope = rememberCoroutineScope()
    val library = remember { mutableStateOf(InputLibraries.read(context)) }
    val error = remember { mutableStateOf<String?>(null) }
    val page = remember { mutableStateOf(InputPage.HOME) }
    val profileId = remember { mutableStateOf(library.value.steam) }
    val role = remember { mutableStateOf(InputRole.PRIMARY) }
    val bindingsTab = remember { mutableIntStateOf(0) }
    val naming = remember { mutableStateOf<InputNameRequest?>(null) }
    val confirmation = remember { mutableStateOf<InputConfirmation?>(null) }
    val reuse = remember { mutableStateOf<InputReuseRequest?>(null) }
    val edit = remember { mutableStateOf<InputBindingEdit?>(null) }
    val capture = remember { mutableStateOf(false) }
    val managingLayout = remember { mutableStateOf<SavedInputLayout?>(null) }
    val surface = remember { mutableStateOf(false) }
    val oscMode = remember { mutableStateOf(SessionPrefs.oscMode(context)) }
    val controller = remember { ControllerPrefs.read(context) }
    // A removed profile falls back to the game profile, which always exists.
    val profile = library.value.profiles.firstOrNull { it.id == profileId.value } ?: library.value.profile("game")
    val preset = library.value.preset(profile.binding(role.value))
    val layout = library.value.layout(profile.id, role.value)
    val importer = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri ?: return@rememberLauncherForActivityResult
        scope.launch { importInputLayout(context, role.value, uri, layout, error, profileId, onChanged, library, host, page) }
    }

    val current = edit.value
    if (current != null) {
        // Editing one binding replaces the page until it is saved or left.
        val bindings = library.value.bindings.firstOrNull { it.id == current.preset } ?: preset
        val action = when {
            current.key != null -> bindings.keys.firstOrNull { it.key == current.key }?.action ?: InputAction.Disabled
            current.element != null && current.click -> bindings.clickAction(current.element)
            current.element != null -> bindings.action(current.element)
            else -> bindings.controls[current.control] ?: InputAction.Native(null)
        }
        val title = when {
            current.key != null -> current.key.label
            current.element != null && current.click -> stringResource(R.string.input_click_name, current.element.name)
            current.element != null -> current.element.name
            else -> current.control.label
        }
        InputActionEditor(
            control = current.control,
            current = action,
            title = title,
            onBack = { edit.value = null },
            onSave = { next ->
                if (update(context, onChanged, library, error) { it.withPreset(bindings.withAction(current, next)) }) edit.value = null
            },
            element = current.element,
            subtitle = bindings.name,
            click = current.click,
        )
    } else {
        SettingsPage(
            host = host,
            title = when (page.value) {
                InputPage.HOME -> stringResource(R.string.input_settings)
                InputPage.PROFILE -> profile.name
                InputPage.SOURCE -> "${profile.name} · ${roleLabel(role.value)}"
                InputPage.LAYOUTS -> stringResource(R.string.input_saved_layouts)
                InputPage.REUSE -> stringResource(R.string.input_use_settings_from)
            },
            onBack = {
                when (page.value) {
                    InputPage.HOME -> onBack()
                    InputPage.PROFILE -> go(host, page, InputPage.HOME)
                    InputPage.SOURCE -> go(host, page, InputPage.PROFILE)
                    InputPage.LAYOUTS, InputPage.REUSE -> go(host, page, InputPage.SOURCE)
                }
            },
        ) {
            with(
                InputSettingsPageContent(
                    context, layout, page, host, onChanged, library, error, profile, profileId, naming,
                    controller, role, bindingsTab, confirmation, surface, oscMode, preset, edit, capture,
                    managingLayout, reuse, importer,
                ),
            ) { SettingsPageContent() }
        }
    }

    if (surface.value) {
        // The host learns when editing starts and, through the disposable, when it ends.
        DisposableEffect(Unit) {
            editingSurface(true)
            InputSurfaceEditingDisposable(editingSurface)
        }
        InputSurfaceDialog(
            profile = profile.id,
            onDismiss = { surface.value = false },
            onChanged = {
                library.value = InputLibraries.read(context)
                onChanged()
            },
            role = role.value,
        )
    }
    if (capture.value) {
        InputCaptureDialog(
            onDismiss = { capture.value = false },
            onPick = { key ->
                capture.value = false
                // A captured key starts disabled and opens its editor at once.
                if (update(context, onChanged, library, error) {
                        it.withPreset(preset.copy(keys = preset.keys.filter { binding -> binding.key != key } + PhysicalInputBinding(key, InputAction.Disabled)))
                    }
                ) edit.value = InputBindingEdit(preset.id, InputControl.A, null, key, false)
            },
        )
    }
    naming.value?.let { request -> InputNameDialog(request) { naming.value = null } }
    confirmation.value?.let { request ->
        AlertDialog(
            onDismissRequest = { confirmation.value = null },
            confirmButton = {
                PadTextButton({
                    confirmation.value = null
                    request.action()
                }) { Text(request.title) }
            },
            dismissButton = { PadTextButton({ confirmation.value = null }) { Text(stringResource(R.string.common_cancel)) } },
            title = { Text(request.title) },
            text = { Text(request.detail) },
        )
    }
    reuse.value?.let { request ->
        // Reusing shares the source as it is; making it independent works on a copy.
        AlertDialog(
            onDismissRequest = { reuse.value = null },
            confirmButton = {
                PadTextButton({
                    reuse.value = null
                    request.apply(true)
                }) { Text(stringResource(R.string.input_reuse)) }
            },
            dismissButton = {
                PadTextButton({
                    reuse.value = null
                    request.apply(false)
                }) { Text(stringResource(R.string.input_make_independent)) }
            },
            title = { Text(request.name) },
            // A layout-only request reuses just the layout; otherwise the whole part of the role.
            text = {
                Column {
                    Text(stringResource(R.string.input_reuse_hint))
                    Text(stringResource(R.string.input_independent_hint))
                }
            },
        )
    }
    managingLayout.value?.let { managed ->
        InputLayoutManageDialog(managed, context, onChanged, library, error, naming, confirmation, preset) { managingLayout.value = null }
    }
    error.value?.let { message ->
        AlertDialog(
            onDismissRequest = { error.value = null },
            confirmButton = { PadTextButton({ error.value = null }) { Text(stringResource(R.string.action_ok)) } },
            title = { Text(stringResource(R.string.input_save_failed)) },
            text = { Text(message) },
        )
    }
}

/** [this] bindings with [action] stored where [edit] points: a key, an element click, an element or a control. */
private fun SavedInputBindings.withAction(edit: InputBindingEdit, action: InputAction): SavedInputBindings = when {
    edit.key != null -> copy(keys = keys.map { if (it.key == edit.key) it.copy(action = action) else it })
    edit.element != null && edit.click -> copy(clicks = clicks + (edit.element.id to action))
    edit.element != null -> copy(elements = elements + (edit.element.id to action))
    else -> copy(controls = controls + (edit.control to action))
}

/**
 * Stores [transform] of the latest library and shows the result. A failure shows its message (or
 * the generic save-failed text) in [error]. True when the library was saved.
 */
internal fun update(
    context: Context,
    onChanged: () -> Unit,
    library: MutableState<InputLibrary>,
    error: MutableState<in String>,
    transform: (InputLibrary) -> InputLibrary,
): Boolean = runCatching { InputLibraries.update(context, transform) }
    .onSuccess {
        library.value = it
        onChanged()
    }
    .onFailure { error.value = it.message ?: context.getString(R.string.input_save_failed) }
    .isSuccess

/** Moves the input settings to [target], closing any menu open on [host]. */
internal fun go(host: MenuHost, page: MutableState<InputPage>, target: InputPage) {
    host.open = null
    page.value = target
}

/**
 * Asks for a name, then adds a new profile (a copy of [profile] when [copy], else one based on the
 * game profile) and opens it.
 */
internal fun createProfile(
    profile: SavedInputProfile,
    library: MutableState<InputLibrary>,
    profileId: MutableState<String>,
    context: Context,
    onChanged: () -> Unit,
    error: MutableState<in String>,
    host: MenuHost,
    page: MutableState<InputPage>,
    naming: MutableState<InputNameRequest?>,
    copy: Boolean,
) {
    naming.value = InputNameRequest(
        title = if (copy) R.string.input_copy_profile else R.string.input_create,
        initial = if (copy) profile.name else "",
    ) { name, _, _ ->
        val id = newInputId()
        if (update(context, onChanged, library, error) { it.duplicateProfile(if (copy) profile.id else "game", name, id) }) {
            profileId.value = id
            go(host, page, InputPage.PROFILE)
        }
    }
}

/** Asks for a name for [request]; [onDone] closes the dialog. */
@Composable
private fun InputNameDialog(request: InputNameRequest, onDone: () -> Unit) {
    val host = rememberMenuHost()
    var name by remember(request) { mutableStateOf(request.initial) }
    var source by remember(request) { mutableStateOf(request.source) }
    var share by remember(request) { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDone,
        confirmButton = {
            PadTextButton({
                onDone()
                request.save(inputName(name), source, share)
            }, enabled = name.isNotBlank()) { Text(stringResource(R.string.action_ok)) }
        },
        dismissButton = { PadTextButton(onDone) { Text(stringResource(R.string.action_cancel)) } },
        title = { Text(stringResource(request.title)) },
        text = {
            Column {
                OutlinedTextField(name, { name = it.take(80) }, label = { Text(stringResource(R.string.input_name)) }, singleLine = true)
                if (request.sources.isNotEmpty()) {
                    ChoiceRow(host, "name-source", stringResource(R.string.input_use_settings_from), null, request.sources, source) { source = it }
                }
                if (request.offerSharing) {
                    ToggleRow(host, "name-share", stringResource(R.string.input_reuse), stringResource(R.string.input_reuse_hint), share) { share = it }
                }
            }
        },
    )
}

/** Rename, copy, export or delete one saved layout. */
@Composable
private fun InputLayoutManageDialog(
    layout: SavedInputLayout,
    context: Context,
    onChanged: () -> Unit,
    library: MutableState<InputLibrary>,
    error: MutableState<String?>,
    naming: MutableState<InputNameRequest?>,
    confirmation: MutableState<InputConfirmation?>,
    preset: SavedInputBindings,
    onDone: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val exporter = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { uri ->
        uri ?: return@rememberLauncherForActivityResult
        val metrics = context.resources.displayMetrics
        val bindings = library.value.bindings.firstOrNull { it.layoutId == layout.id } ?: preset.takeIf { it.layoutId == layout.id }
        val text = InputLayoutFile.export(layout, bindings, metrics.widthPixels, metrics.heightPixels)
        if (text == null) error.value = context.getString(R.string.input_save_failed)
        else scope.launch { exportInputLayout(context, uri, text, error) }
    }
    AlertDialog(
        onDismissRequest = onDone,
        confirmButton = { PadTextButton(onDone) { Text(stringResource(R.string.common_close)) } },
        title = { Text(layout.name) },
        text = {
            Column {
                if (layout.editable) {
                    PadTextButton({
                        onDone()
                        naming.value = InputNameRequest(R.string.input_rename, layout.name) { name, _, _ ->
                            update(context, onChanged, library, error) { it.withLayout(layout.copy(name = name)) }
                        }
                    }) { Text(stringResource(R.string.input_rename)) }
                    PadTextButton({
                        onDone()
                        naming.value = InputNameRequest(R.string.input_new_layout, layout.name) { name, _, _ ->
                            update(context, onChanged, library, error) { it.copyLayout(layout.id, name) }
                        }
                    }) { Text(stringResource(R.string.input_new_layout)) }
                    PadTextButton({ exporter.launch(InputLayoutFile.fileName(layout)) }) { Text(stringResource(R.string.input_layout_manage)) }
                    PadTextButton({
                        onDone()
                        confirmation.value = InputConfirmation(context.getString(R.string.input_delete), layout.name) {
                            update(context, onChanged, library, error) { it.removeLayout(layout.id) }
                        }
                    }) { Text(stringResource(R.string.input_delete)) }
                }
            }
        },
    )
}

/** The default profile for games and for the desktop. */
@Composable
internal fun ColumnScope.HomeGroupContent(
    host: MenuHost,
    context: Context,
    onChanged: () -> Unit,
    library: MutableState<InputLibrary>,
    error: MutableState<String?>,
) {
    val options = library.value.profiles.map { it.id to it.name }
    ChoiceRow(host, "default-game", stringResource(R.string.input_default_game), null, options, library.value.steam) { id ->
        update(context, onChanged, library, error) { it.copy(steam = id) }
    }
    ChoiceRow(host, "default-desktop", stringResource(R.string.input_default_desktop), null, options, library.value.desktop) { id ->
        update(context, onChanged, library, error) { it.copy(desktop = id) }
    }
}

/** Controller settings kept outside the profiles: rumble, stick dead zone and Joy-Con VR. */
@Composable
internal fun ColumnScope.DeviceSettingsGroupContent(
    host: MenuHost,
    controller: ControllerPrefs.Settings,
    context: Context,
    onChanged: () -> Unit,
) {
    // Re-read after each change so the rows show what was stored.
    var settings by remember(controller) { mutableStateOf(controller) }
    ToggleRow(host, "controller-rumble", stringResource(R.string.ctrl_rumble), null, settings.rumble) {
        ControllerPrefs.setRumble(context, it)
        settings = ControllerPrefs.read(context)
        onChanged()
    }
    ChoiceRow(
        host, "controller-dead-zone", stringResource(R.string.ctrl_dead_zone), null,
        ControllerPrefs.deadZones.map { it to "$it%" }, settings.deadZone,
    ) {
        ControllerPrefs.setDeadZone(context, it)
        settings = ControllerPrefs.read(context)
        onChanged()
    }
    ToggleRow(host, "controller-joycon-vr", stringResource(R.string.ctrl_joycon_vr), stringResource(R.string.ctrl_joycon_vr_hint), settings.joyConVr) {
        ControllerPrefs.setJoyConVr(context, it)
        settings = ControllerPrefs.read(context)
        onChanged()
    }
}

/** The low-latency input toggle. */
@Composable
internal fun ColumnScope.LatencyGroupContent(host: MenuHost) {
    val context = LocalContext.current
    var lowLatency by remember { mutableStateOf(SessionPrefs.lowLatency(context)) }
    ToggleRow(host, "input-low-latency", stringResource(R.string.drawer_low_latency), stringResource(R.string.drawer_low_latency_hint), lowLatency) {
        SessionPrefs.setLowLatency(context, it)
        lowLatency = it
    }
}

/** The role chips of the open profile and the row opening the chosen role's layout and actions. */
@Composable
internal fun ColumnScope.ProfileControlsContent(
    host: MenuHost,
    library: MutableState<InputLibrary>,
    profileId: MutableState<String>,
    role: MutableState<InputRole>,
    bindingsTab: MutableIntState,
    page: MutableState<InputPage>,
) {
    InputRole.entries.forEach { candidate ->
        val layout = library.value.layout(profileId.value, candidate)
        InputNavigationRow(roleLabel(candidate), layout?.name) {
            role.value = candidate
            // Each role opens on its first bindings tab.
            bindingsTab.intValue = 0
            go(host, page, InputPage.SOURCE)
        }
    }
}

/** One row per controller input of [controls], buttons or (with [analog]) sticks and pads. */
@Composable
internal fun ColumnScope.InputControlGrid(
    preset: SavedInputBindings,
    controls: List<InputControl>,
    analog: Boolean,
    onPick: (InputControl) -> Unit,
) {
    controls.filter { (it.dimensions == 2) == analog }.forEach { control ->
        InputNavigationRow(control.label, actionLabel(preset.controls[control] ?: InputAction.Native(null))) { onPick(control) }
    }
}

/** The label of a layout's quick button. */
internal fun quickButtonLabel(command: InputCommand): Int = when (command) {
    InputCommand.MENU -> R.string.input_command_menu
    InputCommand.KEYBOARD -> R.string.input_command_keyboard
    InputCommand.STEAM -> R.string.input_command_steam
    InputCommand.QUICK_ACCESS -> R.string.input_command_qam
    InputCommand.GAME_ZOOM_IN -> R.string.input_command_zoom_in
    InputCommand.GAME_ZOOM_OUT -> R.string.input_command_zoom_out
}

/** The text of the layout file at [uri], or null when it cannot be read. */
internal fun readLayoutFile(context: Context, uri: Uri): String? = runCatching {
    context.contentResolver.openInputStream(uri)?.use { it.bufferedReader().readText() }
}.getOrNull()

/** Writes [text] to [uri]; false when it could not be written. */
internal fun saveInputLayoutFile(context: Context, uri: Uri, text: String): Boolean = runCatching {
    context.contentResolver.openOutputStream(uri, "wt")?.use { it.write(text.toByteArray()) } != null
}.getOrDefault(false)

/** The file's display name without its extension, or null when the provider gives none. */
internal fun layoutFileName(context: Context, uri: Uri): String? = runCatching {
    context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
        if (cursor.moveToFirst()) cursor.getString(0)?.substringBeforeLast('.')?.trim()?.takeIf { it.isNotEmpty() } else null
    }
}.getOrNull()

/** The display metrics a layout for [role] is sized to: the primary display's, or for the second screen's role this context's display. */
internal fun inputDisplayMetrics(context: Context, role: InputRole): DisplayMetrics =
    if (role == InputRole.SECONDARY) context.resources.displayMetrics else InputLibraries.primaryDisplay(context).second
