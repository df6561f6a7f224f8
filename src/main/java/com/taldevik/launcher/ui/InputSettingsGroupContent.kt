/*
 * Draws two parts of the input settings group in Compose: the binding editor for one bindings
 * preset, and the list of layouts for the current role. Most taps write a request into a state
 * holder passed in (editState, captureState, reuseState, namingState, managingLayoutState), and
 * other code acts on it. Unbinding, picking a layout and creating one go through update, which
 * changes libraryState. Where update's Boolean result is true, go moves to the source page. All
 * shared state lives in the MutableState holders, so each change recomposes these views.
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.taldevik.launcher.R
import com.taldevik.launcher.input.InputControl
import com.taldevik.launcher.input.InputLibrary
import com.taldevik.launcher.input.SavedInputBindings
import com.taldevik.launcher.input.SavedInputLayout
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import com.taldevik.launcher.input.InputLayoutScreen
import com.taldevik.launcher.input.InputRole
import com.taldevik.launcher.input.newInputId

/** Column receiver keeps the bindings body in the parent settings group. */
@Composable
internal fun ColumnScope.AssignActionsContent(
    preset: SavedInputBindings,
    layout: SavedInputLayout?,
    context: Context,
    onChanged: () -> Unit,
    libraryState: MutableState<InputLibrary>,
    profileIdState: MutableState<String>,
    editState: MutableState<InputBindingEdit?>,
    bindingsTabState: MutableIntState,
    errorState: MutableState<String?>,
    captureState: MutableState<Boolean>
) {
    // usersOfBindings gives every profile that uses this preset. With three users, one of them the
    // current profile, the hint names only the other two, because the current profile id is
    // filtered out.
    val users = libraryState.value.usersOfBindings(preset.id)
    if (users.size > 1) {
        InputHint(
            stringResource(
                R.string.input_shared_with,
                users.filter {
                    it.id != profileIdState.value
                }.joinToString { it.name }
            )
        )
    }
    // Only editable layouts expose their surface elements for binding.
    val elements = layout?.takeIf { it.editable }?.elements
    // A non-null element list replaces the tab view entirely. The return at the end of this branch
    // skips the chips and the control grid.
    if (elements != null) {
        if (elements.isEmpty()) {
            // An empty element list shows only this hint and still returns, so the tabs never
            // appear for an editable layout.
            InputHint(stringResource(R.string.input_empty_elements))
        }
        elements.forEach { element ->
            InputNavigationRow(
                label = element.name,
                value = actionLabel(preset.action(element)),
                modifier = Modifier.testTag("input-element-${element.id}")
            ) {
                // Tapping an element opens an edit for that element's own control, with no key and
                // click false.
                editState.value = InputBindingEdit(
                    preset = preset.id,
                    control = element.control,
                    element = element,
                    key = null,
                    click = false
                )
            }
            // Elements with a click get a second row. Its edit carries InputControl.A as the
            // control, and click true together with the element tells it apart from the plain
            // element row.
            if (element.hasClick) {
                InputNavigationRow(
                    label = stringResource(
                        R.string.input_click_name,
                        element.name
                    ),
                    value = actionLabel(preset.clickAction(element)),
                    modifier = Modifier.testTag("input-click-${element.id}")
                ) {
                    editState.value = InputBindingEdit(
                        preset = preset.id,
                        control = InputControl.A,
                        element = element,
                        key = null,
                        click = true
                    )
                }
            }
        }
        return
    }
    // The chip indices match the when below: 0 is buttons, 1 is axes, and 2 is extra keys. Index 2
    // exists only for physical presets.
    Box(Modifier.padding(12.dp, 12.dp)) {
        val tabs = listOf(
            stringResource(R.string.input_buttons),
            stringResource(R.string.input_axes)
        ) + if (preset.physical) {
            listOf(stringResource(R.string.input_extra_keys))
        } else {
            emptyList()
        }
        SheetChips(
            labels = tabs,
            selected = bindingsTabState.intValue,
            onPick = {
                bindingsTabState.intValue = it
            }
        )
    }
    val controls = InputControl.padControls.asList()
    when (bindingsTabState.intValue) {
        // This branch lists every key binding of the preset, then a row that starts capturing a
        // new key.
        2 -> {
            preset.keys.forEach { binding ->
                InputNavigationRow(
                    label = binding.key.label,
                    value = actionLabel(binding.action)
                ) {
                    // A key edit has no element. The key field identifies what is edited, and
                    // InputControl.A fills the control field.
                    editState.value = InputBindingEdit(
                        preset = preset.id,
                        control = InputControl.A,
                        element = null,
                        key = binding.key,
                        click = false
                    )
                }
                PadTextButton({
                    update(
                        context,
                        onChanged,
                        libraryState,
                        errorState
                    ) {
                        // withPreset stores a copy of the preset whose keys no longer contain this
                        // binding. onChanged and errorState are handed to update to report the
                        // result.
                        it.withPreset(
                            preset.copy(keys = preset.keys - binding)
                        )
                    }
                }) {
                    Text(stringResource(R.string.input_unbind))
                }
            }
            InputNavigationRow(
                label = stringResource(R.string.input_capture),
                value = stringResource(R.string.input_capture_hint)
            ) {
                // This only raises captureState. Nothing here records a key.
                captureState.value = true
            }
        }
        else -> InputControlGrid(
            preset = preset,
            controls = controls,
            analog = bindingsTabState.intValue == 1
        ) {
            editState.value = InputBindingEdit(
                preset = preset.id,
                control = it,
                element = null,
                key = null,
                click = false
            )
        }
    }
}

/**
 * Holds every state holder and callback the layout list needs. Calling the instance with a
 * ColumnScope draws the list inside the parent column.
 */
internal class InputSettingsGroupContent(
    private val layout: SavedInputLayout?,
    private val context: Context,
    private val onChanged: () -> Unit,
    private val host: MenuHost,
    private val libraryState: MutableState<InputLibrary>,
    private val roleState: MutableState<InputRole>,
    private val managingLayoutState: MutableState<SavedInputLayout?>,
    private val profileIdState: MutableState<String>,
    private val errorState: MutableState<String?>,
    private val pageState: MutableState<InputPage>,
    private val reuseState: MutableState<InputReuseRequest?>,
    private val importer: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val surfaceState: MutableState<Boolean>,
    private val namingState: MutableState<InputNameRequest?>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        with(scope) {
            // Remembered across recompositions and starts collapsed, so layouts that are not
            // needed stay hidden until the user expands the list.
            val expandedState = remember { mutableStateOf<Boolean>(false) }
            val visible = libraryState.value.layouts
                .filter { it.supports(roleState.value) }
                .let { visible ->
                    // Unused, non-builtin layouts stay hidden until the list is expanded.
                    val hidden = visible.filter {
                        // A layout counts as required if it is the current layout, has a
                        // "builtin." id, is used by some profile, or has a selected bindings
                        // preset attached to it. A custom layout with no users and no selected
                        // preset is hidden while collapsed.
                        val required = it.id == layout?.id || it.id.startsWith("builtin.") ||
                            libraryState.value.usersOfLayout(it.id).isNotEmpty() ||
                            libraryState.value.bindings.any { binding ->
                                binding.layoutId == it.id && libraryState.value.selectedBindings(binding.id)
                            }
                        !required
                    }
                    // When expanded, every layout that supports the role is shown. Otherwise the
                    // hidden ones are dropped.
                    visible.filter { expandedState.value || it !in hidden }
                }
            visible.forEach {
                InputLayoutRow(
                    layout = it,
                    role = roleState.value,
                    summary = ((it.id == layout?.id) ?: false).takeIf<Boolean> { present -> present }?.let {
                        androidx.compose.ui.res.stringResource(R.string.input_current_layout)
                    },
                    onManage = remember(it) { { managingLayoutState.value = it } },
                    onPick = remember(it, context, onChanged, host) {
                        {
                            // Picking does not apply at once. It posts a reuse request, and the
                            // callback receives the user's replace choice, which is passed to
                            // useLayout.
                            reuseState.value = InputReuseRequest(it.name, true) { replace ->
                                if (
                                    update(context, onChanged, libraryState, errorState) { library ->
                                        library.useLayout(profileIdState.value, roleState.value, it.id, replace)
                                    }
                                ) go(host, pageState, InputPage.SOURCE)
                            }
                        }
                    },
                )
            }
            // This repeats the hidden test without the expanded flag. The toggle and its count
            // therefore stay the same whether the list is open or closed.
            val hiddenPresets = libraryState.value.layouts
                .filter { it.supports(roleState.value) }
                .filter {
                    it.id != layout?.id &&
                        !it.id.startsWith("builtin.") &&
                        libraryState.value.usersOfLayout(it.id).isEmpty() &&
                        libraryState.value.bindings.none { binding ->
                            binding.layoutId == it.id && libraryState.value.selectedBindings(binding.id)
                        }
                }
            // The toggle appears only when at least one layout would be hidden.
            if (hiddenPresets.isNotEmpty()) {
                PadTextButton(
                    onClick = remember { { expandedState.value = !expandedState.value } },
                    modifier = Modifier.padding(8.dp),
                ) {
                    // The count of hidden layouts goes into both the show and the hide label.
                    Text(stringResource(if (expandedState.value) R.string.input_hide_other_layouts else R.string.input_other_layouts, hiddenPresets.size))
                }
            }
            androidx.compose.foundation.layout.Row(
                horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top
            ) {
                PadTextButton(
                    onClick = remember(context, onChanged, host) {
                        {
                            // The name request starts empty. The save callback ignores its second
                            // and third arguments and uses only the name.
                            namingState.value = InputNameRequest(
                                title = R.string.input_new_layout,
                                initial = "",
                                save = { name, _, _ ->
                                    val layout = SavedInputLayout(
                                        id = newInputId(), name = name,
                                        screen = if (roleState.value == InputRole.PRIMARY) InputLayoutScreen.MAIN else InputLayoutScreen.SECONDARY
                                    )
                                    if (
                                        update(context, onChanged, libraryState, errorState) {
                                            // Adding the layout and assigning it with replace true
                                            // happen in one update, so the profile never points to
                                            // a layout the library lacks.
                                            it.withLayout(layout).useLayout(profileIdState.value, roleState.value, layout.id, true)
                                        }
                                    ) {
                                        go(host, pageState, InputPage.SOURCE)
                                        // surfaceState is raised only after navigation, and only
                                        // when the update returned true.
                                        surfaceState.value = true
                                    }
                                },
                            )
                        }
                    },
                    modifier = Modifier.padding(8.dp),
                ) { Text(stringResource(R.string.input_new_layout)) }
                PadTextButton(
                    onClick = remember(importer) {
                        {
                            // The wildcard at the end lets any file be picked, even when its type
                            // matches none of the listed ones.
                            importer.launch(
                                arrayOf("application/json", "text/plain", "application/octet-stream", "*/*")
                            )
                        }
                    },
                    modifier = Modifier.padding(8.dp).testTag("input-layout-import"),
                ) { Text(stringResource(R.string.input_import_layout)) }
            }
        }
    }
}
