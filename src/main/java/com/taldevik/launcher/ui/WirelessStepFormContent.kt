/*
 * Connects the wireless setup form's mutable states to WirelessStepForm. It reads each state
 * through property delegates and hands over setter lambdas that write back into the same states.
 * Reading the values during composition makes the form recompose when they change. A readiness
 * flag passed along is true only when a pairing endpoint exists and the stored code has exactly
 * six digits.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusManager

internal class WirelessStepFormContent(private val pairingAddressState: MutableState<String>, private val pairingCodeState: MutableState<String>, private val connectionAddressState: MutableState<String>, private val compactSplit: Boolean, private val focusManager: FocusManager, private val desiredEnabled: Boolean, private val pairingEndpoint: AdbEndpoint?, private val pairNow: () -> Unit, private val applyAddress: () -> Unit, private val pairAgain: () -> Unit, private val stepState: MutableState<Int>, private val busyState: MutableState<Boolean>, private val messageState: MutableState<String>, private val messageIsErrorState: MutableState<Boolean>, private val editingState: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        // Step, busy and the message values are only read here, while the addresses, code and
        // editing flag also get setters.
        val step by stepState
        var pairingAddress by pairingAddressState
        val onPairingAddressChange = { value: String -> pairingAddress = value }
        var pairingCode by pairingCodeState
        // Keep only digits, at most six of them.
        val onPairingCodeChange = { value: String -> pairingCode = value.filter { it.isDigit() }.take(6) }
        var connectionAddress by connectionAddressState
        val onConnectionAddressChange = { value: String -> connectionAddress = value }
        val busy by busyState
        val message by messageState
        val messageIsError by messageIsErrorState
        var editing by editingState
        val onEditingChange = { value: Boolean -> editing = value }
        // For example, typing "12-34 567" stores "123456", so the readiness flag turns true as
        // soon as pairingEndpoint is non-null.
        WirelessStepForm(step, pairingAddress, onPairingAddressChange, pairingCode, onPairingCodeChange, connectionAddress, onConnectionAddressChange, busy, message, messageIsError, compactSplit, editing, onEditingChange, focusManager, desiredEnabled, pairingEndpoint != null && pairingCode.length == 6, pairNow, applyAddress, pairAgain)
    }
}
