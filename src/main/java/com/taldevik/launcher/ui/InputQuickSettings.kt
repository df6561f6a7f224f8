/*
 * Renders the input-profile section of a menu: a header that expands a per-role part list, and a
 * chip whose dropdown picks a whole profile for the desktop or non-desktop mode. The library is
 * held in local Compose state, seeded from InputLibraries and reloaded by a preference listener
 * when the stored copy changes. Every edit goes through the private update helper, which persists
 * the change, replaces the local library with the result and then calls onChanged, or opens an
 * error dialog on failure. Open menus are coordinated through host.open, a single string key
 * shared with other controls.
 */
package com.taldevik.launcher.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.taldevik.launcher.R
import com.taldevik.launcher.input.InputLibraries
import com.taldevik.launcher.input.InputLibrary
import com.taldevik.launcher.input.InputRole

@Composable
fun InputQuickSettings(
    host: MenuHost,
    desktop: Boolean,
    onChanged: (InputRole?) -> Unit = {},
    onEdit: () -> Unit = {},
    track: (String) -> Modifier = { Modifier },
) {
    val context = LocalContext.current
    // Replaced by each successful update and by the preference listener, so the UI always draws
    // from the latest returned or reloaded library.
    var library by remember { mutableStateOf(InputLibraries.read(context)) }
    var expanded by remember { mutableStateOf(false) }
    var naming by remember { mutableStateOf(false) }
    // Non-null shows the failure dialog at the end; cleared by its OK button or dismissal.
    var failure by remember { mutableStateOf<String?>(null) }

    // Reload the library whenever the stored copy is changed elsewhere.
    DisposableEffect(context) {
        // Only the "library" key in the "input-profiles" file triggers a reload; writes to other
        // files or keys leave the state untouched.
        val preferences = context.getSharedPreferences("input-profiles", Context.MODE_PRIVATE)
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == "library") library = InputLibraries.read(context)
        }
        preferences.registerOnSharedPreferenceChangeListener(listener)
        // Unregistering here keeps a disposed panel from writing to stale state; a new context
        // re-runs the effect and registers afresh.
        onDispose { preferences.unregisterOnSharedPreferenceChangeListener(listener) }
    }

    val settings = library.selection(desktop)
    // A selection with parts means roles were chosen individually, so it matches no single profile
    // and is shown as "mixed".
    val mixed = settings.parts.isNotEmpty()
    val active = library.profile(library.activeId(desktop))
    // Pairs of id to label: "auto" first, labelled with the profile it resolves to in this mode
    // (desktop or steam), then every profile, then "mixed" only while mixed, labelled with the
    // active profile's name.
    val choices =
        listOf(
            "auto" to
                stringResource(
                    R.string.input_quick_auto,
                    library.profile(if (desktop) library.desktop else library.steam).name,
                ),
        ) +
            library.profiles.map { it.id to it.name } +
            if (mixed) {
                listOf("mixed" to stringResource(R.string.input_quick_mixed, active.name))
            } else {
                emptyList()
            }

    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Row(
            Modifier.weight(1f)
                .focusRow(onClick = { expanded = !expanded })
                .padding(14.dp)
                .testTag("input-profile-expand"),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(if (expanded) "▾" else "▸", color = MaterialTheme.colorScheme.onSurface)
            Text(
                stringResource(R.string.input_profile),
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleMedium,
            )
        }
        Box(Modifier.padding(end = 14.dp).widthIn(max = 280.dp), contentAlignment = Alignment.TopStart) {
            // If picked matches no choice id, the chip shows an empty label via orEmpty.
            val picked = if (mixed) "mixed" else settings.profile
            // host.open names the one menu that is open; tapping the chip toggles between this key
            // and null, which also closes any other keyed menu.
            val profileOpen = host.open == "input-profile"
            ValueChip(
                choices.firstOrNull { it.first == picked }?.second.orEmpty(),
                profileOpen,
                modifier = track("input-profile").testTag("input-profile"),
            ) { host.open = if (profileOpen) null else "input-profile" }
            // Clears only if this menu is still the open one, so a late dismiss cannot close a
            // menu another control opened meanwhile.
            DropdownMenu(expanded = profileOpen, onDismissRequest = { if (host.open == "input-profile") host.open = null }) {
                choices.forEach { (id, name) ->
                    MenuItem(name, selected = id == picked) {
                        host.open = null
                        // "mixed" is a display entry; choosing it just closes the menu without
                        // saving.
                        if (id != "mixed") {
                            // No role is passed, so onChanged receives null for a whole-profile
                            // change.
                            update(context, onChanged, { library = it }, { failure = it }) {
                                selectProfile(desktop, id)
                            }
                        }
                    }
                }
            }
        }
    }
    if (expanded) {
        Surface(
            Modifier.fillMaxWidth()
                .padding(start = 18.dp, end = 12.dp, bottom = 14.dp)
                .testTag("input-profile-parts"),
            RoundedCornerShape(12.dp),
            MaterialTheme.colorScheme.primary.copy(alpha = 0.08f),
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.35f)),
        ) {
            Column(Modifier.padding(vertical = 6.dp)) {
                for (role in InputRole.entries) {
                    val options =
                        library.bindings
                            .filter {
                                // PHYSICAL lists only physical bindings; other roles list
                                // non-physical bindings whose layoutId names a layout supporting
                                // that role, so a binding with an unknown layout is never offered.
                                if (role == InputRole.PHYSICAL) it.physical
                                else !it.physical && library.layouts.any { layout -> layout.id == it.layoutId && layout.supports(role) }
                            }.map { it.id to it.name }
                    ChoiceRow(
                        host,
                        "input-part-${role.name}",
                        roleLabel(role),
                        null,
                        options,
                        library.activePart(desktop, role).bindings,
                        modifier = track("input-part-${role.name}"),
                    ) {
                        // Passing the role lets onChanged report which part changed.
                        update(context, onChanged, { library = it }, { failure = it }, role) {
                            selectPart(desktop, role, it)
                        }
                    }
                }
                // Saving a combination is offered only while the selection is mixed.
                if (mixed) {
                    SecondaryButton(stringResource(R.string.input_save_combination)) { naming = true }
                }
                ActionRow(stringResource(R.string.input_settings), null, stringResource(R.string.ctrl_edit), onEdit, modifier = track("input-settings").testTag("input-profile-edit"))
            }
        }
    }

    if (naming) {
        // Declared inside the naming block, so the field starts empty each time the dialog opens;
        // input is cut to 80 characters.
        var name by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { naming = false },
            confirmButton = {
                PadTextButton({
                    // The dialog closes even if saving fails; the failure dialog then appears on
                    // its own.
                    update(context, onChanged, { library = it }, { failure = it }) { saveSelection(desktop, name) }
                    naming = false
                }, enabled = name.isNotBlank()) { Text(stringResource(R.string.action_ok)) }
            },
            dismissButton = { PadTextButton({ naming = false }) { Text(stringResource(R.string.action_cancel)) } },
            title = { Text(stringResource(R.string.input_save_combination)) },
            text = { OutlinedTextField(name, { name = it.take(80) }, label = { Text(stringResource(R.string.input_name)) }, singleLine = true) },
        )
    }
    failure?.let {
        AlertDialog(
            onDismissRequest = { failure = null },
            confirmButton = { PadTextButton({ failure = null }) { Text(stringResource(R.string.action_ok)) } },
            title = { Text(stringResource(R.string.action_failed)) },
            text = { Text(it) },
        )
    }
}

/**
 * Runs transform inside InputLibraries.update; on success it stores the returned library first and
 * then calls onChanged(role), and on any exception it reports the message, falling back to the
 * input_save_failed string when the message is null.
 */
private fun update(
    context: android.content.Context,
    onChanged: (InputRole?) -> Unit,
    update: (InputLibrary) -> Unit,
    fail: (String?) -> Unit,
    role: InputRole? = null,
    transform: InputLibrary.() -> InputLibrary,
) {
    // runCatching also catches exceptions thrown by transform itself, so a rejected edit surfaces
    // as a failure dialog rather than a crash.
    runCatching { InputLibraries.update(context) { it.transform() } }
        .onSuccess {
            update(it)
            onChanged(role)
        }
        .onFailure { fail(it.message ?: context.getString(R.string.input_save_failed)) }
}
