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

/** Column receiver keeps the bindings body in the parent settings group. */
@Composable
internal fun ColumnScope.InputSettingsGroupContent(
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
    val users = libraryState.value.usersOfBindings(preset.id)
    // A preset used by only this profile shows no hint; otherwise the current profile is filtered
    // out so the hint names the other users.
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
    if (elements != null) {
        // This hint shows on its own because the empty layout still skips the tabs.
        if (elements.isEmpty()) {
            InputHint(stringResource(R.string.input_empty_elements))
        }
        elements.forEach { element ->
            InputNavigationRow(
                label = element.name,
                value = actionLabel(preset.action(element)),
                modifier = Modifier.testTag("input-element-${element.id}")
            ) {
                editState.value = InputBindingEdit(
                    presetId = preset.id,
                    control = element.control,
                    element = element,
                    key = null,
                    click = false
                )
            }
            if (element.hasClick) {
                InputNavigationRow(
                    label = stringResource(
                        R.string.input_click_name,
                        element.name
                    ),
                    value = actionLabel(preset.clickAction(element)),
                    modifier = Modifier.testTag("input-click-${element.id}")
                ) {
                    // The click editor is flagged by click = true, while control is fixed to A for
                    // every element.
                    editState.value = InputBindingEdit(
                        presetId = preset.id,
                        control = InputControl.A,
                        element = element,
                        key = null,
                        click = true
                    )
                }
            }
        }
        // An editable layout replaces the tab chips and control grid entirely, so nothing below
        // runs, even when the element list is empty.
        return
    }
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
            options = tabs,
            selected = bindingsTabState.intValue,
            onSelect = {
                bindingsTabState.intValue = it
            }
        )
    }
    val controls = InputControl.padControls.asList()
    when (bindingsTabState.intValue) {
        // Index 2 is the extra keys tab, which is offered only for physical presets; indexes 0 and
        // 1 share the grid below.
        2 -> {
            preset.keys.forEach { binding ->
                InputNavigationRow(
                    label = binding.key.label,
                    value = actionLabel(binding.action)
                ) {
                    // Key edits carry the key and no element, which tells them apart from element
                    // and grid edits.
                    editState.value = InputBindingEdit(
                        presetId = preset.id,
                        control = InputControl.A,
                        element = null,
                        key = binding.key,
                        click = false
                    )
                }
                PadTextButton({
                    context.saveInputLibrary(
                        libraryState,
                        onChanged,
                        errorState
                    ) {
                        // The whole library is saved with a copy of the preset minus this one
                        // binding, so other keys keep their order.
                        withPreset(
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
                captureState.value = true
            }
        }
        else -> InputControlGrid(
            preset = preset,
            controls = controls,
            analog = bindingsTabState.intValue == 1
        ) {
            // The tapped control goes into the edit; tab 1 makes the grid analog, and tab 0 shows
            // buttons.
            editState.value = InputBindingEdit(
                presetId = preset.id,
                control = it,
                element = null,
                key = null,
                click = false
            )
        }
    }
}
