/*
 * Keeps an in-progress InputAction draft that the route chips, the type chooser and the per-type
 * rows all rewrite, and hands that draft to onSave only when isValid accepts it. switchType parks
 * the outgoing draft in a map keyed by typeOf, so going back to a type restores its values rather
 * than its defaults. Two picker overlays sit after the page. editingKeys and editingDirectionIndex
 * open them, and they write their result back into draft before closing. One validity check
 * enables the save button and also filters the native choices.
 */
package com.taldevik.launcher.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.taldevik.launcher.R
import com.taldevik.launcher.input.InputAction
import com.taldevik.launcher.input.InputCommand
import com.taldevik.launcher.input.InputControl
import com.taldevik.launcher.input.InputSurfaceElement
import com.taldevik.launcher.input.PC_MODIFIERS
import com.taldevik.launcher.input.pcKeyLabel
import com.taldevik.launcher.input.validFor
import com.taldevik.launcher.input.validForClick

// Editor page for a single input action: route (controller / local / disabled), action type and
// the per-type settings, plus the key pickers for key and direction bindings.
@Composable
fun InputActionEditor(
    control: InputControl,
    current: InputAction,
    title: String,
    onBack: () -> Unit,
    onSave: (InputAction) -> Unit,
    /** The touch-surface element an override is being configured for. When non-null,
     * validity is judged for that specific element instead of for [control]. */
    element: InputSurfaceElement? = null,
    /** Whether to offer native bindings that target each controller input. */
    nativeTargets: Boolean = true,
    subtitle: String? = null,
    properties: (@Composable ColumnScope.(InputAction) -> Unit)? = null,
    /** Judge validity as a click binding instead of for [control] or [element]. */
    click: Boolean = false,
) {
    // The context is read here so the direction rows can format bound key codes with pcKeyLabel.
    val context = LocalContext.current
    // The page and every ChoiceRow and ToggleRow below share this one host instance.
    val host = rememberMenuHost()
    // Precedence is click first, then element, then control. For example, with click true and a
    // non-null element, only validForClick is consulted.
    fun isValid(action: InputAction): Boolean = when {
        click -> action.validForClick()
        element != null -> action.validFor(element)
        else -> action.validFor(control)
    }
    // The returned strings are the keys shared by drafts, localType, switchType's callers and the
    // action-type options, so they must stay in step with each other.
    fun typeOf(action: InputAction): String = when (action) {
        is InputAction.Native -> "native"
        // Disabled is matched by equality rather than by type, as it is again when route is
        // derived.
        InputAction.Disabled -> "disabled"
        is InputAction.MouseButton -> "mouse"
        is InputAction.Command -> "command"
        is InputAction.Pointer -> "pointer"
        is InputAction.Scroll -> "scroll"
        is InputAction.Directions -> "directions"
        is InputAction.Keys -> "keys"
    }
    // draft, drafts and localType reset whenever current or title change, so reopening for another
    // binding starts fresh. The two picker flags below are not keyed this way.
    var draft by remember(current, title) { mutableStateOf(current) }
    // Editor-local per-binding-type memory: switching type restores this editor's in-progress
    // values of that type instead of resetting to defaults.
    val drafts = remember(current, title) { mutableMapOf<String, InputAction>() }
    // Last local type; native and disabled are reached via the route chips instead, so they fall
    // back to keys here.
    val localType = remember(current, title) {
        // For example, a MouseButton current gives "mouse", while a Native or Disabled current
        // gives "keys".
        mutableStateOf(typeOf(current).takeUnless { it == "native" || it == "disabled" } ?: "keys")
    }
    // While true, the key-combination picker is drawn over the page for a Keys draft.
    var editingKeys by remember { mutableStateOf(false) }
    // Null means no direction picker is open. 0 to 3 are up, right, down and left, and 4 onward
    // index the diagonals in the order of the arrow labels below.
    var editingDirectionIndex by remember { mutableStateOf<Int?>(null) }
    // Plain native plus, if enabled, a native binding per controller input, filtered down to what's
    // valid for what is being configured.
    val nativeOptions = remember(nativeTargets, control, element, click) {
        // Native(null) comes first, so it becomes the controller-route fallback whenever it passes
        // the filter.
        val options = listOf(InputAction.Native(null)) +
            if (nativeTargets) InputControl.entries.map { InputAction.Native(it) } else emptyList()
        // The list can end up empty when no native binding is valid. The controller chip then
        // falls back to Disabled.
        options.filter { isValid(it) }
    }
    fun switchType(type: String, fallback: () -> InputAction) {
        // Keep the current type's values for this editor, then restore this type's (or the fallback).
        drafts[typeOf(draft)] = draft
        // A stashed draft for the type wins, and the fallback lambda runs only when none is
        // stored.
        draft = drafts[type] ?: fallback()
        // Native and disabled never overwrite localType, so the local chip returns to the last
        // local type used.
        if (type != "native" && type != "disabled") localType.value = type
    }
    // Route chips: 0 controller, 1 local, 2 disabled.
    val route = when (draft) {
        is InputAction.Native -> 0
        // route is derived from the draft, not remembered from the chip that was tapped, so it
        // always matches what would be saved.
        InputAction.Disabled -> 2
        else -> 1
    }
    // Back discards the draft, both from the system gesture and from the page's own back action.
    BackHandler(onBack = onBack)
    // Save is enabled only while isValid(draft) holds, and onSave receives the draft exactly as
    // edited.
    SettingsPage(
        host = host,
        title = title,
        onBack = onBack,
        subtitle = subtitle,
        primary = {
            PrimaryButton(
                text = stringResource(R.string.gesture_save_changes),
                enabled = isValid(draft),
                onClick = { onSave(draft) },
                modifier = Modifier.testTag("input-action-save"),
            )
        },
    ) {
        // The optional properties slot sits above the route chips and is recomposed with each new
        // draft.
        properties?.invoke(this, draft)
        // The spacer separates the caller's properties from the route chips.
        Spacer(Modifier.height(12.dp))
        // The label order must match the route indices 0, 1 and 2 used by selected and onPick.
        val routeChoices = listOf(
            stringResource(R.string.input_route_controller),
            stringResource(R.string.input_route_local),
            stringResource(R.string.input_disabled),
        )
        // Picking a chip changes only the draft. The visible section follows from route on the
        // next composition.
        SheetChips(
            labels = routeChoices,
            selected = route,
            onPick = { index ->
                when (index) {
                    // If nativeOptions is empty and nothing is stashed, the draft becomes
                    // Disabled. route then reads 2, so the disabled chip is selected instead of
                    // the controller chip.
                    0 -> {
                        // The fallback lambda only runs when drafts has no stored "native" entry.
                        switchType("native") {
                            nativeOptions.firstOrNull() ?: InputAction.Disabled
                        }
                    }

                    // Both the stash and the fallback hold Disabled, so this always yields
                    // Disabled.
                    2 -> {
                        switchType("disabled") { InputAction.Disabled }
                    }

                    else -> {
                        // This returns to the remembered local type, falling back to
                        // Keys(listOf(28)) only when nothing of that type is stashed.
                        switchType(localType.value) {
                            InputAction.Keys(listOf(28))
                        }
                    }
                }
            },
        )
        // The spacer separates the route chips from the route's settings section.
        Spacer(Modifier.height(16.dp))
        // Each branch renders only the settings relevant to the draft's current route.
        when (route) {
            // In route 0 the draft is a Native, which is what lets the selected cast below hold.
            0 -> {
                // Which native binding this input delegates to.
                SettingsGroup(stringResource(R.string.input_route_controller)) {
                    // The label is the target's label, or for the untargeted entry one of two
                    // strings chosen by nativeTargets.
                    ChoiceRow(
                        host = host,
                        key = "native-target",
                        title = stringResource(R.string.input_remap_native),
                        hint = stringResource(R.string.input_controller_route_hint),
                        options = nativeOptions.map { entry ->
                            entry to (
                                entry.target?.label
                                    ?: stringResource(if (nativeTargets) R.string.input_native else R.string.input_normal_binding)
                                )
                        },
                        selected = draft as InputAction.Native,
                        onChange = { draft = it },
                    )
                }
            }
            // The local route covers every draft that is neither Native nor Disabled.
            1 -> {
                // Pointer, scroll and direction keys are offered only when control has two
                // dimensions.
                val actionTypes = buildList {
                    // The keys, mouse and command types are offered for every control.
                    add("keys" to stringResource(R.string.input_keys))
                    add("mouse" to stringResource(R.string.input_mouse_click))
                    add("command" to stringResource(R.string.input_command))
                    // This checks control even when element or click decide validity.
                    if (control.dimensions == 2) {
                        add("pointer" to stringResource(R.string.input_pointer))
                        add("scroll" to stringResource(R.string.input_scroll))
                        add("directions" to stringResource(R.string.input_direction_keys))
                    }
                }
                // The group holds the type chooser, an optional hint and the per-type rows.
                SettingsGroup(
                    title = stringResource(R.string.input_action),
                ) {
                    // Any draft not matched in selected, including Keys, shows as "keys".
                    ChoiceRow(
                        host = host,
                        key = "action-type",
                        title = stringResource(R.string.input_action),
                        hint = null,
                        options = actionTypes,
                        selected = when (draft) {
                            is InputAction.MouseButton -> "mouse"
                            is InputAction.Command -> "command"
                            is InputAction.Pointer -> "pointer"
                            is InputAction.Scroll -> "scroll"
                            is InputAction.Directions -> "directions"
                            else -> "keys"
                        },
                        onChange = { type ->
                            switchType(type) {
                                // These defaults apply only on a type's first visit in this
                                // editor. Later visits restore the stashed draft.
                                when (type) {
                                    "keys" -> InputAction.Keys(listOf(28))
                                    "mouse" -> InputAction.MouseButton(272)
                                    "command" -> InputAction.Command(InputCommand.MENU)
                                    "pointer" -> InputAction.Pointer()
                                    "scroll" -> InputAction.Scroll()
                                    "directions" -> InputAction.Directions(103, 106, 108, 105)
                                    else -> InputAction.Keys(listOf(28))
                                }
                            }
                        },
                    )
                    // The hint appears only for keys, mouse and command drafts, and never in click
                    // mode.
                    if (!click && draft !is InputAction.Pointer && draft !is InputAction.Scroll && draft !is InputAction.Directions) {
                        // The first matching case wins. A trackpad that also has two dimensions
                        // gets the contact hint, not the axis hint.
                        val hint = when {
                            control.isTrackpad -> R.string.input_contact_action_hint
                            control.dimensions == 2 -> R.string.input_axis_action_hint
                            // Other one-dimensional controls that are not LT or RT get no hint.
                            control == InputControl.LT || control == InputControl.RT -> R.string.input_trigger_action_hint
                            else -> null
                        }
                        // Nothing is drawn when hint is null.
                        hint?.let {
                            Text(
                                text = stringResource(it),
                                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                    // This current shadows the parameter and is the smart-cast draft used by every
                    // branch below.
                    when (val current = draft) {
                        is InputAction.Keys -> ActionRow(
                            stringResource(R.string.input_keys),
                            actionLabel(current),
                            stringResource(R.string.ctrl_edit),
                            onClick = { editingKeys = true },
                        )

                        is InputAction.MouseButton -> {
                            // The options are the codes 272 through 274, three entries inclusive,
                            // each labelled through actionLabel.
                            ChoiceRow(
                                host = host,
                                key = "mouse-button",
                                title = stringResource(R.string.input_mouse_click),
                                hint = null,
                                options = (272..274).map { it to actionLabel(InputAction.MouseButton(it)) },
                                selected = current.code,
                                onChange = { draft = InputAction.MouseButton(it) },
                            )
                        }

                        is InputAction.Command -> {
                            // Every InputCommand entry is listed, labelled by commandLabel.
                            ChoiceRow(
                                host = host,
                                key = "command",
                                title = stringResource(R.string.input_command),
                                hint = null,
                                options = InputCommand.entries.map { it to commandLabel(it) },
                                selected = current.command,
                                onChange = { draft = InputAction.Command(it) },
                            )
                        }

                        is InputAction.Pointer -> {
                            // The speed is truncated for display, so 1499.7 shows as 1499.
                            Text(
                                stringResource(R.string.input_pointer_speed, current.speed.toInt()),
                                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                                color = MaterialTheme.colorScheme.onSurface,
                            )
                            // Each drag step replaces the draft with a copy that holds only the
                            // new speed.
                            Slider(
                                current.speed,
                                { draft = current.copy(speed = it) },
                                valueRange = 100f..3000f,
                                modifier = Modifier.padding(horizontal = 16.dp),
                            )
                        }

                        is InputAction.Scroll -> {
                            // false stands for vertical and true for horizontal.
                            ChoiceRow(
                                host = host,
                                key = "scroll-axis",
                                title = stringResource(R.string.input_scroll_axis),
                                hint = null,
                                options = listOf(false to stringResource(R.string.input_vertical), true to stringResource(R.string.input_horizontal)),
                                selected = current.horizontal,
                                onChange = { draft = current.copy(horizontal = it) },
                            )
                            // The scroll speed is truncated with toInt, the same way as the
                            // pointer speed.
                            Text(
                                stringResource(R.string.input_scroll_speed, current.speed.toInt()),
                                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                                color = MaterialTheme.colorScheme.onSurface,
                            )
                            // The range 1 to 60 is far narrower than the pointer's 100 to 3000.
                            Slider(
                                current.speed,
                                { draft = current.copy(speed = it) },
                                valueRange = 1f..60f,
                                modifier = Modifier.padding(horizontal = 16.dp),
                            )
                        }

                        is InputAction.Directions -> {
                            // A null diagonals list means diagonals are off. Otherwise the list
                            // follows the four cardinal codes.
                            val diagonalsEnabled = current.diagonals != null
                            // The order matches the arrow labels, so index 0 to 3 is cardinal and
                            // 4 onward is diagonal.
                            val bindings = listOf(current.up, current.right, current.down, current.left) + current.diagonals.orEmpty()
                            // Turning diagonals on keeps an existing list or seeds four zeros.
                            // Turning them off sets null, which drops the diagonal codes.
                            ToggleRow(
                                host = host,
                                key = "direction-diagonals",
                                label = stringResource(R.string.input_diagonal_keys),
                                hint = stringResource(R.string.input_diagonal_keys_hint),
                                checked = diagonalsEnabled,
                                onChange = {
                                    draft = current.copy(
                                        diagonals = if (it) current.diagonals ?: listOf(0, 0, 0, 0) else null,
                                    )
                                },
                            )
                            // take trims the arrow labels to the binding count: four without
                            // diagonals, eight with four diagonals.
                            listOf("↑", "→", "↓", "←", "↗", "↘", "↙", "↖").take(bindings.size).forEachIndexed { index, name ->
                                val value = bindings[index]
                                // A zero code means unbound. It reads as disabled for a cardinal
                                // slot and as the neighbours text for a diagonal slot.
                                val label = if (value == 0) {
                                    stringResource(if (index < 4) R.string.input_disabled else R.string.input_diagonal_neighbors)
                                } else {
                                    // Non-zero codes are formatted with the context captured at
                                    // the top.
                                    pcKeyLabel(context, value)
                                }
                                // Tapping a row opens the direction picker for that slot.
                                ActionRow(
                                    name,
                                    label,
                                    stringResource(R.string.ctrl_edit),
                                    onClick = { editingDirectionIndex = index },
                                )
                            }
                        }

                        else -> {}
                    }
                }
            }
            else -> Text(
                stringResource(R.string.input_disabled_hint),
                modifier = Modifier.padding(16.dp),
            )
        }
    }
    // The picker is drawn after the page. If the draft is not Keys, it starts from an empty list.
    if (editingKeys) {
        val current = draft as? InputAction.Keys
        // On confirm, sortedBy's Boolean key puts codes in PC_MODIFIERS (false) before the rest
        // (true), keeping relative order. For example, [a, b] with only b a modifier becomes [b,
        // a].
        KeyCombinationPicker(
            { editingKeys = false },
            {
                // Modifier keys first.
                draft = InputAction.Keys(it.sortedBy { key -> key !in PC_MODIFIERS })
                // The picker closes only after the new Keys draft is stored.
                editingKeys = false
            },
            current?.codes.orEmpty(),
            true,
            8,
            title = stringResource(R.string.input_keys),
            confirm = stringResource(R.string.gesture_save_changes),
        )
    }
    // Nothing is shown unless the draft is still Directions.
    editingDirectionIndex?.let { index ->
        val current = draft as? InputAction.Directions ?: return@let
        // bindings is rebuilt exactly as for the rows so that index points at the same slot.
        val bindings = listOf(current.up, current.right, current.down, current.left) + current.diagonals.orEmpty()
        // The initial selection drops zero, so an unbound slot opens with nothing chosen.
        KeyCombinationPicker(
            { editingDirectionIndex = null },
            { selected ->
                val values = bindings.toMutableList()
                // Only the first selected code is kept. An empty selection stores 0, which leaves
                // the slot unbound.
                values[index] = selected.firstOrNull() ?: 0
                // Diagonals stay on or off as before. When on, every value after index 3 becomes
                // the new diagonal list.
                draft = InputAction.Directions(
                    up = values[0],
                    right = values[1],
                    down = values[2],
                    left = values[3],
                    diagonals = if (current.diagonals != null) values.drop(4) else null,
                )
                // Closing comes after the write, so the rows recompose with the new code.
                editingDirectionIndex = null
            },
            listOf(bindings[index]).filter { it != 0 },
            true,
            1,
            true,
            title = stringResource(R.string.input_direction_keys),
            confirm = stringResource(R.string.gesture_save_changes),
        )
    }
}
