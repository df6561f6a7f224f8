/*
 * Renders a scaling-filter menu: a heading with the current choice, one full-width button per
 * option, a note, and a button that resets to the general setting. The composable holds no state
 * of its own. Picks and resets go out through `onPick` and `onResetGame`, so the caller must pass
 * a new `selected` and `hasGameOverride` before any change shows. Each button fires its callback
 * from both a touch click and `controllerConfirm`.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.taldevik.launcher.R

// Scaling-filter menu body: one button per option, plus a reset-to-general button.

@Composable
fun ScalingFilterMenu(
    selected: Int,
    options: List<Pair<Int, String>>,
    hasGameOverride: Boolean,
    onPick: (Int) -> Unit,
    onResetGame: () -> Unit,
    gameName: String? = null,
) {
    val cs = MaterialTheme.colorScheme
    // Finds the label whose mode equals `selected`; if no option matches, the raw number is shown
    // instead, e.g. `selected` 3 with no pair for 3 shows "3".
    val currentName = options.firstOrNull { it.first == selected }?.second ?: selected.toString()
    val heading = if (hasGameOverride) {
        // A null `gameName` is formatted as an empty string.
        stringResource(R.string.display_filter_game_profile, gameName.orEmpty(), currentName)
    } else {
        stringResource(R.string.display_filter_default_profile, currentName, currentName)
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 10.dp, end = 10.dp, bottom = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = heading,
            style = MaterialTheme.typography.bodySmall,
            color = cs.onSurfaceVariant,
            modifier = Modifier.padding(bottom = 6.dp),
        )
        // Options render in list order. Only the first button gets zero top padding, so the 6dp
        // gaps fall between buttons. The button whose mode equals `selected` gets a faint primary
        // fill and primary text.
        options.forEachIndexed { idx, (mode, label) ->
            val isSelected = selected == mode
            OutlinedButton(
                onClick = { onPick(mode) },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = if (idx == 0) 0.dp else 6.dp)
                    .controllerConfirm { onPick(mode) },
                colors = ButtonDefaults.outlinedButtonColors(
                    containerColor = if (isSelected) cs.primary.copy(alpha = 0.16f) else cs.surface,
                    contentColor = if (isSelected) cs.primary else cs.onSurface,
                ),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
            ) { Text(text = label) }
        }
        Text(
            text = stringResource(R.string.display_filter_note),
            style = MaterialTheme.typography.bodySmall,
            color = cs.onSurfaceVariant,
            modifier = Modifier.padding(top = 6.dp),
        )
        // Shown whether or not an override exists. Its label gains a check mark only when
        // `hasGameOverride` is false.
        OutlinedButton(
            onClick = onResetGame,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 6.dp)
                .controllerConfirm { onResetGame() },
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
        ) {
            // Check mark when no per-game override is active.
            Text(text = stringResource(R.string.comp_game_use_general) + (if (hasGameOverride) "" else " \u2713"))
        }
    }
}
