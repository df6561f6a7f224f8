package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R
import com.taldevik.launcher.input.AirTriggerAction
import com.taldevik.launcher.input.RapidFireRate

/** A small round button showing [glyph]; [description] names it for accessibility. */
@Composable
internal fun MenuGlyphButton(glyph: String, description: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    IconButton(
        onClick = onClick,
        modifier = modifier
            .size(36.dp)
            .focusGlide(CircleShape)
            .semantics { contentDescription = description },
    ) {
        Text(glyph, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 16.sp)
    }
}

/**
 * The action of one air trigger: a chip with the current [action] that opens, as menu [key] of
 * [host], the action list with the rapid-fire rate panel ([AirTriggerActionMenuContent]).
 */
@Composable
internal fun AirTriggerActionRow(
    host: MenuHost,
    key: String,
    title: String,
    action: AirTriggerAction,
    rate: RapidFireRate,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    onAction: (AirTriggerAction) -> Unit,
    onRate: (RapidFireRate) -> Unit,
) {
    val open = host.open == key
    val actions = listOf(
        AirTriggerAction.TAP to stringResource(R.string.air_trigger_action_tap),
        AirTriggerAction.LATCH to stringResource(R.string.air_trigger_action_hold),
        AirTriggerAction.RAPID to stringResource(R.string.air_trigger_action_rapid),
    )
    val rates = listOf(
        stringResource(R.string.air_trigger_rate_low),
        stringResource(R.string.air_trigger_rate_normal),
        stringResource(R.string.air_trigger_rate_high),
    )
    val rateOpen = remember(key) { mutableStateOf(false) }
    val requester = remember { FocusRequester() }
    val shape = RoundedCornerShape(50)
    SettingsRow(title, null, modifier.testTag(key)) {
        Box {
            OutlinedButton(
                onClick = {
                    rateOpen.value = false
                    host.open = if (open) null else key
                },
                enabled = enabled,
                shape = shape,
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
                modifier = Modifier.focusGlide(shape),
            ) {
                Text(
                    actions.firstOrNull { it.first == action }?.second.orEmpty(),
                    color = MaterialTheme.colorScheme.onBackground,
                    fontSize = 13.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            DropdownMenu(expanded = open, onDismissRequest = { if (host.open == key) host.open = null }) {
                Column {
                    AirTriggerActionMenuContent(
                        rate,
                        "${rate.clicksPerSecond}/s",
                        rates,
                        key,
                        onRate,
                        actions,
                        rateOpen,
                        stringResource(R.string.air_trigger_rapid_frequency),
                        onAction,
                        host,
                        action,
                    )(this, requester)
                }
            }
        }
    }
}
