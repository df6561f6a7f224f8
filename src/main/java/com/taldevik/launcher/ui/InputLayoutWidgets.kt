/*
 * Draws Compose pieces for choosing input layouts: a row that pairs a layout's preview with its
 * name and summary plus a manage button, the preview itself as an embedded Android view, and a
 * color row with a dropdown. The color row keeps no state of its own. Its menu shows only while
 * host.open equals "layout-color", so toggling the chip, dismissing the menu and picking an item
 * all work through that one shared field.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.taldevik.launcher.R
import com.taldevik.launcher.input.ControllerPrefs
import com.taldevik.launcher.input.InputRole
import com.taldevik.launcher.input.SavedInputLayout

/**
 * Shows one saved layout. Tapping the info area calls onPick, while the trailing button calls
 * onManage, so the two actions stay separate targets.
 */
@Composable
fun InputLayoutRow(
    layout: SavedInputLayout,
    role: InputRole,
    summary: String?,
    onManage: () -> Unit,
    onPick: () -> Unit,
) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // Focusable area showing the layout's thumbnail, name and summary.
        Row(
            Modifier.weight(1f).focusRow { onPick() }.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            InputLayoutThumbnail(layout, role)
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(layout.name, style = MaterialTheme.typography.titleMedium)
                // When summary is null, the line falls back to a count string built from the
                // number of elements in the layout.
                Text(
                    summary ?: stringResource(R.string.input_layout_count, layout.elements.size),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // The test tag carries the layout id so each row's button can be found on its own.
        PadTextButton(onManage, Modifier.testTag("layout-manage-${layout.id}")) {
            Text(stringResource(R.string.input_layout_manage))
        }
    }
}

@Composable
fun InputLayoutThumbnail(layout: SavedInputLayout, role: InputRole) {
    // The factory builds the view once, and update pushes the current layout and role on each
    // recomposition, so the preview follows changes without rebuilding the view.
    AndroidView(
        factory = { InputLayoutPreviewView(it) },
        modifier = Modifier
            .width(112.dp)
            .height(76.dp)
            .testTag("layout-preview-${layout.id}"),
        update = { it.update(layout, role) },
    )
}

/** Per-role color: none (gray swatch) or one of the fixed tints from [ControllerPrefs]. */
@Composable
fun InputColorRow(host: MenuHost, value: Int?, onPick: (Int?) -> Unit) {
    val open = host.open == "layout-color"
    // The null entry stands for gray and comes first, so it receives initial focus when the menu
    // opens.
    val options = listOf<Pair<Int?, Int>>(null to R.string.ctrl_tint_gray) + ControllerPrefs.tints
    SettingsRow(stringResource(R.string.ctrl_color), null) {
        Box {
            // A value that matches no option shows the custom label, and then no menu item is
            // marked selected.
            val label = options.firstOrNull { it.first == value }?.second?.let { stringResource(it) }
            ValueChip(
                label ?: stringResource(R.string.ctrl_custom),
                open,
                modifier = Modifier.testTag("setting-layout-color"),
            ) {
                // Tapping the chip toggles the menu, and opening it overwrites whatever key
                // host.open held before.
                host.open = if (open) null else "layout-color"
            }
            // Dismiss clears host.open only while it still holds this menu's key, so it leaves
            // alone a menu opened elsewhere in the meantime.
            AnchoredMenu(
                open,
                { if (host.open == "layout-color") host.open = null },
                stringResource(R.string.ctrl_color),
            ) { initialFocus ->
                options.forEachIndexed { i, (hex, label) ->
                    val text = stringResource(label)
                    MenuItem(
                        label = text,
                        selected = value == hex,
                        focusRequester = if (i == 0) initialFocus else null,
                        leading = {
                            Box(
                                Modifier.size(14.dp)
                                    .background(Color(hex ?: GRAY_SWATCH), CircleShape)
                                    .border(1.dp, Color.White.copy(alpha = 0.35f), CircleShape)
                            )
                        },
                    ) {
                        // Picking reports the value first, then closes the menu.
                        onPick(hex)
                        host.open = null
                    }
                }
            }
        }
    }
}

/**
 * This is the swatch fill for the null option, while the other options use their own value as an
 * ARGB color.
 */
private const val GRAY_SWATCH = 0xFF26292E.toInt()
