/*
 * Builds the property form for one input surface element. Each control copies the element with one
 * field changed and passes the copy to onChange, so the caller owns the element and must pass back
 * the updated one for the form to show the edit. Buttons and triggers get a toggle row, a shape
 * choice and a symbol menu with an image import. Trackpads get a mouse-gesture toggle, and sticks
 * get floating, adaptive-capture and hide-idle toggles. A label toggle appears only in certain
 * cases, and an opacity slider always ends the form.
 */
package com.taldevik.launcher.ui

import android.graphics.Color
import android.graphics.Paint
import android.view.KeyEvent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.taldevik.launcher.R
import com.taldevik.launcher.input.InputAction
import com.taldevik.launcher.input.InputButtonIcons
import com.taldevik.launcher.input.InputButtonImages
import com.taldevik.launcher.input.InputButtonShape
import com.taldevik.launcher.input.InputElementKind
import com.taldevik.launcher.input.InputSurfaceElement
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt

/**
 * The form holds no copy of the element. The action is read only as Directions, to decide whether
 * the label toggle appears; a null or non-Directions action counts as having no bound direction.
 */
@Composable
fun InputElementProperties(
    element: InputSurfaceElement,
    action: InputAction? = null,
    onChange: (InputSurfaceElement) -> Unit,
) {
    // The image import finishes after a suspend, so it applies its result to
    // the latest element and callback rather than the ones captured when the
    // picker was launched.
    val currentElement by rememberUpdatedState(element)
    val currentOnChange by rememberUpdatedState(onChange)
    OutlinedTextField(
        value = element.name,
        onValueChange = { onChange(element.copy(name = it.take(80))) },
        modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp),
        label = { Text(stringResource(R.string.input_element_name)) },
        singleLine = true,
    )
    // Buttons and triggers share this whole section, including the image picker.
    if (element.kind == InputElementKind.BUTTON || element.kind == InputElementKind.TRIGGER) {
        val host = rememberMenuHost()
        val context = LocalContext.current
        val scope = rememberCoroutineScope()
        // GetContent delivers a null uri when the picker is cancelled, and the callback then
        // returns without changing anything.
        val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            uri ?: return@rememberLauncherForActivityResult
            scope.launch {
                // The import runs on the IO dispatcher. A null path leaves the element as it was.
                val path = withContext(Dispatchers.IO) {
                    InputButtonImages.import(context.applicationContext, uri)
                }
                // The icon is reset to 0 along with the new image, and each menu item below clears
                // the image when it sets an icon, so this menu never leaves both set at once.
                if (path != null) currentOnChange(currentElement.copy(icon = 0, image = path))
            }
        }
        ToggleRow(
            host = host,
            key = "element-toggle",
            label = stringResource(R.string.input_toggle_button),
            hint = stringResource(R.string.input_toggle_button_hint),
            checked = element.toggle,
            onChange = { onChange(element.copy(toggle = it)) },
        )
        ChoiceRow(
            host = host,
            key = "element-shape",
            title = stringResource(R.string.input_button_shape),
            hint = null,
            selected = element.buttonShape,
            options = InputButtonShape.entries.map { shape ->
                val label = when (shape) {
                    InputButtonShape.ROUNDED -> R.string.input_shape_rounded
                    InputButtonShape.PILL -> R.string.input_shape_pill
                    InputButtonShape.CIRCLE -> R.string.input_shape_circle
                    InputButtonShape.RECTANGLE -> R.string.input_shape_rectangle
                }
                shape to stringResource(label)
            },
            onChange = { onChange(element.copy(buttonShape = it)) },
        )
        // host.open holds a single key, so this menu is open only while that key is
        // "element-icon". Clicking the chip switches between that key and null.
        val iconMenuOpen = host.open == "element-icon"
        SettingsRow(
            stringResource(R.string.input_button_symbol),
            null,
            trailing = {
                Box {
                    ValueChip(
                        text = when {
                            // The image takes precedence over an icon code, and an icon code over
                            // plain text, for the chip's label.
                            element.image.isNotEmpty() -> stringResource(R.string.input_imported_image)
                            element.icon != 0 -> InputButtonIcons.label(context, element.icon)
                            else -> stringResource(R.string.input_button_text)
                        },
                        open = iconMenuOpen,
                        onClick = { host.open = if (iconMenuOpen) null else "element-icon" },
                    )
                    // Anchored to the chip within the same Box.
                    AnchoredMenu(
                        expanded = iconMenuOpen,
                        onDismiss = { host.open = null },
                        title = stringResource(R.string.input_button_symbol),
                    ) { firstItemFocus ->
                        MenuItem(
                            stringResource(R.string.input_button_text),
                            element.icon == 0 && element.image.isEmpty(),
                            onClick = {
                                onChange(element.copy(icon = 0, image = ""))
                                host.open = null
                            },
                            focusRequester = firstItemFocus,
                        )
                        // This item closes the menu before the picker launches. The element
                        // changes only later, if the import callback gets a path.
                        MenuItem(
                            stringResource(R.string.screen_key_image),
                            element.image.isNotEmpty(),
                            onClick = {
                                host.open = null
                                picker.launch("image/*")
                            },
                        )
                        // Each icon code gets its own item. An item is checked only when no
                        // imported image overrides its code.
                        InputButtonIcons.codes.forEach { code ->
                            MenuItem(
                                InputButtonIcons.label(context, code),
                                element.icon == code && element.image.isEmpty(),
                                onClick = {
                                    onChange(element.copy(icon = code, image = ""))
                                    host.open = null
                                },
                                // Drawn by the icon set's own renderer with a
                                // remembered Paint tinted in onSurface.
                                leading = {
                                    val onSurface = MaterialTheme.colorScheme.onSurface
                                    val drawable = remember(context, code) {
                                        // The drawable is kept per context and code, so
                                        // recomposition does not reload it.
                                        InputButtonIcons.drawable(context, code)
                                    }
                                    val paint = remember { Paint(Paint.ANTI_ALIAS_FLAG) }
                                    Canvas(Modifier.size(22.dp)) {
                                        // Compose colour channels are floats in 0..1, while
                                        // android Color.argb takes 0..255 ints. toInt truncates,
                                        // so an alpha of 0.5 becomes 127.
                                        paint.color = Color.argb(
                                            (onSurface.alpha * 255).toInt(),
                                            (onSurface.red * 255).toInt(),
                                            (onSurface.green * 255).toInt(),
                                            (onSurface.blue * 255).toInt(),
                                        )
                                        // The icon is centred in the 22dp canvas and sized to the
                                        // canvas's smaller side.
                                        InputButtonIcons.draw(
                                            drawContext.canvas.nativeCanvas,
                                            code,
                                            size.width / 2,
                                            size.height / 2,
                                            size.minDimension,
                                            paint,
                                            drawable,
                                        )
                                    }
                                },
                            )
                        }
                    }
                }
            },
        )
    }
    if (element.kind == InputElementKind.TRACKPAD) {
        val host = rememberMenuHost()
        ToggleRow(
            host = host,
            key = "element-mouse-gestures",
            label = stringResource(R.string.input_mouse_gestures),
            hint = stringResource(R.string.input_mouse_gestures_hint),
            checked = element.mouseGestures,
            onChange = { onChange(element.copy(mouseGestures = it)) },
        )
    }
    if (element.kind == InputElementKind.STICK) {
        // The floating and hide-idle rows carry the resolved capture level
        // along, so it is pinned once either of them is edited.
        val host = rememberMenuHost()
        // The level is the explicit adaptiveCapture if one is set, otherwise adaptiveStick. For
        // example, if adaptiveCapture is null and adaptiveStick is true, toggling floating also
        // writes adaptiveCapture = true.
        val level = element.adaptiveCapture ?: element.adaptiveStick
        ToggleRow(host, "element-floating", stringResource(R.string.input_floating_stick), null, element.floating,
            onChange = { onChange(element.copy(floating = it, adaptiveCapture = level)) })
        // The adaptive-capture row is offered only while the stick floats.
        if (element.floating) {
            ToggleRow(host, "element-adaptive-capture", stringResource(R.string.input_adaptive_capture), null,
                element.adaptiveStick, onChange = { onChange(element.copy(adaptiveCapture = it)) })
        }
        ToggleRow(host, "element-hide-idle", stringResource(R.string.input_hide_idle), null, element.hideStickAtRest,
            onChange = { onChange(element.copy(hideWhenIdle = it, adaptiveCapture = level)) })
    }
    // The label toggle gets its own host, separate from those of the kind-specific sections.
    val host = rememberMenuHost()
    // The label toggle is offered for text-only buttons and legacy sticks,
    // and for sticks and D-pads once any of their directions is bound.
    val directions = action as? InputAction.Directions
    // This is true when any of the four cardinal codes is not KEYCODE_UNKNOWN. Diagonals count
    // only for sticks, and null diagonals count as none, so a D-pad's diagonals never count.
    val directionsBound = directions != null && (
        listOf(directions.up, directions.right, directions.down, directions.left) +
            if (element.kind == InputElementKind.STICK) directions.diagonals.orEmpty() else emptyList()
        ).any { it != KeyEvent.KEYCODE_UNKNOWN }
    // && binds tighter than ||. This reads as either a button or trigger with neither icon nor
    // image, or a stick whose id starts with "legacy:".
    val labelMeaningful = (element.kind == InputElementKind.BUTTON ||
        element.kind == InputElementKind.TRIGGER) &&
        element.icon == 0 && element.image.isEmpty() ||
        (element.kind == InputElementKind.STICK && element.id.startsWith("legacy:"))
    // By the same precedence, this shows the toggle when labelMeaningful holds, or when a stick or
    // D-pad has a bound direction.
    if (labelMeaningful || (element.kind == InputElementKind.STICK || element.kind == InputElementKind.DPAD) &&
        directionsBound
    ) {
        ToggleRow(
            host = host,
            key = "element-label",
            label = stringResource(R.string.input_show_label),
            hint = null,
            checked = element.showLabel,
            onChange = { onChange(element.copy(showLabel = it)) },
        )
    }
    // Stored opacity is a 0..1 fraction shown as a clamped percent. For example, 0.1 shows as 20,
    // and 0.734 rounds to 73. The slider writes it/100f back, so a stored value below 0.2 stays
    // unchanged until the slider is moved.
    val percent = (element.opacity * 100).roundToInt().coerceIn(20, 100)
    SliderRow(
        label = stringResource(R.string.ctrl_opacity),
        hint = null,
        value = percent,
        onChange = { onChange(element.copy(opacity = it / 100f)) },
        range = 20..100,
        step = 5,
        valueText = { "$it%" },
        modifier = Modifier.testTag("setting-element-opacity"),
    )
}
