/*
 * Renders the air-trigger settings section of a menu as a column of toggle, choice and action
 * rows, reading current values from the AirTriggerMenu and reporting changes through the
 * DrawerActions callbacks. Shared toggles and the LED choice come first, followed by a button row
 * and an action row for each AirTrigger entry. Every row after the master toggle is disabled while
 * menu.enabled is false. Each row's string id is passed both to the row and to track, and a null
 * from track leaves the row with a plain Modifier.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R
import com.taldevik.launcher.input.AirTrigger
import com.taldevik.launcher.input.AirTriggerAction
import com.taldevik.launcher.input.AirTriggerLed
import com.taldevik.launcher.input.RapidFireRate

internal class AirTriggersPanelContent(

    private val host: MenuHost,

    private val menu: AirTriggerMenu,

    private val track: (String) -> Modifier?,

    private val actions: DrawerActions,

) {

    @Composable

    fun ColumnScope.Content() {

        // This master switch is the only row that is not gated, because its value is what enables
        // every other row in the panel.
        ToggleRow(host, "air-triggers-toggle", stringResource(R.string.air_triggers_use), stringResource(R.string.air_triggers_use_hint), menu.enabled, modifier = track("air-triggers-toggle") ?: Modifier, onChange = actions.onAirTriggers)

        ToggleRow(host, "air-triggers-vibration", stringResource(R.string.air_triggers_vibration), stringResource(R.string.air_triggers_vibration_hint), menu.vibration, enabled = menu.enabled, modifier = track("air-triggers-vibration") ?: Modifier, onChange = actions.onAirTriggerVibration)

        ToggleRow(host, "air-triggers-screen-light", stringResource(R.string.air_triggers_screen_light), stringResource(R.string.air_triggers_screen_light_hint), menu.screenLight, enabled = menu.enabled, modifier = track("air-triggers-screen-light") ?: Modifier, onChange = actions.onAirTriggerScreenLight)

        // The LED row has no hint text and always offers the same three LedOFF, STEADY and PULSE
        // options.
        ChoiceRow(host, "air-triggers-led", stringResource(R.string.air_triggers_led), null, listOf(AirTriggerLed.OFF to stringResource(R.string.air_triggers_led_off), AirTriggerLed.STEADY to stringResource(R.string.air_triggers_led_steady), AirTriggerLed.PULSE to stringResource(R.string.air_triggers_led_pulse)), menu.led, enabled = menu.enabled, modifier = track("air-triggers-led") ?: Modifier, onChange = actions.onAirTriggerLed)

        // Row ids are built from the lowercased enum name, so LEFT yields "air-trigger-left" and
        // "air-trigger-left-action".
        AirTrigger.entries.forEach { trigger ->

            val name = trigger.name.lowercase()

            // LEFT gets the left label and any other entry gets the right one. getValue throws if
            // menu.selected has no entry for this trigger. The remembered lambda is rebuilt only
            // when actions or trigger change.
            ChoiceRow(host, "air-trigger-$name", if (trigger == AirTrigger.LEFT) stringResource(R.string.air_trigger_left) else stringResource(R.string.air_trigger_right), stringResource(R.string.air_trigger_button_hint), menu.buttons, menu.selected.getValue(trigger), enabled = menu.enabled, modifier = track("air-trigger-$name") ?: Modifier, onChange = remember(actions, trigger) { { code: String -> actions.onAirTriggerButton(trigger, code) } })

            // A trigger with no stored action or rate is shown as TAP at the NORMAL rate.
            AirTriggerActionRow(host, "air-trigger-$name-action", if (trigger == AirTrigger.LEFT) stringResource(R.string.air_trigger_left_action) else stringResource(R.string.air_trigger_right_action), menu.actions[trigger] ?: AirTriggerAction.TAP, menu.rates[trigger] ?: RapidFireRate.NORMAL, enabled = menu.enabled, modifier = track("air-trigger-$name-action") ?: Modifier, onAction = remember(actions, trigger) { { action: AirTriggerAction -> actions.onAirTriggerAction(trigger, action) } }, onRate = remember(actions, trigger) { { rate: RapidFireRate -> actions.onAirTriggerRate(trigger, rate) } })

        }

    }

}
