/*
 * Walks the user through a three-step wireless-debugging setup: turn wireless debugging on, pair
 * with an address and six-digit code, then connect to an address where the setting is applied.
 * WirelessAdbFixPage holds the page state in MutableState holders and builds the actions that call
 * the caller's onPair, onFindPort and onApply. Each callback answers with text that is empty on
 * success, which clears busy and may advance the step. WirelessAdbFixSplitContent places the step
 * list beside or above the form, and WirelessStepForm draws the fields of the current step;
 * AdbEndpoint.parse turns typed text into a host and port.
 */
package com.taldevik.launcher.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R
import com.taldevik.launcher.core.WirelessAdbFix

/** A wireless ADB address, `host:port`. */
internal data class AdbEndpoint(val host: String, val port: Int) {
    companion object {
        /** Reads "192.168.1.5:37123" (or "[v6]:port"); null when it has no valid port. */
        fun parse(text: String): AdbEndpoint? {
            val t = text.trim()
            // The last colon separates host from port, so a bracketed IPv6 host keeps its inner
            // colons: "[fe80::1]:5555" is cut before "5555", and stripping the brackets leaves
            // host "fe80::1".
            val cut = t.lastIndexOf(':')
            if (cut <= 0) return null
            val host = t.substring(0, cut).removePrefix("[").removeSuffix("]")
            val port = t.substring(cut + 1).toIntOrNull()?.takeIf { it in 1..65535 } ?: return null
            // A host that is blank once the brackets are stripped, as in "[]:5555", also gives
            // null.
            return if (host.isBlank()) null else AdbEndpoint(host, port)
        }
    }
}

/**
 * Lifting the process limit over Android's wireless debugging by hand: turn wireless debugging
 * on (step 0), pair with the six-digit code it shows (step 1), then connect to its address and
 * apply the setting (step 2). The results of [onPair] and [onApply] arrive as text, empty on
 * success.
 */
@Composable
fun WirelessAdbFixPage(
    onDone: () -> Unit,
    childProcessEnabled: Boolean,
    onOpenDeveloperOptions: () -> Unit,
    onPair: (String, Int, String, (String) -> Unit) -> Unit,
    onFindPort: (String, (Int?) -> Unit) -> Unit,
    onApply: (String, Int, Boolean, (String) -> Unit) -> Unit,
) {
    val context = LocalContext.current
    val focusManager = LocalFocusManager.current
    // Step index 0 (enable), 1 (pair) or 2 (connect); both the step list and the form read it to
    // decide what to show.
    val stepState = remember { mutableStateOf(0) }
    // True while a callback is outstanding; pairNow and applyAddress return early while it is set,
    // and the form disables its buttons.
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }
    val messageIsError = remember { mutableStateOf(false) }
    val editing = remember { mutableStateOf(false) }
    val pairingAddress = remember { mutableStateOf("") }
    val pairingCode = remember { mutableStateOf("") }
    // A connection address saved by an earlier fix is offered again.
    val connectionAddress = remember { mutableStateOf(WirelessAdbFix.savedConnectionAddress(context).orEmpty()) }
    // Recomputed on every recomposition from the current field text; it stays null while the
    // pairing address does not parse, and then pairNow does nothing.
    val pairingEndpoint = AdbEndpoint.parse(pairingAddress.value)

    // Every callback result comes back through here: busy is cleared, non-empty text is shown as
    // an error, and the step moves to next only on success with a non-null next. Apply passes
    // null, so an apply error leaves the page on step 2.
    fun report(text: String, next: Int?) {
        busy.value = false
        messageIsError.value = text.isNotEmpty()
        message.value = text
        if (text.isEmpty() && next != null) stepState.value = next
    }
    val pairNow = {
        val endpoint = pairingEndpoint
        if (endpoint != null && !busy.value) {
            busy.value = true
            message.value = ""
            // An empty reply (successful pairing) moves the page to step 2.
            onPair(endpoint.host, endpoint.port, pairingCode.value) { report(it, 2) }
        }
    }
    val applyAddress: () -> Unit = {
        val endpoint = AdbEndpoint.parse(connectionAddress.value)
        if (!busy.value) {
            busy.value = true
            message.value = ""
            // A full host:port is applied at once; an empty reply then leaves the page through
            // onDone, while an error keeps step 2 with its message.
            if (endpoint != null) {
                onApply(endpoint.host, endpoint.port, childProcessEnabled) { report(it, null); if (it.isEmpty()) onDone() }
            } else {
                // Only a host was typed: look its connect port up first.
                val host = connectionAddress.value.trim().substringBefore(':')
                onFindPort(host) { port ->
                    if (port == null) {
                        // report clears busy and shows the not-found text as an error, with no
                        // step change.
                        report(context.getString(R.string.wadb_port_not_found), null)
                    } else {
                        connectionAddress.value = "$host:$port"
                        onApply(host, port, childProcessEnabled) { report(it, null); if (it.isEmpty()) onDone() }
                    }
                }
            }
        }
    }
    // Keeps the pairing address and clears only the code and message before returning to step 1;
    // the button that calls it is disabled while busy.
    val pairAgain = {
        pairingCode.value = ""
        message.value = ""
        stepState.value = 1
    }
    // Back leaves the whole page through onDone from any step rather than stepping back.
    BackHandler(onBack = onDone)
    androidx.compose.foundation.layout.BoxWithConstraints(Modifier.fillMaxSize()) {
        // Below 720dp the content is stacked and uses the narrower 16dp side padding.
        val compactSplit = maxWidth < 720.dp
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = if (compactSplit) 16.dp else 32.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Bundles the state holders and actions into one composable slot, which the split
            // content shows only from step 1 on.
            val form: @Composable () -> Unit = {
                WirelessStepFormContent(
                    pairingAddress, pairingCode, connectionAddress, compactSplit, focusManager, childProcessEnabled,
                    pairingEndpoint, pairNow, applyAddress, pairAgain, stepState, busy, message, messageIsError, editing,
                )()
            }
            with(WirelessAdbFixSettingsPage(compactSplit, stepState, onDone, childProcessEnabled, busy, form, editing, onOpenDeveloperOptions)) {
                invoke()
            }
        }
    }
}

/**
 * The fix page's body: the title, the three steps (the current one marked) and the form of the
 * current step, side by side when wide enough, else stacked.
 */
internal class WirelessAdbFixSplitContent(
    private val compactSplit: Boolean,
    private val stepState: MutableState<Int>,
    private val onBack: () -> Unit,
    private val desiredEnabled: Boolean,
    private val busyState: MutableState<Boolean>,
    private val form: @Composable () -> Unit,
    private val editingState: MutableState<Boolean>,
    private val onOpenDeveloperOptions: () -> Unit,
) {
    /**
     * An operator extension on BoxWithConstraintsScope, so maxWidth of the enclosing
     * BoxWithConstraints is readable here; it is entered as invoke() inside with(instance) within
     * that scope.
     */
    @Composable
    operator fun BoxWithConstraintsScope.invoke() {
        val colors = MaterialTheme.colorScheme
        val steps: @Composable () -> Unit = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                BackLink(stringResource(R.string.common_close), onClick = onBack)
                Text(stringResource(R.string.wadb_title), color = colors.onBackground, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                // The subtitle states which setting will be applied, chosen by desiredEnabled.
                Text(
                    stringResource(if (desiredEnabled) R.string.wadb_confirmed_on else R.string.wadb_confirmed_off),
                    color = colors.onSurfaceVariant, fontSize = 13.sp,
                )
                // The list index i matches the stepState values 0, 1 and 2, so the entry equal to
                // stepState is drawn in primary and semibold; i + 1 is only the displayed number.
                listOf(R.string.wadb_step_enable, R.string.wadb_step_pair, R.string.wadb_step_connect).forEachIndexed { i, res ->
                    val current = stepState.value == i
                    Text(
                        "${i + 1}. " + stringResource(res),
                        color = if (current) colors.primary else colors.onSurfaceVariant,
                        fontSize = 14.sp,
                        fontWeight = if (current) FontWeight.SemiBold else FontWeight.Normal,
                    )
                }
                // Step 0 has no form, only these buttons: one opens developer options, and Next
                // just sets the step to 1.
                if (stepState.value == 0) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        SecondaryButton(stringResource(R.string.wadb_open_dev), enabled = !busyState.value, onClick = onOpenDeveloperOptions)
                        PrimaryButton(stringResource(R.string.wadb_next), onClick = { stepState.value = 1 })
                    }
                }
            }
        }
        // Stacked when compactSplit is set or this scope is under 720dp; otherwise two
        // equal-weight columns, with the steps on the left and the form on the right.
        if (compactSplit || maxWidth < 720.dp) {
            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                steps()
                // The form stays hidden at step 0.
                if (stepState.value > 0) form()
            }
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(24.dp), verticalAlignment = Alignment.Top) {
                Column(Modifier.weight(1f)) { steps() }
                Column(Modifier.weight(1f)) { if (stepState.value > 0) form() }
            }
        }
    }
}

/**
 * The form of steps 1 (pairing address and code) and 2 (connection address), with the last
 * message under it. [canPair] is true once the address parses and the code has six digits.
 */
@Composable
internal fun WirelessStepForm(
    step: Int,
    pairingAddress: String,
    onPairingAddressChange: (String) -> Unit,
    pairingCode: String,
    onPairingCodeChange: (String) -> Unit,
    connectionAddress: String,
    onConnectionAddressChange: (String) -> Unit,
    busy: Boolean,
    message: String,
    messageIsError: Boolean,
    compactSplit: Boolean,
    editing: Boolean,
    onEditingChange: (Boolean) -> Unit,
    focusManager: FocusManager,
    desiredEnabled: Boolean,
    canPair: Boolean,
    pairNow: () -> Unit,
    applyAddress: () -> Unit,
    pairAgain: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Step 1 shows the pairing fields; every other step shows the connection field, which the
        // page reaches as step 2.
        if (step == 1) {
            AdbTextField(
                pairingAddress, onPairingAddressChange, stringResource(R.string.wadb_pair_address),
                KeyboardType.Uri, ImeAction.Next, compact = compactSplit,
                placeholder = "192.168.1.5:37123",
                onFocusChanged = { if (it) onEditingChange(true) },
                onNext = { focusManager.moveFocus(androidx.compose.ui.focus.FocusDirection.Next) },
            )
            AdbTextField(
                pairingCode, onPairingCodeChange, stringResource(R.string.wadb_pair_code),
                KeyboardType.Number, ImeAction.Done, compact = compactSplit,
                placeholder = "123456",
                onFocusChanged = { if (it) onEditingChange(true) },
                onDone = { onEditingChange(false); if (canPair) pairNow() },
            )
            PrimaryButton(stringResource(R.string.wadb_pair), enabled = canPair && !busy, onClick = pairNow)
        } else {
            AdbTextField(
                connectionAddress, onConnectionAddressChange, stringResource(R.string.wadb_connect_address),
                KeyboardType.Uri, ImeAction.Done, compact = compactSplit,
                placeholder = "192.168.1.5:41234",
                onFocusChanged = { if (it) onEditingChange(true) },
                onDone = { onEditingChange(false); applyAddress() },
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                SecondaryButton(stringResource(R.string.wadb_pair_again), enabled = !busy, onClick = pairAgain)
                PrimaryButton(
                    stringResource(if (desiredEnabled) R.string.wadb_apply_on else R.string.wadb_apply_off),
                    enabled = connectionAddress.isNotBlank() && !busy,
                    onClick = applyAddress,
                )
            }
        }
        // While busy a working line shows, and the last message appears under it, in the error
        // color when messageIsError is set.
        if (busy) Text(stringResource(R.string.common_working), color = colors.onSurfaceVariant, fontSize = 13.sp)
        if (message.isNotEmpty()) {
            Text(message, color = if (messageIsError) colors.error else colors.onSurfaceVariant, fontSize = 13.sp)
        }
    }
}
