/*
 * Renders the body of the added-game editor dialog. It shows a title row and then a scrolling list
 * of rows for the name, the target executable, the start folder, the launch options, each artwork
 * slot, logo repositioning and removal. The class keeps no state of its own: every field is a
 * caller-owned MutableState or callback. Each row only sets one of those states or calls change or
 * onRemove, and the caller reacts by showing the matching editor. Displayed values come from
 * gameState once it is loaded, otherwise from preview.
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.runtime.key
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R
import com.taldevik.launcher.frontend.AddedGameArt
import com.taldevik.launcher.frontend.AddedGameEdits
import com.taldevik.launcher.frontend.AddedGames
import java.io.File

/**
 * editing holds a key such as "name", "start" or "launch" that tells the caller which text editor
 * to open; the caller applies the edits through change.
 */
internal class AddedGameEditorColumnContent(
    private val preview: EditPreview,
    private val close: () -> Unit,
    private val request: EditRequest,
    private val colors: ColorScheme,
    private val gameState: MutableState<AddedGames.Game?>,
    private val onBack: () -> Unit,
    private val first: FocusRequester,
    private val position: LoadedPosition?,
    private val onRemove: (String, Long?, String) -> Unit,
    private val folder: String,
    private val editing: MutableState<String?>,
    private val targetOpen: MutableState<Boolean>,
    private val change: (() -> Unit) -> Unit,
    private val app: Context,
    private val ranked: MutableState<List<File>?>,
    private val otherExe: MutableState<Boolean>,
    private val arts: MutableState<List<AddedGameArt.SlotState>>,
    private val artSlot: MutableState<AddedGameArt.Slot?>,
    private val logoOpen: MutableState<Boolean>,
    private val armed: MutableState<Boolean>,
    private val unreachable: MutableState<Boolean>,
) {
    @Composable
    fun ColumnScope.Content() {
        // g is null until the game loads. Until then, the start, artwork, other-executable and
        // logo rows ignore clicks or are disabled, while the name and launch rows still set
        // editing.
        val g = gameState.value
        val name = g?.name ?: preview.name
        // The back and close actions are only shown when the dialog was opened from the summary,
        // since onBack returns there.
        DialogTitleRow(
            title = name,
            onClose = close,
            actions = if (request.fromSummary) {
                {
                    AddedGameEditorTitleActions(
                        colors = colors,
                        onBack = onBack,
                        close = close,
                    )
                }
            } else null,
        )
        // Caps the list at 72% of the screen height, for example 576dp on an 800dp screen, and
        // scrolls anything beyond that.
        val maxHeight = (LocalConfiguration.current.screenHeightDp * 0.72f).dp
        Column(
            Modifier.fillMaxWidth().heightIn(max = maxHeight).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            FieldRow(stringResource(R.string.edit_name), first, { editing.value = "name" }) {
                AddedGameEditorNameField(name)
            }
            // Clicking the target row toggles the inline list of candidate executables below it.
            FieldRow(stringResource(R.string.edit_target), onClick = { targetOpen.value = !targetOpen.value }) {
                AddedGameEditorTargetField(g, preview)
            }
            if (targetOpen.value) {
                Column(Modifier.padding(start = 16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    val files = ranked.value
                    // Keying by path keeps each row's identity if the ranked list changes order.
                    // Loading is shown while either the game or the ranked list is still null.
                    if (g != null && files != null) for (f in files) key(f.path) {
                        PickerRow(
                            null,
                            f.name,
                            // Directory part of the path relative to the game folder, if any.
                            f.relativeToOrSelf(g.folder).invariantSeparatorsPath
                                .substringBeforeLast('/', "").ifEmpty { null },
                            selected = f.path == g.exe.path,
                        ) {
                            // The picker collapses before the new executable is applied.
                            targetOpen.value = false
                            change { AddedGameEdits.setExe(app, folder, f) }
                        }
                    } else Box(Modifier.padding(8.dp)) { Loading() }
                    PickerRow(null, stringResource(R.string.edit_other_exe), null, enabled = g != null) {
                        otherExe.value = true
                    }
                }
            }
            FieldRow(stringResource(R.string.edit_start_in), onClick = { if (g != null) editing.value = "start" }) {
                AddedGameEditorStartField(g, preview)
            }
            FieldRow(
                stringResource(R.string.edit_launch_options),
                onClick = { editing.value = "launch" },
            ) {
                AddedGameEditorLaunchField(g?.launchOptions ?: preview.launchOptions)
            }
            // Artwork section.
            Text(
                stringResource(R.string.edit_artwork),
                Modifier.padding(start = 4.dp, top = 8.dp),
                color = colors.onSurfaceVariant,
                fontSize = 12.sp,
            )
            // Walks every slot in declaration order. state is null when arts has no entry for that
            // slot yet.
            for (slot in AddedGameArt.Slot.values()) key(slot) {
                val state = arts.value.firstOrNull { it.slot == slot }
                FieldRow(slot.label(), onClick = { if (g != null) artSlot.value = slot }) {
                    AddedGameArtSlotField(slot, state, preview)
                }
            }
            // Reposition logo sits after the artwork slots.
            PickerRow(
                Icons.Outlined.Tune,
                stringResource(R.string.art_adjust_logo),
                subtitle = logoPositionSummary(position?.value),
                enabled = g != null && position != null,
            ) { logoOpen.value = true }

            // Removal takes two clicks: the first click only arms the row, and the second disarms
            // it and removes the game.
            RemoveRow(armed.value) {
                if (!armed.value) { armed.value = true } else {
                    armed.value = false
                    // Reads gameState.value at click time rather than the g captured during
                    // composition, so the latest appId and name are passed.
                    onRemove(folder, gameState.value?.appId, gameState.value?.name ?: preview.name)
                    // Return to the summary first if that is where the dialog came from, then
                    // close the dialog.
                    if (request.fromSummary) onBack()
                    close()
                }
            }
        }
        // This error sits outside the scrolling column, so it stays visible no matter where the
        // list is scrolled.
        if (unreachable.value)
            Text(stringResource(R.string.games_add_unreachable), color = colors.error, fontSize = 12.sp)
    }
}
