/*
 * Draws the body of an air-trigger action menu in Compose and switches between an action list and
 * a rapid-fire rate panel, based on a boolean state shared with the caller. The class holds the
 * current action and rate, the labels and the callbacks. Invoking it inside a column draws either
 * the rate slider with a close button, or one menu item per action, with an extra button beside
 * the rapid action that opens the rate panel. A launched effect moves keyboard focus between the
 * slider and that open button each time the panel toggles.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.taldevik.launcher.R
import com.taldevik.launcher.input.AirTriggerAction
import com.taldevik.launcher.input.RapidFireRate

/**
 * Reading the state's value during composition subscribes the calling scope, so every read below
 * recomposes when the panel opens or closes.
 */
private fun rateOpenValue(state: MutableState<Boolean>): Boolean = state.value

/**
 * Writing here recomposes every scope that read the flag and restarts the focus effect keyed on
 * it.
 */
private fun setRateOpenValue(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}

/**
 * The rateOpen state belongs to the caller, so the panel's open or closed status outlives any
 * single invocation of this class.
 */
internal class AirTriggerActionMenuContent(
    private val rate: RapidFireRate,
    private val frequency: String,
    private val rates: List<String>,
    private val key: String,
    private val onRate: (RapidFireRate) -> Unit,
    private val actions: List<Pair<AirTriggerAction, String>>,
    private val rateOpen: MutableState<Boolean>,
    private val rapidLabel: String,
    private val onAction: (AirTriggerAction) -> Unit,
    private val host: MenuHost,
    private val action: AirTriggerAction,
) {
    /**
     * The requester is attached to the slider while the panel is open, and otherwise to the first
     * action item, but only when that item is not the rapid action.
     */
    @Composable
    operator fun invoke(scope: ColumnScope, requester: FocusRequester) {
                // This is the focus target of the button that opens the rate panel, so closing the
                // panel can return focus there.
                val rateItemFocus = remember { FocusRequester() }
                // Focus is moved only in keyboard input mode, so touch users keep whatever focus
                // they had.
                val isKeyboard =
                    LocalInputModeManager.current.inputMode == InputMode.Keyboard
                // Starting from the flag's value at first composition keeps the effect from acting
                // on its initial launch. For example, if the menu first composes with the panel
                // open, then wasRateOpen and open are both true and no focus is requested.
                var wasRateOpen by remember {
                    mutableStateOf(rateOpenValue(rateOpen))
                }
                // The effect restarts on each change of the flag, and the comparison below skips
                // launches where nothing changed since the last one.
                LaunchedEffect(rateOpenValue(rateOpen)) {
                    val open = rateOpenValue(rateOpen)
                    if (open != wasRateOpen) {
                        wasRateOpen = open
                        // Keyboard focus follows the rate panel: into the slider on open, back to its button on close.
                        if (isKeyboard) {
                            if (open) requester.requestFocus() else rateItemFocus.requestFocus()
                        }
                    }
                }
                if (rateOpenValue(rateOpen)) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = 10.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = rapidLabel.uppercase(),
                            modifier = Modifier.weight(1f),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                            letterSpacing = 1.5.sp,
                        )
                        val closeLabel = stringResource(R.string.common_close)
                        MenuGlyphButton(
                            "\u2715",
                            closeLabel,
                            modifier = Modifier.testTag("${key}-rate-close")
                        ) {
                            // Closing only flips the flag; the effect above then returns keyboard
                            // focus to the open button.
                            setRateOpenValue(rateOpen, false)
                        }
                    }
                    // Slider indices are RapidFireRate ordinals over all entries, and rates needs
                    // one label per entry because describe indexes it directly. With three entries
                    // the range is 0..2, and moving to 2 calls onRate(entries[2]) unless the
                    // current rate's ordinal is already 2.
                    ValueSlider(
                        index = rate.ordinal,
                        range = RapidFireRate.entries.indices,
                        step = 1,
                        focusable = true,
                        value = frequency,
                        describe = { idx -> rates[idx] },
                        modifier = Modifier
                            .focusRequester(requester)
                            .testTag("${key}-rate")
                    ) { index ->
                        if (index != rate.ordinal) onRate(RapidFireRate.entries[index])
                    }
                } else {
                    // Choosing any item reports its action and then clears host.open, which closes
                    // the menu.
                    actions.forEachIndexed { index, (itemAction, label) ->
                        val onClick: () -> Unit = {
                            onAction(itemAction)
                            host.open = null
                        }
                        // In the rapid row, the item itself selects the rapid action and closes
                        // the menu, while the side button only opens the rate panel without
                        // selecting or closing.
                        if (itemAction == AirTriggerAction.RAPID) {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                MenuItem(
                                    label = label,
                                    selected = itemAction == action,
                                    modifier = Modifier.weight(1f),
                                    onClick = onClick,
                                )
                                val rapidSettings = stringResource(R.string.air_trigger_rapid_settings)
                                MenuGlyphButton(
                                    "\u203A",
                                    rapidSettings,
                                    modifier = Modifier
                                        .focusRequester(rateItemFocus)
                                        .testTag("${key}-rate-open"),
                                    onClick = {
                                        setRateOpenValue(rateOpen, true)
                                    },
                                )
                            }
                        } else {
                            // The requester goes only to the item at index 0, so keyboard focus
                            // lands on the top of the list when it is shown.
                            MenuItem(
                                label,
                                selected = itemAction == action,
                                onClick = onClick,
                                focusRequester = if (index == 0) requester else null,
                            )
                        }
                    }
                }

    }
}
