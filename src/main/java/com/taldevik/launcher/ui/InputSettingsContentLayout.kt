/*
 * Renders the layout section of input settings, branching on whether the layout is editable and on
 * the active role. Every edit builds a modified copy of the layout and passes it through update as
 * withLayout, so nothing is mutated in place. The surface editor opens by setting the shared
 * surface flag. Saved layouts are reached by navigating the page to LAYOUTS.
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R
import com.taldevik.launcher.input.InputLibrary
import com.taldevik.launcher.input.InputRole
import com.taldevik.launcher.input.PadKit
import com.taldevik.launcher.input.SavedInputLayout

/** Layout section: surface editor entry, saved layouts, tint, opacity and quick-button toggles. */
@Composable
internal fun ColumnScope.inputSettingsContentLayout(
    layout: SavedInputLayout,
    host: MenuHost,
    context: Context,
    onChanged: () -> Unit,
    role: MutableState<InputRole>,
    surface: MutableState<Boolean>,
    page: MutableState<InputPage>,
    library: MutableState<InputLibrary>,
    error: MutableState<String?>,
) {
    if (layout.editable) {
        InputNavigationRow(
            label = stringResource(R.string.input_edit_layout),
            value = layout.name,
            modifier = Modifier.testTag("input-surface-${role.value.name.lowercase()}"),
            onClick = { surface.value = true },
        )
    } else {
        InputHint(layout.name)
    }
    InputNavigationRow(
        stringResource(R.string.input_saved_layouts),
        stringResource(R.string.input_saved_layouts_hint),
        onClick = { go(host, page, InputPage.LAYOUTS) },
    )
    if (layout.editable) {
        // The tint row is hidden when every element of the primary layout has kit artwork.
        val kit = PadKit.forOverlay(context, layout)
        // If kit is null, hasArtwork is false and the tint row shows. With a kit and an empty
        // element list, all() returns true and the row is hidden. A SECONDARY role always shows
        // the tint row.
        val hasArtwork = role.value == InputRole.PRIMARY &&
            kit != null && layout.elements.all { kit.artwork(it) }
        if (!hasArtwork) {
            InputColorRow(host, layout.style.tint) { value ->
                update(context, onChanged, library, error) {
                    it.withLayout(layout.copy(style = layout.style.copy(tint = value)))
                }
            }
        }
        // Opacity is a whole percent from 1 to 100 in steps of 1, and the display lambda renders
        // 40 as "40%".
        SliderRow(
            label = stringResource(R.string.ctrl_opacity),
            value = layout.style.opacity,
            range = 1..100,
            step = 1,
            display = { "$it%" },
            onChange = { value ->
                update(context, onChanged, library, error) {
                    it.withLayout(layout.copy(style = layout.style.copy(opacity = value)))
                }
            },
        )
        layout.quickButtons.forEach { command ->
            ToggleRow(
                host,
                key = "quick-${command.name.lowercase()}",
                label = stringResource(quickButtonLabel(command)),
                checked = command !in layout.style.hidden,
                onChange = { enabled ->
                    update(context, onChanged, library, error) {
                        it.withLayout(layout.withQuickButton(command, enabled))
                    }
                },
            )
        }
    }
    // This hint appears for SECONDARY whether or not the layout is editable.
    if (role.value == InputRole.SECONDARY) {
        InputHint(stringResource(R.string.input_second_screen_enable))
    }
}
