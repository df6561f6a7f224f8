/*
 * Builds the performance settings screen in Compose: CPU core assignment, graphics toggles, a
 * memory slot supplied by the caller, and three compatibility groups. PerformancePage holds no
 * setting state of its own; every value arrives as a parameter and every change leaves through a
 * callback, so the caller owns persistence. Its only local state is the compatibility visibility
 * flag and the hostname draft. The content is built once as a lambda and drawn either inline when
 * embedded or inside a SettingsPage. GpuClockGroup draws a single GPU-clock toggle under the same
 * group id that the graphics group uses.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R

/**
 * Performance settings: CPU, graphics and the compatibility groups (client UI,
 * fixes, identity). Shown standalone in a [SettingsPage] or embedded in another page.
 */
@Composable
fun PerformancePage(
    cores: List<CoreRow>,
    clientOverride: Boolean,
    clientCores: Set<Int>,
    gameCores: Set<Int>,
    paceCores: Boolean,
    tuSysmem: Boolean,
    zinkLazy: Boolean,
    glThread: Boolean,
    noGlError: Boolean,
    noXalia: Boolean,
    fastSync: Boolean,
    syncFallback: Boolean,
    fsyncFirst: Boolean,
    gamescopeRealtime: Boolean,
    gpuClockPin: Boolean,
    nativeDesktopAvailable: Boolean,
    desktopAsUser: Boolean,
    cursorComposite: Boolean,
    guestHostname: String,
    phantomWarning: String?,
    onClientOverride: (Boolean) -> Unit,
    onPaceCores: (Boolean) -> Unit,
    onTuSysmem: (Boolean) -> Unit,
    onZinkLazy: (Boolean) -> Unit,
    onGlThread: (Boolean) -> Unit,
    onNoGlError: (Boolean) -> Unit,
    onNoXalia: (Boolean) -> Unit,
    onFastSync: (Boolean) -> Unit,
    onSyncFallback: (Boolean) -> Unit,
    onFsyncFirst: (Boolean) -> Unit,
    onGamescopeRealtime: (Boolean) -> Unit,
    onGpuClockPin: (Boolean) -> Unit,
    onDesktopAsUser: (Boolean) -> Unit,
    onCursorComposite: (Boolean) -> Unit,
    onGuestHostname: (String) -> Unit,
    /** Per-core toggle for the client set / game pool. */
    onClientCore: (Int, Boolean) -> Unit,
    onGameCore: (Int, Boolean) -> Unit,
    onDismiss: () -> Unit,
    embedded: Boolean = false,
    // Extra content rendered between the graphics group and the advanced groups.
    memory: @Composable () -> Unit = {},
) {
    // One host is remembered per composition and passed to every ToggleRow, and in standalone mode
    // to SettingsPage too, so all rows share the same instance.
    val host = rememberMenuHost()
    val colors = MaterialTheme.colorScheme

    // Flattened to (core, label) pairs so both core loops walk the same list in the order of
    // cores.
    val coreItems: List<Pair<Int, String>> = cores.map { it.core to it.label }
    // Whether the compatibility groups are shown when embedded.
    var showCompatibility by rememberSaveable { mutableStateOf(false) }
    // Hostname editor draft, reset whenever the loaded value changes.
    var hostnameDraft by remember(guestHostname) { mutableStateOf(guestHostname) }

    // Used below as the LaunchedEffect key, so the effect runs again whenever the jump target
    // changes.
    val jump = SettingsJump.target
    // Labels of the rows inside the compatibility groups.
    val compatibilityLabels = listOf(
        R.string.perf_glthread,
        R.string.perf_zink,
        R.string.perf_noglerror,
        R.string.perf_gsrealtime,
        R.string.perf_sysmem,
        R.string.perf_xalia,
        R.string.perf_esync,
        R.string.perf_fsync,
        R.string.perf_fastsync,
        R.string.perf_cursor_composite,
        R.string.perf_hostname,
        R.string.perf_desktop_as_user,
    ).map { stringResource(it) }
    // Opens the compatibility groups when a settings jump targets one of their rows.
    LaunchedEffect(jump) {
        // Matching is by resolved display text, so a jump opens the groups only if its label
        // equals one of these strings; the flag is only ever set here, never cleared, and a null
        // or unrelated target leaves it as it was.
        if (jump != null && jump.label in compatibilityLabels) {
            showCompatibility = true
        }
    }

    // Kept as a lambda so the identical content can be placed either directly or inside
    // SettingsPage's content slot.
    val body: @Composable () -> Unit = {
        SettingsGroup(stringResource(R.string.setup_performance_cpu)) {
            ToggleRow(host, "clientoverride", stringResource(R.string.perf_client_override), null, clientOverride, onChange = onClientOverride)
            // Client-core rows exist only while the override is on; clientCores is still passed in
            // when it is off but not shown.
            if (clientOverride) {
                coreItems.forEach { (core, label) ->
                    ToggleRow(host, "clientcore$core", label, null, core in clientCores, onChange = { onClientCore(core, it) })
                }
            }
            // Each core gets a game row even when it also has a client row; the key prefixes keep
            // them apart, e.g. core 3 yields "clientcore3" and "gamecore3".
            coreItems.forEach { (core, label) ->
                ToggleRow(host, "gamecore$core", label, null, core in gameCores, onChange = { onGameCore(core, it) })
            }
        }
        SettingsGroup(stringResource(R.string.setup_performance_graphics), id = "performance-gpu") {
            ToggleRow(host, "pacecores", stringResource(R.string.perf_pace_cores), null, paceCores, onChange = onPaceCores)
            ToggleRow(host, "gpuclockpin", stringResource(R.string.perf_gpuclock), null, gpuClockPin, onChange = onGpuClockPin)
        }
        memory()
        if (embedded) {
            // This toggle group is drawn only when embedded, because standalone mode always shows
            // the compatibility groups.
            SettingsGroup(stringResource(R.string.setup_performance_advanced)) {
                // The button flips the flag each press and its label stays the same in both
                // states.
                TextButton(onClick = { showCompatibility = !showCompatibility }) {
                    Text(stringResource(R.string.perf_show_compatibility))
                }
            }
        }
        if (!embedded || showCompatibility) {
            // Reached when standalone, where the flag is ignored, or when embedded with the flag
            // set by the button or by a matching jump.
            SettingsGroup(stringResource(R.string.perf_client_ui)) {
                ToggleRow(host, "glthread", stringResource(R.string.perf_glthread), null, glThread, onChange = onGlThread)
                ToggleRow(host, "zink", stringResource(R.string.perf_zink), null, zinkLazy, onChange = onZinkLazy)
                ToggleRow(host, "noglerror", stringResource(R.string.perf_noglerror), null, noGlError, onChange = onNoGlError)
                ToggleRow(host, "gsrealtime", stringResource(R.string.perf_gsrealtime), null, gamescopeRealtime, onChange = onGamescopeRealtime)
            }
            SettingsGroup(stringResource(R.string.perf_fixes)) {
                ToggleRow(host, "sysmem", stringResource(R.string.perf_sysmem), null, tuSysmem, onChange = onTuSysmem)
                ToggleRow(host, "xalia", stringResource(R.string.perf_xalia), null, noXalia, onChange = onNoXalia)
                ToggleRow(host, "esync", stringResource(R.string.perf_esync), null, syncFallback, onChange = onSyncFallback)
                ToggleRow(host, "fsync", stringResource(R.string.perf_fsync), null, fsyncFirst, onChange = onFsyncFirst)
                ToggleRow(host, "fastsync", stringResource(R.string.perf_fastsync), null, fastSync, onChange = onFastSync)
                ToggleRow(host, "cursorcomposite", stringResource(R.string.perf_cursor_composite), null, cursorComposite, onChange = onCursorComposite)
            }
            // The draft is remembered with guestHostname as key, so when the caller passes a new
            // hostname (for example after Done commits one) the draft is recreated from it;
            // uncommitted text survives recomposition but not a change of that value, and, being
            // remember rather than rememberSaveable, not a configuration change either.
            SettingsGroup(stringResource(R.string.perf_identity)) {
                // Committed on IME Done only.
                OutlinedTextField(
                    value = hostnameDraft,
                    onValueChange = { hostnameDraft = it },
                    label = { Text(stringResource(R.string.perf_hostname)) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { onGuestHostname(hostnameDraft) }),
                    modifier = Modifier.fillMaxWidth(),
                )
                // The row is omitted when the native desktop is unavailable, though its label
                // stays in compatibilityLabels, so a jump naming it still opens the groups.
                if (nativeDesktopAvailable) {
                    ToggleRow(host, "desktopasuser",
                        stringResource(R.string.perf_desktop_as_user),
                        null,
                        desktopAsUser, onChange = onDesktopAsUser)
                }
            }
        }
        if (phantomWarning != null) {
            // The card appears for any non-null warning, including an empty string, in which case
            // only the heading shows.
            Spacer(Modifier.height(16.dp))
            // Clip and border use the same 12dp rounded shape so the outline follows the clipped
            // corners; the error colour is used at 8% alpha for the fill and 40% for the border.
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(colors.error.copy(alpha = 0.08f))
                    .border(1.dp, colors.error.copy(alpha = 0.4f), RoundedCornerShape(12.dp))
                    .padding(12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // A fixed heading in the error colour, followed by the caller's detail text in a
                // smaller, muted style.
                Text(stringResource(R.string.perf_phantom_warning), color = colors.error, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                Text(
                    phantomWarning,
                    modifier = Modifier.padding(top = 4.dp),
                    color = colors.onSurfaceVariant,
                    fontSize = 12.sp,
                )
            }
        }
    }

    // Embedded mode draws the groups with no page chrome, so onDismiss is never called on this
    // path; only SettingsPage wires it to back.
    if (embedded) {
        body()
    } else {
        // Standalone SettingsPage supplies the full chrome.
        SettingsPage(
            host = host,
            title = stringResource(R.string.perf_title),
            onBack = onDismiss,
            subtitle = stringResource(R.string.perf_lede),
        ) {
            body()
        }
    }
}

/**
 * Standalone GPU-clock toggle group.
 */
@Composable
fun GpuClockGroup(host: MenuHost, on: Boolean, modifier: Modifier = Modifier, onChange: (Boolean) -> Unit) {
    // Uses the same "performance-gpu" id as the graphics group in PerformancePage.
    SettingsGroup(stringResource(R.string.perf_gpu), id = "performance-gpu") {
        // The caller's modifier is applied to the row itself, not to the surrounding group.
        ToggleRow(host, "gpuclock", stringResource(R.string.perf_gpuclock), null, on, onChange = onChange, modifier = modifier)
    }
}
