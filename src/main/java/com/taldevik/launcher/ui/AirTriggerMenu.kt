package com.taldevik.launcher.ui

import com.taldevik.launcher.input.AirTrigger
import com.taldevik.launcher.input.AirTriggerAction
import com.taldevik.launcher.input.AirTriggerLed
import com.taldevik.launcher.input.RapidFireRate

/**
 * Data behind the Air Trigger panel. [selected] holds the key chosen for each
 * trigger. [buttons] are the (label, value) choices the panel offers. [led]
 * defaults to [AirTriggerLed.STEADY]; [actions] and [rates] default to empty.
 */
internal data class AirTriggerMenu(
    val enabled: Boolean,
    val selected: Map<AirTrigger, String>,
    // (label, value) choices for the trigger rows.
    val buttons: List<Pair<String, String>>,
    val vibration: Boolean = false,
    val screenLight: Boolean = false,
    val led: AirTriggerLed = AirTriggerLed.STEADY,
    val actions: Map<AirTrigger, AirTriggerAction> = emptyMap(),
    val rates: Map<AirTrigger, RapidFireRate> = emptyMap(),
)
