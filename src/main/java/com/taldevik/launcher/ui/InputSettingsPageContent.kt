/*
 * Renders the body of the input settings page, choosing which groups to emit from the current
 * value of the page state holder. Every value comes in through the constructor, and most of it is
 * in Compose state holders (MutableState, MutableIntState), so the child group composables given
 * the same holder read and write one shared copy. The SOURCE page passes the nullable layout on,
 * and adds the screen-visibility group only for the PRIMARY role.
 */
package com.taldevik.launcher.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.taldevik.launcher.R
import com.taldevik.launcher.input.ControllerPrefs
import com.taldevik.launcher.input.InputLibraries
import com.taldevik.launcher.input.InputLibrary
import com.taldevik.launcher.input.InputRole
import com.taldevik.launcher.input.SavedInputBindings
import com.taldevik.launcher.input.SavedInputLayout
import com.taldevik.launcher.input.SavedInputProfile
import com.taldevik.launcher.session.SessionPrefs

/**
 * The settings-page body for each [InputPage]; every captured value / callback is explicit.
 *
 * Emits its groups into the enclosing settings page's [ColumnScope].
 */
internal class InputSettingsPageContent(
    private val context: Context,
    private val layout: SavedInputLayout?,
    private val page: MutableState<InputPage>,
    private val host: MenuHost,
    private val onChanged: () -> Unit,
    private val library: MutableState<InputLibrary>,
    private val error: MutableState<String?>,
    private val profile: SavedInputProfile,
    private val profileId: MutableState<String>,
    private val naming: MutableState<InputNameRequest?>,
    private val controller: ControllerPrefs.Settings,
    private val role: MutableState<InputRole>,
    private val bindingsTab: MutableIntState,
    private val confirmation: MutableState<InputConfirmation?>,
    private val surface: MutableState<Boolean>,
    private val oscMode: MutableState<String>,
    private val preset: SavedInputBindings,
    private val edit: MutableState<InputBindingEdit?>,
    private val capture: MutableState<Boolean>,
    private val managingLayout: MutableState<SavedInputLayout?>,
    private val reuse: MutableState<InputReuseRequest?>,
    private val importer: ManagedActivityResultLauncher<Array<String>, Uri?>,
) {
    /**
     * This is a member extension on ColumnScope, so a caller needs this instance in scope (for
     * example through with) and must call it inside a column; the groups then stack vertically in
     * that column.
     */
    @Composable
    fun ColumnScope.SettingsPageContent() {
        // Reading page.value during composition subscribes this function to it, so assigning a new
        // InputPage anywhere re-runs the function and swaps the whole set of groups shown.
        when (page.value) {
            InputPage.HOME -> {
                SettingsGroup(stringResource(R.string.input_default_profiles)) {
                    HomeGroupContent(host, context, onChanged, library, error)
                }

                // These status hints are checked again on every recomposition, and each one
                // appears only while its InputLibraries check returns true.
                if (InputLibraries.hasPendingScreenKeyMigration(context))
                    InputHint(stringResource(R.string.input_import_failed))
                if (InputLibraries.hasLibraryRecovery(context))
                    InputHint(stringResource(R.string.input_library_recovered))
                // The imported-keys note appears when at least one profile id starts with the
                // "migrated.screenkeys." prefix; an empty profile list shows nothing.
                if (library.value.profiles.any { it.id.startsWith("migrated.screenkeys.") })
                    Text(
                        stringResource(R.string.input_imported_keys_hint),
                        Modifier.padding(16.dp), color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )

                SettingsGroup(stringResource(R.string.input_profiles)) {
                    // A new ProfileSettingsContent is built on each recomposition, and its invoke
                    // runs with the group's scope as receiver, so it carries no state of its own
                    // beyond the holders passed in.
                    with(ProfileSettingsContent(host, library, profileId, page, naming, context, profile, onChanged, error)) { invoke() }
                }

                SettingsGroup(stringResource(R.string.input_device_settings)) {
                    DeviceSettingsGroupContent(host, controller, context, onChanged)
                }

                SettingsGroup(stringResource(R.string.shortcuts_title)) { PhysicalShortcutRows(onChanged) }

                SettingsGroup(stringResource(R.string.input_latency)) {
                    LatencyGroupContent(host)
                }
            }

            InputPage.PROFILE -> {
                SettingsGroup(stringResource(R.string.input_profile_controls)) {
                    ProfileControlsContent(host, library, profileId, role, bindingsTab, page)
                }
                // The spacer keeps the Actions row visually apart from the profile controls group
                // above it.
                Spacer(Modifier.height(16.dp))
                Actions {
                    inputSettingsContentButtons(
                        profile, context, onChanged, host, library, error, naming,
                        profileId, page, confirmation,
                    )
                }
            }

            InputPage.SOURCE -> {
                // With no selected layout the layout group is skipped, but the groups below still
                // render and AssignActionsContent and ReuseAndIndependentContent receive the null
                // layout.
                layout?.let { selected ->
                    SettingsGroup(stringResource(R.string.ctrl_layout)) {
                        inputSettingsContentLayout(
                            selected, host, context, onChanged, role, surface, page, library, error,
                        )
                    }
                }
                // On-screen controller visibility is only offered for the primary role; other
                // roles see assignment and reuse groups only.
                if (role.value == InputRole.PRIMARY) {
                    SettingsGroup(stringResource(R.string.input_screen_visibility)) {
                        val modeOsc = stringResource(R.string.mode_osc)
                        val shared = stringResource(R.string.input_visibility_shared)
                        ChoiceRow(
                            host, "controller-osc", modeOsc, shared, listOf(
                                "auto" to stringResource(R.string.common_auto),
                                "always" to stringResource(R.string.common_always),
                                "steam-touch" to stringResource(R.string.osc_steam_touch),
                                "steam-qam" to stringResource(R.string.mode_osc_qam),
                                "never" to stringResource(R.string.common_never),
                            ), oscMode.value,
                        ) { mode ->
                            SessionPrefs.setOscMode(context, mode)
                            // The mode is saved through SessionPrefs before the local state
                            // changes, so the row's selection (for example after picking "never")
                            // matches what was stored, and onChanged is notified last.
                            oscMode.value = mode
                            onChanged()
                        }
                    }
                }
                SettingsGroup(stringResource(R.string.input_assign_actions)) {
                    AssignActionsContent(
                        preset, layout, context, onChanged, library, profileId, edit,
                        bindingsTab, error, capture,
                    )
                }
                SettingsGroup(stringResource(R.string.input_reuse)) {
                    ReuseAndIndependentContent(
                        host, page, library, preset, layout, profileId, role, context, onChanged,
                        error,
                    )
                }
            }

            InputPage.LAYOUTS -> {
                InputHint(stringResource(R.string.input_layout_geometry_hint))
                SettingsGroup(stringResource(R.string.input_saved_layouts)) {
                    // InputSettingsGroupContent returns something that is then called with this
                    // group scope as its argument, so it draws its rows into the Saved layouts
                    // group.
                    InputSettingsGroupContent(
                        layout, context, onChanged, host, library, role, managingLayout,
                        profileId, error, page, reuse, importer, surface, naming,
                    )(this)
                }
            }

            InputPage.REUSE -> {
                // The explanation text is formatted with the label of the current role, so it
                // changes when role.value changes.
                InputHint(stringResource(R.string.input_reuse_explanation, roleLabel(role.value)))
                SettingsGroup(stringResource(R.string.input_profiles)) {
                    // Reuse rows use the same pattern as the profile list: a new instance per
                    // recomposition, invoked in the group scope, sharing the reuse and page
                    // holders.
                    with(ReuseRowsContent(host, library, profileId, role, page, reuse, context, onChanged, error)) { invoke() }
                }
            }
        }
    }
}
