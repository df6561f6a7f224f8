/*
 * Draws the body of the art chooser dialog for one art slot: a title row with a back button, then
 * a scrolling column whose height is capped. While the options are still null it shows a progress
 * bar. Otherwise it shows the options grouped by source in a fixed order, marks the chosen one,
 * and adds a SteamGridDb note whenever that status is not OK. Three picker rows follow: two only
 * flip searchingState or pickingState for the caller to react to, and reset launches
 * ArtApply.applyChoice. The one FocusRequester `first` goes to the first option shown, or to the
 * pick-image row when there are no options.
 */
package com.taldevik.launcher.ui

import android.content.Context

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.taldevik.launcher.R
import com.taldevik.launcher.frontend.AddedGameArt
import com.taldevik.launcher.frontend.SteamGridDb

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ColumnScope.ArtChooserScrollContent(
    slotName: String,
    onCloseAll: () -> Unit,
    colors: ColorScheme,
    back: () -> Unit,
    first: FocusRequester,
    scope: CoroutineScope,
    target: ArtTarget,
    app: Context,
    slot: AddedGameArt.Slot,
    onChanged: () -> Unit,
    options: List<AddedGameArt.Option>?,
    current: AddedGameArt.SlotState?,
    chosen: String?,
    apply: (AddedGameArt.Option) -> Unit,
    sgdbState: SteamGridDb.Status,
    searchingState: MutableState<Boolean>,
    pickingState: MutableState<Boolean>,
) {
    // The title row's close action dismisses the whole dialog through onCloseAll, while its icon
    // button only steps back through back.
    DialogTitleRow(slotName, { onCloseAll() }) {
        IconButton(onClick = back) {
            Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = null, tint = colors.onSurface)
        }
    }
    // The height cap is 72% of the screen height; on an 800dp screen that is 576dp, and anything
    // taller scrolls.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .heightIn(
                    max = (LocalConfiguration.current.screenHeightDp * 0.72f).dp,
                ).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        when {
            // A null list means loading. An empty list takes the else branch, so it shows no
            // groups but can still show the SteamGridDb note.
            options == null ->
                LinearProgressIndicator(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                )

            else -> {
                // Only the very first option shown takes the initial focus.
                var focusGiven = false
                // One wrapping row of options per source, in this order.
                listOf("folder", "steam", "sgdb").forEach { group ->
                    val groupOpts = options.filter { it.group == group }
                    // A group with no options gets neither a label nor a row. Options whose group
                    // is not one of these three are never shown.
                    if (groupOpts.isEmpty()) return@forEach
                    Text(
                        artSourceLabel(group),
                        fontSize = 12.sp,
                        color = colors.onSurfaceVariant,
                        modifier = Modifier.padding(start = 2.dp, top = 4.dp),
                    )
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        groupOpts.forEach { opt ->
                            key(opt.full) {
                                // focusGiven is a plain local that restarts on each composition,
                                // so focus goes to the first option across all groups. For
                                // example, if "folder" is empty and "steam" has two options, the
                                // first steam option gets it.
                                ArtOption(
                                    slot = slot,
                                    option = opt,
                                    selected = current?.chosen == true && opt.full == chosen,
                                    focusRequester = if (!focusGiven) first.also { focusGiven = true } else null,
                                    description = "${artSourceLabel(group)} $slotName",
                                    onClick = { apply(opt) },
                                )
                            }
                        }
                    }
                }
                // The note appears below all the groups, even when some sgdb options were listed.
                if (sgdbState != SteamGridDb.Status.OK) SgdbNote(sgdbState)
            }
        }
        PickerRow(
            Icons.Outlined.Search,
            stringResource(R.string.art_search_sgdb),
            null,
            onClick = { searchingState.value = true },
        )
        PickerRow(
            Icons.Outlined.Image,
            stringResource(R.string.art_pick_image),
            null,
            onClick = { pickingState.value = true },
            focusRequester = if (options.isNullOrEmpty()) first else null,
        )
        PickerRow(
            null,
            stringResource(R.string.art_reset),
            null,
            onClick = { scope.launch { ArtApply.applyChoice(target, app, slot, null, onChanged, back) } },
        )
    }
}
