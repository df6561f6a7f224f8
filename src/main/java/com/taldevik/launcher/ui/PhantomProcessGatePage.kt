/*
 * Renders the setup gate for the phantom-process limit: a heading, a fix column, a side column and
 * a button that leaves the gate anyway. The page re-reads its Wi-Fi environment every two seconds.
 * It passes that environment, the current pairing stage and the developer-toggle check down to the
 * fix column. The status and the other routes go to the side column. Below 720 dp of width the two
 * columns stack; otherwise they sit side by side at equal width. The group composables below each
 * wrap their rows in a SettingsGroup. Whether the developer toggle exists decides which route is
 * offered as the main fix and which as the alternative.
 */
package com.taldevik.launcher.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R
import com.taldevik.launcher.core.PhantomProcessLimit
import com.taldevik.launcher.core.PhantomProcessStatus
import com.taldevik.launcher.core.WirelessAdbPairingService
import kotlinx.coroutines.delay

/**
 * The setup gate shown while Android's phantom-process limit would kill Steam's helpers: how to
 * switch it off (the developer toggle on Android 14+, else wireless debugging, which the app can
 * pair and apply itself), the current status and the other ways. [showingFlags] is set while a
 * saved pairing is being applied.
 */
@Composable
fun PhantomProcessGatePage(
    status: PhantomProcessStatus,
    showingFlags: Boolean,
    onDismiss: () -> Unit,
    onToggle: () -> Unit,
    onFixLimit: () -> Unit,
    onFixWireless: () -> Unit,
    onCopyCommand: () -> Unit,
    onOpenNotificationSettings: () -> Unit,
) {
    val context = LocalContext.current
    val colors = MaterialTheme.colorScheme
    // hasToggle chooses between the developer-toggle route and the wireless-debugging route for
    // the rest of the page.
    val hasToggle = PhantomProcessLimit.hasDeveloperToggle()
    val stage = WirelessAdbPairingService.stage
    // Wi-Fi can come and go while the gate is open; the fix needs it.
    val environment = remember { mutableStateOf(GateEnvironment.read(context)) }
    // The effect starts once when the page enters composition and is cancelled when it leaves,
    // which ends the loop. The first re-read comes two seconds after the value taken in remember.
    LaunchedEffect(Unit) {
        while (true) {
            delay(2000)
            environment.value = GateEnvironment.read(context)
        }
    }
    // Back leaves the gate through the same callback as the button at the bottom.
    BackHandler(onBack = onDismiss)
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Below 720 dp the columns stack and the side padding shrinks from 32 to 16 dp.
        val compact = maxWidth < 720.dp
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = if (compact) 16.dp else 32.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text(
                stringResource(R.string.gate_eyebrow).uppercase(),
                color = colors.onSurfaceVariant, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                letterSpacing = 1.sp,
            )
            Text(stringResource(R.string.gate_title), color = colors.onBackground, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            Text(stringResource(R.string.gate_lede), color = colors.onSurfaceVariant, fontSize = 14.sp)
            // The fix and side content are built as lambdas so the same content can go straight
            // into the scrolling column when compact, or into one weighted column each when wide.
            val fix: @Composable ColumnScope.() -> Unit = {
                PhantomProcessGateFixColumn(
                    hasToggle, compact, showingFlags, onToggle, onFixLimit, onOpenNotificationSettings,
                    context, stage, environment,
                )
            }
            val side: @Composable ColumnScope.() -> Unit = {
                PhantomProcessGateSideColumn(status, compact, hasToggle, onToggle, onFixLimit, onFixWireless, onCopyCommand)
            }
            // When compact, fix comes before side, and both share the outer column's 14 dp
            // spacing.
            if (compact) {
                fix()
                side()
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.Top) {
                    // Equal weights split the row's width in half between the two columns.
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(14.dp), content = fix)
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(14.dp), content = side)
                }
            }
            // Some games run with the limit on; the gate can be left.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                SecondaryButton(stringResource(R.string.gate_some_roms), onClick = onDismiss)
            }
        }
    }
}

/** The current phantom-process status and what it means. */
@Composable
internal fun ColumnScope.StatusGroup(status: PhantomProcessStatus, compact: Boolean) {
    // The row's title and instructions both come from PhantomProcessLimit for this status. The
    // polling note appears only while the status blocks Steam.
    val context = LocalContext.current
    SettingsGroup(stringResource(R.string.gate_status)) {
        SettingsRow(
            PhantomProcessLimit.title(context, status),
            PhantomProcessLimit.gateInstructions(context, status),
        )
        if (PhantomProcessLimit.blocksSteam(status)) {
            Note(stringResource(R.string.gate_polling), Modifier.padding(horizontal = 12.dp, vertical = if (compact) 4.dp else 8.dp))
        }
    }
}

/**
 * The main fix: on Android 14+ the developer toggle (three steps), else wireless debugging,
 * paired by the app through a notification; [stage] is that pairing's progress.
 */
@Composable
internal fun ColumnScope.FixGroup(
    hasToggle: Boolean,
    stage: WirelessAdbPairingService.Stage,
    environment: GateEnvironment,
    compact: Boolean,
    applyingSavedPairing: Boolean,
    onOpenDeveloperOptions: () -> Unit,
    onFixWithWirelessDebugging: () -> Unit,
    onOpenNotificationSettings: () -> Unit = {},
    onCancel: () -> Unit,
) {
    val context = LocalContext.current
    SettingsGroup(stringResource(R.string.gate_title)) {
        if (hasToggle) {
            // Steps are numbered from their index, giving "1. ", "2. " and "3. ".
            listOf(R.string.gate_step1, R.string.gate_step2, R.string.gate_step3).forEachIndexed { i, step ->
                SettingsRow("${i + 1}. " + stringResource(step))
            }
            ActionRow(
                title = stringResource(R.string.gate_toggle_steps),
                actionLabel = stringResource(R.string.gate_open_dev),
                onClick = onOpenDeveloperOptions,
            )
        } else {
            // busy covers every stage except IDLE and FAILED, so a failed pairing lets the user
            // start again.
            val busy = stage != WirelessAdbPairingService.Stage.IDLE &&
                stage != WirelessAdbPairingService.Stage.FAILED
            // Order matters here. Applying a saved pairing outranks any stage, and
            // WAITING_FOR_CODE is checked before busy because it is busy too. For example, stage
            // WAITING_FOR_CODE shows the code-needed row, not the waiting row. The last branch
            // adds the Wi-Fi hint only when the device is off Wi-Fi.
            when {
                applyingSavedPairing -> SettingsRow(stringResource(R.string.gate_polling))
                stage == WirelessAdbPairingService.Stage.WAITING_FOR_CODE ->
                    SettingsRow(stringResource(R.string.gate_code_needed))
                busy -> SettingsRow(stringResource(R.string.gate_waiting))
                else -> SettingsRow(stringResource(R.string.gate_no_toggle), if (!environment.onWifi) stringResource(R.string.gate_needs_wifi) else null)
            }
            // The pairing code is typed into the notification, so notifications must be on.
            if (!WirelessAdbPairingService.notificationsEnabled(context)) {
                // This row is shown only while the app's notifications are turned off.
                ActionRow(
                    title = stringResource(R.string.gate_notifications_toast),
                    actionLabel = stringResource(R.string.gate_open_dev),
                    onClick = onOpenNotificationSettings,
                )
            }
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = if (compact) 6.dp else 10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End),
            ) {
                // Cancel appears only while a pairing is in progress.
                if (busy) SecondaryButton(stringResource(R.string.common_cancel), compact = true, onClick = onCancel)
                // The fix starts only on Wi-Fi with no pairing running and no saved pairing being
                // applied. For example, stage FAILED while on Wi-Fi leaves the button enabled.
                PrimaryButton(
                    stringResource(R.string.gate_fix_for_me),
                    enabled = environment.onWifi && !busy && !applyingSavedPairing,
                    onClick = onFixWithWirelessDebugging,
                )
            }
        }
    }
}

/** The other ways to lift the limit: the other on-device route, or a computer. */
@Composable
internal fun ColumnScope.OtherWays(
    hasToggle: Boolean,
    compact: Boolean,
    onOpenDeveloperOptions: () -> Unit,
    onFixWithWirelessDebugging: () -> Unit,
    onEnterAddressManually: (() -> Unit)? = null,
    onCopyCommand: () -> Unit,
) {
    // The row offered here is the route the fix group does not lead with: wireless debugging when
    // the toggle exists, developer options otherwise. It is followed by the optional
    // manual-address row and the computer route.
    SettingsGroup(stringResource(R.string.gate_other_ways)) {
        if (hasToggle) {
            ActionRow(
                title = stringResource(R.string.gate_use_wireless_instead),
                hint = stringResource(R.string.gate_other_toggle),
                actionLabel = stringResource(R.string.gate_fix_for_me),
                onClick = onFixWithWirelessDebugging,
            )
        } else {
            ActionRow(
                title = stringResource(R.string.gate_open_dev),
                hint = stringResource(R.string.gate_other_no_toggle),
                actionLabel = stringResource(R.string.gate_open_dev),
                onClick = onOpenDeveloperOptions,
            )
        }
        // The manual-address row appears only when the caller supplies that callback.
        if (onEnterAddressManually != null) {
            ActionRow(
                title = stringResource(R.string.gate_code_needed),
                actionLabel = stringResource(R.string.gate_fix_for_me),
                onClick = onEnterAddressManually,
            )
        }
        // The computer rows are shared with SideQuestGroup, so both places show the same row.
        SideQuestRows(compact, onCopyCommand)
    }
}

/** Lifting the limit from a computer (SideQuest or adb): the steps and the command to copy. */
@Composable
internal fun ColumnScope.SideQuestGroup(compact: Boolean, onCopyCommand: () -> Unit) {
    SettingsGroup(stringResource(R.string.gate_sidequest)) {
        SideQuestRows(compact, onCopyCommand)
    }
}

/**
 * This is a single action row that copies the command; its step-by-step hint is dropped in compact
 * layouts to save room.
 */
@Composable
private fun ColumnScope.SideQuestRows(compact: Boolean, onCopyCommand: () -> Unit) {
    ActionRow(
        title = stringResource(R.string.gate_from_computer),
        hint = if (compact) null else stringResource(R.string.gate_sidequest_steps),
        actionLabel = stringResource(R.string.gate_copy_command),
        onClick = onCopyCommand,
    )
}
