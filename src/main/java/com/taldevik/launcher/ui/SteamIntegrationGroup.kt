/*
 * Renders the integration settings group and a compact suggestion pill, with one row per feature
 * showing a status badge, a state-dependent description, an optional helper button and a toggle.
 * The State extensions decide which features count as on, and both the group header and the pill
 * show that count out of all features. A focus request passed to the group is consumed, expands a
 * collapsible group and goes only to the matching row, which scrolls itself into view and flashes
 * a tint for about 1.6 seconds. Switches and buttons only invoke the caller's callbacks.
 */
package com.taldevik.launcher.ui

import android.os.Build
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Bluetooth
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.KeyboardCommandKey
import androidx.compose.material.icons.outlined.LightMode
import androidx.compose.material.icons.outlined.Wifi
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R
import com.taldevik.launcher.core.SteamIntegration
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * WIFI counts as on only when the wifi flag, the location permission and the location service are
 * all true. For example, wifi and permission granted with location off gives false, even though
 * that row's switch still shows checked. Every other feature maps straight to its own flag.
 */
fun SteamIntegration.State.enabled(feature: SteamIntegration.Feature): Boolean = when (feature) {
    SteamIntegration.Feature.WIFI -> wifi && locationPermission && locationOn
    SteamIntegration.Feature.BRIGHTNESS -> brightness
    SteamIntegration.Feature.HOME -> home
    SteamIntegration.Feature.SHORTCUTS -> shortcuts
    SteamIntegration.Feature.BLUETOOTH -> bluetooth
}

/**
 * The when above has no else, so it covers every Feature entry and this count ranges from 0 to the
 * number of entries. For example, wifi on but location off plus brightness on counts 1.
 */
fun SteamIntegration.State.enabledCount(): Int =
    SteamIntegration.Feature.entries.count { enabled(it) }

@Composable
fun SteamIntegrationGroup(
    state: SteamIntegration.State,
    request: SteamIntegrationFocusRequest? = null,
    onFeature: (SteamIntegration.Feature) -> Unit,
    onAppInfo: () -> Unit,
    onLocation: () -> Unit = {},
    collapsible: Boolean = false,
) {
    // expanded survives recreation through rememberSaveable, but requesting is only remembered, so
    // a pending request is lost when the group is recreated.
    var expanded by rememberSaveable { mutableStateOf(false) }
    var requesting by
        remember { mutableStateOf<SteamIntegrationFocusRequest?>(null) }
    // Take the focus request only once and expand the group so its row can be revealed.
    LaunchedEffect(request) {
        // The effect is keyed on request, so it reruns only when a different request arrives. A
        // request whose consume() returns false leaves requesting null and expanded unchanged.
        requesting = request?.takeIf { it.consume() }
        // Setting expanded when the group is not collapsible changes nothing visible, because the
        // rows are shown anyway.
        if (requesting != null) expanded = true
    }
    val enabled = state.enabledCount()
    val total = SteamIntegration.Feature.entries.size
    val headerSummary = stringResource(R.string.integration_count, enabled, total)
    // The count summary appears exactly once: as the header action when not collapsible, otherwise
    // as the ActionRow title below.
    SettingsGroup(
        stringResource(R.string.integration_title),
        action = headerSummary.takeIf { !collapsible },
    ) {
        if (collapsible) {
            // Clearing requesting on toggle hands the matching row a null request. That restarts
            // its effect, cancels any running flash and resets the tint, so closing and reopening
            // does not replay the highlight.
            ActionRow(
                title = headerSummary,
                hint = stringResource(R.string.integration_manage_hint),
                actionLabel = stringResource(
                    if (expanded) R.string.common_close
                    else R.string.setup_manage,
                ),
                onClick = {
                    requesting = null
                    expanded = !expanded
                },
            )
        }
        when {
            // Only the row whose feature matches the request receives it. showDivider relies on
            // ordinal matching the position in entries, so only the last entry gets no divider.
            !collapsible || expanded -> SteamIntegration.Feature.entries.forEach { f ->
                IntegrationRow(
                    state,
                    f,
                    requesting?.takeIf { it.feature == f },
                    showDivider = f.ordinal < SteamIntegration.Feature.entries.lastIndex,
                    onFeature,
                    onAppInfo,
                    onLocation,
                )
            }
        }
    }
}

@Composable
private fun IntegrationRow(
    state: SteamIntegration.State,
    feature: SteamIntegration.Feature,
    request: SteamIntegrationFocusRequest?,
    showDivider: Boolean,
    onFeature: (SteamIntegration.Feature) -> Unit,
    onAppInfo: () -> Unit,
    onLocation: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    val chrome = LocalPalette.current
    val enabled = state.enabled(feature)
    // flash is local to the row and is driven only by the effect below.
    var flash by remember { mutableStateOf(false) }
    val bringIntoView = remember { BringIntoViewRequester() }
    // flash is set before scrolling so the tint starts while the row moves into view. The finally
    // block resets it even when the effect is cancelled by a new or null request or by the row
    // leaving composition.
    LaunchedEffect(request) {
        if (request == null) return@LaunchedEffect
        try {
            flash = true
            bringIntoView.bringIntoView()
            delay(1600)
        } finally {
            flash = false
        }
    }
    // The tint animates between transparent and the signal colour at 12% alpha using
    // Motion.tw(400).
    val rowTint by animateColorAsState(
        if (flash) chrome.signal.copy(alpha = 0.12f) else Color.Transparent,
        Motion.tw(400),
        label = "integrationFlash",
    )
    // These four flags select the problem states. locationOff: wifi on and permission granted but
    // location off. wifiDenied: permission missing and locationBlocked set. shortcutsRestricted:
    // shortcuts off and known restricted. shortcutsMaybeRestricted: on Android 13 (TIRAMISU) or
    // later, shortcuts were tried but are still off and not known restricted. The two WIFI flags
    // differ on locationPermission and the two SHORTCUTS flags differ on shortcutsRestricted, so
    // at most one is true for a row.
    val locationOff = feature == SteamIntegration.Feature.WIFI &&
        state.wifi && state.locationPermission && !state.locationOn
    val wifiDenied = feature == SteamIntegration.Feature.WIFI &&
        !state.locationPermission && state.locationBlocked
    val shortcutsRestricted = feature == SteamIntegration.Feature.SHORTCUTS &&
        !state.shortcuts && state.shortcutsRestricted
    val shortcutsMaybeRestricted = feature == SteamIntegration.Feature.SHORTCUTS &&
        !state.shortcuts && !state.shortcutsRestricted &&
        state.shortcutsTried && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
    // The problem cases are checked before the per-feature defaults, so a WIFI row with location
    // off shows the location text rather than the on or hint text. The else branch is reached only
    // by SHORTCUTS.
    val description = when {
        locationOff -> R.string.integration_wifi_location_off
        wifiDenied -> R.string.integration_wifi_denied
        shortcutsRestricted -> R.string.integration_shortcuts_restricted
        shortcutsMaybeRestricted -> R.string.integration_shortcuts_maybe_restricted
        feature == SteamIntegration.Feature.WIFI -> if (enabled) {
            R.string.integration_wifi_on
        } else {
            R.string.integration_wifi_hint
        }

        feature == SteamIntegration.Feature.BRIGHTNESS -> R.string.integration_brightness_hint
        feature == SteamIntegration.Feature.HOME -> R.string.integration_home_hint
        feature == SteamIntegration.Feature.BLUETOOTH -> R.string.integration_bluetooth_hint
        else -> R.string.integration_shortcuts_hint
    }
    // The background is applied before padding, so the flash tint fills the whole row. Tags use
    // the enum name lowercased with Locale.ROOT, for example "integration-wifi", so they do not
    // change with the device locale.
    Row(
        Modifier
            .fillMaxWidth()
            .bringIntoViewRequester(bringIntoView)
            .background(rowTint)
            .heightIn(min = 64.dp)
            .padding(horizontal = 14.dp, vertical = 10.dp)
            .testTag("integration-${feature.name.lowercase(Locale.ROOT)}"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        FeatureBadge(featureIcon(feature), enabled)
        Column(Modifier.weight(1f)) {
            Text(
                stringResource(featureTitle(feature)),
                color = colors.onBackground,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // Only the three actionable problems turn amber; the maybe-restricted case keeps the
            // muted colour while still showing its own text.
            Text(
                stringResource(description),
                color = when {
                    locationOff || wifiDenied || shortcutsRestricted ->
                        attentionAmber

                    else -> colors.onSurfaceVariant
                },
                fontSize = 13.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // At most one helper button shows, chosen by the same flags as the description. The
            // when has no else, so rows without a problem show only the switch.
            when {
                locationOff -> SecondaryButton(
                    stringResource(R.string.integration_location),
                    compact = true,
                    onClick = onLocation,
                )

                wifiDenied -> SecondaryButton(
                    stringResource(R.string.integration_app_info),
                    compact = true,
                    onClick = onAppInfo,
                )

                shortcutsRestricted || shortcutsMaybeRestricted -> SecondaryButton(
                    stringResource(R.string.integration_app_info),
                    compact = true,
                    onClick = onAppInfo,
                )
            }
            // The WIFI switch ignores locationOn, so with location off it reads checked while the
            // badge stays grey. It is disabled only for known-restricted shortcuts. A tap always
            // calls onFeature with the feature and never with the new value, leaving the caller to
            // decide what the toggle does.
            ToggleSwitch(
                checked = if (feature == SteamIntegration.Feature.WIFI) {
                    state.wifi && state.locationPermission
                } else {
                    enabled
                },
                enabled = !shortcutsRestricted,
                label = stringResource(featureTitle(feature)),
                modifier = Modifier.testTag("integration-action-${feature.name.lowercase(Locale.ROOT)}"),
                onToggle = { onFeature(feature) },
            )
        }
    }
    // The divider is drawn outside the row, so the flash tint never covers it.
    if (showDivider) {
        Box(
            Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(chrome.line),
        )
    }
}

@Composable
private fun FeatureBadge(icon: ImageVector, enabled: Boolean) {
    val colors = MaterialTheme.colorScheme
    val chrome = LocalPalette.current
    // Only the icon tint animates, using Motion.tw(250); the badge background and border switch
    // colour at once.
    val tint by animateColorAsState(
        if (enabled) chrome.good else colors.onSurfaceVariant,
        Motion.tw(250),
        label = "badgeTint",
    )
    Box(
        Modifier
            .size(36.dp)
            .clip(BadgeShape)
            .background(if (enabled) chrome.good.copy(alpha = 0.14f) else colors.surfaceVariant)
            .border(1.dp, if (enabled) chrome.good.copy(alpha = 0.3f) else chrome.line2, BadgeShape),
        contentAlignment = Alignment.Center,
    ) {
        // The icon has no content description because the row's title text names the feature.
        Icon(icon, null, modifier = Modifier.size(19.dp), tint = tint)
    }
}

/**
 * The same shape is used for clipping and for the border, so the outline follows the clipped
 * corners.
 */
private val BadgeShape = RoundedCornerShape(10.dp)

/**
 * Like enabled and featureTitle, this when has no else, so adding a Feature entry does not compile
 * until every mapping handles it.
 */
private fun featureIcon(feature: SteamIntegration.Feature): ImageVector = when (feature) {
    SteamIntegration.Feature.WIFI -> Icons.Outlined.Wifi
    SteamIntegration.Feature.BRIGHTNESS -> Icons.Outlined.LightMode
    SteamIntegration.Feature.HOME -> Icons.Outlined.Home
    SteamIntegration.Feature.SHORTCUTS -> Icons.Outlined.KeyboardCommandKey
    SteamIntegration.Feature.BLUETOOTH -> Icons.Outlined.Bluetooth
}

private fun featureTitle(feature: SteamIntegration.Feature): Int = when (feature) {
    SteamIntegration.Feature.WIFI -> R.string.integration_wifi
    SteamIntegration.Feature.BRIGHTNESS -> R.string.integration_brightness
    SteamIntegration.Feature.HOME -> R.string.integration_home
    SteamIntegration.Feature.SHORTCUTS -> R.string.integration_shortcuts
    SteamIntegration.Feature.BLUETOOTH -> R.string.integration_bluetooth
}

/**
 * The pill has two targets: the main area calls onOpen and the round close button calls onLater,
 * each by pointer click or by controllerConfirm. Each target's hovered value comes from
 * rememberHot over the same interaction source that its hoverable and clickable share.
 */
@Composable
fun IntegrationSuggestion(
    state: SteamIntegration.State,
    onOpen: () -> Unit,
    onLater: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    val palette = LocalPalette.current
    // The 99.dp corner radius is more than half the 40.dp minimum height, so both ends are fully
    // rounded.
    val pill = RoundedCornerShape(99.dp)
    val hover = remember { MutableInteractionSource() }
    val hovered = rememberHot(hover)
    Row(
        Modifier
            .clip(pill)
            .background(colors.surfaceVariant.copy(alpha = 0.85f))
            .border(1.dp, palette.signal.copy(alpha = 0.30f), pill)
            .testTag("integration-suggestion"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            modifier = Modifier
                .heightIn(min = 40.dp)
                .clip(pill)
                .glideBorder(hovered, pill, palette.signal, Color.Transparent)
                .hoverable(hover)
                .clickable(
                    interactionSource = hover,
                    indication = LocalIndication.current,
                    role = Role.Button,
                    onClick = onOpen,
                )
                .controllerConfirm(onConfirm = onOpen)
                .padding(start = 12.dp, end = 10.dp, top = 6.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Icon(Icons.Outlined.AutoAwesome, null, Modifier.size(16.dp), palette.signal)
            Text(
                stringResource(R.string.integration_title),
                color = colors.onBackground,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
            )
            // The count repeats the group header's enabled-of-total figure from the same
            // enabledCount rule.
            Text(
                stringResource(
                    R.string.integration_count,
                    state.enabledCount(),
                    SteamIntegration.Feature.entries.size,
                ),
                color = colors.onSurfaceVariant,
                fontSize = 12.sp,
                maxLines = 1,
            )
        }
        val closeHover = remember { MutableInteractionSource() }
        val closeHovered = rememberHot(closeHover)
        // The label is resolved here because stringResource is composable and cannot be called
        // inside the semantics block.
        val close = stringResource(R.string.common_close)
        Box(
            Modifier
                .padding(end = 4.dp)
                .size(32.dp)
                .clip(CircleShape)
                .background(if (closeHovered) palette.signal.copy(alpha = 0.16f) else Color.Transparent)
                .glideBorder(closeHovered, CircleShape, palette.signal, Color.Transparent)
                .hoverable(closeHover)
                .clickable(
                    interactionSource = closeHover,
                    indication = LocalIndication.current,
                    role = Role.Button,
                    onClick = onLater,
                )
                .controllerConfirm(onConfirm = onLater)
                .semantics { contentDescription = close },
            contentAlignment = Alignment.Center,
        ) {
            // The icon has no description of its own; the Box semantics above supplies the close
            // label.
            Icon(Icons.Outlined.Close, null, Modifier.size(16.dp), colors.onSurfaceVariant)
        }
    }
}
