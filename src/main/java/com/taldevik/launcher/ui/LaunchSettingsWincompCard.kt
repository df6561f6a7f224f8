/*
 * Renders a settings card that summarizes the picked wincomp entries and sets the picker's open
 * flag when the card is clicked.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.InputModeManager
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R
import com.taldevik.launcher.session.WinComponentNames

@Composable
private fun LaunchSettingsWincompCard(
    wincompPicks: List<String>,
    wincompOpen: MutableState<Boolean>,
    inputMode: InputModeManager,
    m: Modifier,
) {
    val title = stringResource(R.string.wincomp_title)
    // Each pick is mapped through WinComponentNames.of and the results are joined with commas. An
    // empty list shows the none string instead.
    val summary = if (wincompPicks.isEmpty()) stringResource(R.string.wincomp_card_none)
                  else wincompPicks.joinToString(", ") { WinComponentNames.of(it) }
    // The click assigns the flag from the current input mode, so it becomes true only under
    // Keyboard input and false under touch.
    SettingCard(
        title = title,
        summary = summary,
        rawSubtitle = "card:wincomp",
        modifier = m,
    ) { wincompOpen.value = inputMode.inputMode == InputMode.Keyboard }
}
