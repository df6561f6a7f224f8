package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R
import kotlin.math.roundToInt

/**
 * What the phone panel can do while the game shows on the glasses. A null action hides its
 * button; [emulateLabel] names the VR controller mode [onEmulate] steps from.
 */
internal data class GlassesPhoneActions(
    val onRecenter: (() -> Unit)?,
    val onJoyConRecenter: (() -> Unit)?,
    val onSteamGuide: (() -> Unit)?,
    val onSwitchSticks: (() -> Unit)?,
    val emulateLabel: String,
    val onEmulate: (() -> Unit)?,
    val onToggleKeyboard: () -> Unit,
    val onDrawer: () -> Unit,
    val onStopVr: (() -> Unit)?,
    val brightness: Int,
    val brightnessMax: Int,
    val onBrightness: ((Int) -> Unit)?,
)

/**
 * The handset's screen while the session plays on the glasses: the glasses [model] and the
 * phone's [battery] line over large buttons for the [actions] on offer.
 */
@Composable
internal fun GlassesPhonePanel(
    model: String,
    battery: String?,
    actions: GlassesPhoneActions,
    modifier: Modifier = Modifier,
) {
    val colors = MaterialTheme.colorScheme
    Column(
        modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp)
            .testTag("glasses-phone-panel"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(model, color = colors.onBackground, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
        battery?.let { Text(it, color = colors.onSurfaceVariant, fontSize = 14.sp) }
        actions.onRecenter?.let {
            PrimaryButton(stringResource(R.string.glasses_phone_recenter), fillWidth = true, onClick = it)
        }
        actions.onJoyConRecenter?.let {
            SecondaryButton(stringResource(R.string.glasses_recenter_joycons_button), fillWidth = true, onClick = it)
        }
        actions.onSteamGuide?.let {
            SecondaryButton(stringResource(R.string.glasses_phone_steamvr_menu), fillWidth = true, onClick = it)
        }
        actions.onEmulate?.let {
            SettingsRow(stringResource(R.string.glasses_phone_controllers), actions.emulateLabel) {
                SecondaryButton(actions.emulateLabel, compact = true, onClick = it)
            }
        }
        actions.onSwitchSticks?.let {
            SecondaryButton(stringResource(R.string.glasses_phone_switch_sticks), fillWidth = true, onClick = it)
        }
        SecondaryButton(stringResource(R.string.glasses_phone_keyboard), fillWidth = true, onClick = actions.onToggleKeyboard)
        SecondaryButton(stringResource(R.string.glasses_phone_session_menu), fillWidth = true, onClick = actions.onDrawer)
        actions.onBrightness?.let { onBrightness ->
            if (actions.brightnessMax > 0) {
                // The slider moves freely and sends the rounded level on every step.
                var level by remember(actions.brightness) { mutableFloatStateOf(actions.brightness.toFloat()) }
                Text(stringResource(R.string.glasses_phone_brightness), color = colors.onSurfaceVariant, fontSize = 14.sp)
                Slider(
                    value = level,
                    onValueChange = {
                        level = it
                        onBrightness(it.roundToInt())
                    },
                    valueRange = 0f..actions.brightnessMax.toFloat(),
                    steps = (actions.brightnessMax - 1).coerceAtLeast(0),
                    modifier = Modifier.fillMaxWidth().testTag("glasses-phone-brightness"),
                )
            }
        }
        actions.onStopVr?.let {
            SecondaryButton(stringResource(R.string.glasses_phone_stop_steamvr), fillWidth = true, onClick = it)
        }
    }
}
