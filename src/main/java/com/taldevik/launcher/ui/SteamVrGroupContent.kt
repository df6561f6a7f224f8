/*
 * Builds the VR page's SteamVR and Cardboard settings groups from DrawerActions. SteamVrGroup
 * picks one control from a.steamVr's status and sends "install", "start" or "stop" through
 * a.onSteamVr; SteamVrGroupContent draws the stop button for the running case. CardboardGroup
 * shows a mode toggle and, while the mode is on, rows for source, head tracking, eye distance and
 * recentering. Each change passes a.onCardboard a copy of a.cardboard with one field replaced.
 * track(id) supplies each control's modifier from a string id.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R
import com.taldevik.launcher.gpu.SteamVr
import kotlin.math.roundToInt

internal class SteamVrGroupContent(
    private val track: (String) -> Modifier,
    private val a: DrawerActions,
) {
    @Composable
    fun Content() {
        val stopLabel = stringResource(R.string.cardboard_steamvr_stop)
        // The stop button's tracking id depends on a.immersiveSteamVr.
        val stopModifier =
            track(if (a.immersiveSteamVr) "steamvr-stop" else "steamvr")
        SecondaryButton(stopLabel, onClick = { a.onSteamVr("stop") }, modifier = stopModifier)
    }
}

/** The VR page's SteamVR group: what SteamVR is doing, and start, install or stop. */
@Composable
internal fun SteamVrGroup(a: DrawerActions, track: (String) -> Modifier) {
    SettingsGroup(stringResource(R.string.cardboard_steamvr), id = "vr-steamvr") {
        // Any status other than the four named here falls through to the start button.
        when (a.steamVr) {
            SteamVr.Status.RUNNING -> SteamVrGroupContent(track, a).Content()
            SteamVr.Status.NOT_INSTALLED -> SecondaryButton(stringResource(R.string.cardboard_steamvr_install),
                onClick = { a.onSteamVr("install") }, modifier = track("steamvr-install"))
            SteamVr.Status.INSTALLING -> SettingsRow(stringResource(R.string.cardboard_steamvr_installing))
            SteamVr.Status.UNAVAILABLE -> SettingsRow(stringResource(R.string.cardboard_steamvr_unavailable))
            else -> SecondaryButton(stringResource(R.string.cardboard_steamvr_start),
                onClick = { a.onSteamVr("start") }, modifier = track("steamvr-start"))
        }
    }
}

/** The VR page's Cardboard group: the phone in a VR viewer, with head tracking and the eyes' distance. */
@Composable
internal fun CardboardGroup(host: MenuHost, a: DrawerActions, track: (String) -> Modifier) {
    // c is read once per composition, and every handler copies this snapshot, so each change keeps
    // the other fields as they were when the group was drawn.
    val c = a.cardboard
    SettingsGroup(stringResource(R.string.cardboard_title), id = "vr-cardboard") {
        ToggleRow(host, "cardboard", stringResource(R.string.cardboard_mode), stringResource(R.string.cardboard_mode_hint),
            c.enabled, modifier = track("cardboard")) { a.onCardboard(c.copy(enabled = it)) }
        // Returning early from the group lambda leaves only the mode toggle while Cardboard mode
        // is off.
        if (!c.enabled) return@SettingsGroup
        // The source is stored as an Int: 0 selects the screen option and 1 the side-by-side
        // option.
        ChoiceRow(host, "cardboard-source", stringResource(R.string.cardboard_source), null,
            listOf(0 to stringResource(R.string.cardboard_source_screen), 1 to stringResource(R.string.cardboard_source_sbs)),
            c.source, modifier = track("cardboard-source")) { a.onCardboard(c.copy(source = it)) }
        // When a.cardboardSensor is false, the row is disabled and shows the no-sensor hint;
        // otherwise it has no hint.
        ToggleRow(host, "cardboard-head-tracking", stringResource(R.string.cardboard_head_tracking),
            if (a.cardboardSensor) null else stringResource(R.string.cardboard_no_sensor),
            c.headTracking, enabled = a.cardboardSensor, modifier = track("cardboard-head-tracking")) {
            a.onCardboard(c.copy(headTracking = it))
        }
        // The eye distance is stored in metres and the slider works in whole millimetres from 50
        // to 80. For example, 0.0632 becomes 63.2 and rounds to 63; moving the slider then writes
        // back 63/1000, so the fraction of a millimetre is lost.
        SliderRow(stringResource(R.string.cardboard_ipd), null, (c.ipd * 1000).roundToInt(), 50..80,
            format = { "$it mm" }, modifier = track("cardboard-ipd")) { a.onCardboard(c.copy(ipd = it / 1000f)) }
        // The recenter row appears only while head tracking is on.
        if (c.headTracking) ActionRow(stringResource(R.string.cardboard_recenter), null,
            stringResource(R.string.cardboard_recenter_button), a.onCardboardRecenter)
    }
}
