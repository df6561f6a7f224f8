/*
 * Warns that a drive is linked at slow USB speed. The port or cable message is chosen from
 * drive.portLimited, then filled with the drive name, its USB generation, the raw rate and its
 * megabytes-per-second figure. Every close path (the title row, the dismiss button and the
 * dialog's own dismiss) only sets the transition state's target to false, and onDismiss goes only
 * to rememberShown. Keyboard focus starts on the dismiss button.
 */
package com.taldevik.launcher.ui

import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.taldevik.launcher.R
import com.taldevik.launcher.session.UsbLink

/**
 * Warns that a drive is linked at slow USB speed. The message names the likely
 * cause: the port itself (`portLimited`) or the cable. The toggle reports
 * "don't warn me again" through [onNever].
 */
@Composable
fun SlowUsbDialog(
    drive: UsbLink.SlowDrive,
    never: Boolean,
    onNever: (Boolean) -> Unit,
    onDismiss: () -> Unit,
) {
    val open: MutableTransitionState<Boolean> = rememberShown(onDismiss)
    // Keyed on open, so the same close lambda is kept unless the transition state object changes.
    val close = remember(open) { { open.targetState = false } }
    val focus = remember { FocusRequester() }
    // Keyed on Unit, so this runs once while the dialog stays composed, and any exception from
    // requestFocus is swallowed.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }

    // With drive.mbps of 480.0, the text shows "480", and with 1.5 it shows "1.5".
    val mb = UsbLink.megabytesPerSecond(drive.mbps)
    // Whole numbers are shown without a trailing ".0".
    val mbps = if (drive.mbps % 1.0 == 0.0) drive.mbps.toLong().toString() else drive.mbps.toString()
    val body =
        if (drive.portLimited) R.string.slow_usb_port
        else R.string.slow_usb_cable

    AppDialog(
        shown = open,
        onDismiss = close,
        label = "slowUsb",
        maxWidth = 520.dp,
    ) {
        DialogTitleRow(stringResource(R.string.slow_usb_title), close) {
            Icon(Icons.Default.Warning, contentDescription = null)
        }
        // The string resources must take these four arguments in this order: name, generation,
        // rate, megabytes per second.
        Text(
            stringResource(body, drive.name, UsbLink.generation(drive.mbps), mbps, mb),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp,
            lineHeight = 18.sp,
        )
        // The checked state comes from the caller's never, so it only changes when the caller
        // updates it after onNever.
        DialogToggleRow(stringResource(R.string.slow_usb_never), never, onNever)
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.End,
        ) {
            // Attaching the requester here gives this button the initial focus requested above.
            PrimaryButton(
                stringResource(R.string.slow_usb_dismiss),
                onClick = close,
                modifier = Modifier.focusRequester(focus),
            )
        }
    }
}
