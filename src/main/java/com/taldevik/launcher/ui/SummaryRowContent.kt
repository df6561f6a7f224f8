package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.material3.MaterialTheme
import androidx.compose.foundation.layout.size
import androidx.compose.ui.unit.dp
import androidx.compose.material.icons.filled.Warning
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R
import com.taldevik.launcher.frontend.AddedGameArt
import com.taldevik.launcher.frontend.AddedGames
import java.io.File

/** One row of the added-games summary: the cover thumbnail, the game's name and exe file name,
 *  a mark when the exe is uncertain, and a two-tap remove button. The first tap arms the row
 *  (keyed by its folder path); a second tap on the armed row disarms it, hides the row and
 *  reports the removal. */
internal class SummaryRowContent(
    private val cover: File?,
    private val game: AddedGames.Game,
    private val onRemove: (String, Long, String) -> Unit,
    private val colors: ColorScheme,
    private val armedState: MutableState<String?>,
    private val goneState: MutableState<Set<String>>,
) {
    /**
     * Both delegates write through to state shared with other rows, so only one folder path can be
     * armed at a time across the summary.
     */
    private var armed by armedState
    private var gone by goneState

    @Composable
    operator fun invoke(scope: RowScope, ready: Boolean) {
        SlotThumb(AddedGameArt.Slot.COVER, cover, 0.9f)
        Column(
            modifier = with(scope) { Modifier.weight(1f) },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(text = game.name, color = colors.onBackground, fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 1)
            Text(text = game.exe.name, color = colors.onSurfaceVariant, fontSize = 12.sp,
                overflow = TextOverflow.Ellipsis, maxLines = 1)
        }
        if (game.exeUncertain) UncertainMark(stringResource(R.string.mode_added_exe_check))
        // Rows are keyed by folder path, so two games sharing a folder would arm and hide
        // together.
        val identity = game.folder.path
        val isArmed = armed == identity
        val removeLabel = stringResource(R.string.summary_remove_game, game.name)
        // The lambda is rebuilt only when these keys change; it reads armed at tap time through
        // the delegate, so it never acts on a stale value.
        val emitRemove = remember(identity, onRemove, game) {
            {
                if (armed != identity) {
                    armed = identity
                } else {
                    armed = null
                    // The row is hidden before onRemove runs; adding a path already in the set
                    // leaves it unchanged.
                    gone = gone + identity
                    onRemove(identity, game.appId, game.name)
                }
            }
        }
        RemoveX(isArmed, removeLabel, emitRemove)
    }
}

/** A warning mark with [description] for screen readers: the program picked may not be the game's. */
@Composable
private fun UncertainMark(description: String) {
    androidx.compose.material3.Icon(
        androidx.compose.material.icons.Icons.Filled.Warning,
        contentDescription = description,
        tint = MaterialTheme.colorScheme.error,
        modifier = Modifier.size(16.dp),
    )
}
