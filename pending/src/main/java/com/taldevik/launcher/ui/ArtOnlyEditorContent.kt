/*
 * Renders the body of an artwork-only editor dialog as a lambda with a ColumnScope receiver: a
 * fixed title row, then a height-capped scrolling column holding an optional launch-options row,
 * one row per art slot and a logo-adjust picker. The MutableState objects come from the
 * constructor's caller and are shared with it. This class reads them to build the rows, and the
 * click handlers write editingLaunch, artSlot or logoOpen to ask the caller to open the matching
 * editor.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.taldevik.launcher.R
import com.taldevik.launcher.frontend.AddedGameArt

/** Dialog body: title row, optional launch options, one FieldRow per art
 *  slot and the logo adjust PickerRow, in a scrolling column. */
internal class ArtOnlyEditorContent(
    private val name: String,
    private val close: () -> Unit,
    private val launchAppId: Int?,
    private val first: FocusRequester,
    private val colors: ColorScheme,
    private val target: ArtTarget?,
    private val position: LoadedPosition?,
    private val launchSaving: MutableState<Boolean>,
    private val launchOptions: MutableState<String?>,
    private val editingLaunch: MutableState<String?>,
    private val launchError: MutableState<Int?>,
    private val arts: MutableState<List<AddedGameArt.SlotState>>,
    private val artSlot: MutableState<AddedGameArt.Slot?>,
    private val logoOpen: MutableState<Boolean>,
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(dialogScope: ColumnScope) {
        // The title row sits outside the scrolling column, so it stays visible while the fields
        // scroll.
        DialogTitleRow(name, close)
        // Caps the scroll area at 72% of the screen height; for example, an 800dp screen gives a
        // 576dp maximum.
        val maxHeight = LocalConfiguration.current.screenHeightDp.dp * 0.72f
        Column(
            Modifier.fillMaxWidth().heightIn(max = maxHeight).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The launch-options row and its note appear only when there is an app id to save
            // options against.
            if (launchAppId != null) {
                // Opening does nothing while a save is running or while launchOptions is null;
                // otherwise the current text is copied into editingLaunch.
                FieldRow(
                    stringResource(R.string.edit_launch_options), first,
                    onOpen = { if (!launchSaving.value) launchOptions.value?.let { editingLaunch.value = it } },
                    content = ArtOnlyEditorOptionsContent(launchOptions, launchSaving),
                )
                // errRes is a string resource id; when one is set it replaces the hint line.
                launchError.value?.let { errRes ->
                    Text(
                        stringResource(errRes), modifier = Modifier.padding(start = 4.dp),
                        color = colors.error, fontSize = 12.sp,
                    )
                } ?: Text(
                    stringResource(R.string.edit_launch_options_steam_hint),
                    modifier = Modifier.padding(start = 4.dp),
                    color = colors.onSurfaceVariant, fontSize = 12.sp,
                )
            }
            // Uses 8dp of top padding after the launch block and 2dp when the artwork heading
            // comes first.
            Text(
                stringResource(R.string.edit_artwork), modifier = Modifier.padding(start = 4.dp, top = if (launchAppId != null) 8.dp else 2.dp),
                color = colors.onSurfaceVariant, fontSize = 12.sp,
            )
            // key(s) ties each row's composition state to its slot.
            AddedGameArt.Slot.entries.forEach { s ->
                key(s) {
                    // The focus requester goes to the COVER row only when no launch row has taken
                    // it. The slot state is null when arts has no entry for that slot, and opening
                    // does nothing without a target.
                    FieldRow(
                        label(s), if (s == AddedGameArt.Slot.COVER && launchAppId == null) first else null,
                        onOpen = { if (target != null) artSlot.value = s },
                        content = ArtOnlyEditorSlotContent(s, arts.value.firstOrNull { it.slot == s }),
                    )
                }
            }
            // Enabled only when both target and position are present.
            PickerRow(
                Icons.Outlined.Tune, stringResource(R.string.art_adjust_logo),
                logoPositionSummary(position?.value),
                enabled = target != null && position != null,
                onClick = { logoOpen.value = true },
            )
        }
    }
}
