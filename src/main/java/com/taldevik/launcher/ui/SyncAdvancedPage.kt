/*
 * Builds the advanced sync settings screen. Each control takes its starting value from SyncPrefs,
 * writes any change back to SyncPrefs and then calls Syncthing.settingsChanged. PairedColumns
 * places the ports group and the running group side by side or stacked, depending on width. A
 * saveable flag shows a confirmation dialog before Syncthing.reset runs. Log sharing copies the
 * log into the cache and hands a content URI to a chooser.
 */
package com.taldevik.launcher.ui

import android.content.ClipData
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import com.taldevik.launcher.R
import com.taldevik.launcher.sync.SyncPrefs
import com.taldevik.launcher.sync.Syncthing
import com.taldevik.launcher.sync.SyncthingPorts
import java.io.File

// Sub-page for the Sync tab: bound ports, run mode / network policy, log export
// and credential reset, off the main page.
@Composable
fun SyncAdvancedPage(host: MenuHost, onBack: () -> Unit) {
    val ctx = LocalContext.current
    // remember reads these from SyncPrefs only on first composition. Each onChange updates the
    // local state so the control redraws at once.
    var runMode by remember { mutableStateOf(SyncPrefs.runMode(ctx)) }
    var wifiOnly by remember { mutableStateOf(SyncPrefs.wifiOnly(ctx)) }
    var pauseInGames by remember { mutableStateOf(SyncPrefs.pauseInGames(ctx)) }
    // rememberSaveable keeps an open reset dialog open across configuration changes. The other
    // three values need no saving because they are persisted and reread from SyncPrefs after
    // recreation.
    var resetting by rememberSaveable { mutableStateOf(false) }

    // Read directly during composition. A null value makes both PortRows show a dash.
    val ports: SyncthingPorts? = Syncthing.ports

    // The dialog exists in composition only while resetting is true. Dismissing it clears the
    // flag, which removes it again.
    if (resetting) ResetDialog(
        onDismiss = { resetting = false },
        onReset = { Syncthing.reset(ctx) },
    )

    SettingsPage(host, stringResource(R.string.sync_advanced), onBack,
        stringResource(R.string.setup_tab_sync),
    ) {
        PairedColumns({
            SettingsGroup(stringResource(R.string.sync_ports)) {
                PortRow(stringResource(R.string.sync_port_sync), ports?.sync?.toString())
                PortRow(stringResource(R.string.sync_port_discovery), ports?.discovery?.toString())
                ActionRow(
                    title = stringResource(R.string.sync_repick),
                    hint = stringResource(R.string.sync_repick_hint),
                    actionLabel = stringResource(R.string.sync_repick_button),
                    onClick = { Syncthing.restart() },
                )
            }
        }, {
            SettingsGroup(stringResource(R.string.sync_running_group)) {
                ChoiceRow(
                    host, "sync-run",
                    stringResource(R.string.sync_run),
                    null,
                    options = listOf(
                        "open" to stringResource(R.string.sync_run_open),
                        "background" to stringResource(R.string.sync_run_background),
                    ),
                    selected = runMode,
                    onChange = { runMode = it; SyncPrefs.setRunMode(ctx, it); Syncthing.settingsChanged() },
                    first = true,
                )
                ToggleRow(
                    host, "sync-wifi", stringResource(R.string.sync_wifi_only), null, checked = wifiOnly,
                    onChange = { wifiOnly = it; SyncPrefs.setWifiOnly(ctx, it); Syncthing.settingsChanged() },
                )
                ToggleRow(
                    host, "sync-games", stringResource(R.string.sync_pause_games), null, checked = pauseInGames,
                    onChange = { pauseInGames = it; SyncPrefs.setPauseInGames(ctx, it); Syncthing.settingsChanged() },
                )
                ActionRow(
                    title = stringResource(R.string.sync_logs),
                    hint = stringResource(R.string.sync_logs_hint),
                    actionLabel = stringResource(R.string.sync_logs_share),
                    onClick = { shareLog(ctx) },
                )
            }
        })

        SettingsGroup(stringResource(R.string.sync_reset_group)) {
            SettingsRow(
                stringResource(R.string.sync_api_key),
                value = Syncthing.apiKeyTail?.let { "•".repeat(20) + it },
            ) {}
            ActionRow(
                title = stringResource(R.string.sync_reset),
                hint = stringResource(R.string.sync_reset_hint),
                actionLabel = stringResource(R.string.sync_reset_button),
                onClick = { resetting = true },
            )
        }
    }
}

/** Two columns side by side when there is room (700 dp and wider), else one under the other. */
@Composable
private fun PairedColumns(
    left: @Composable ColumnScope.() -> Unit,
    right: @Composable ColumnScope.() -> Unit,
) {
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // At 600 dp wide the groups stack. At 700 dp or more they sit side by side.
        if (maxWidth >= 700.dp) {
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                // Both columns have weight 1f, so they split the width left after the 14 dp gap.
                // For example, 714 dp gives each column 350 dp.
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(14.dp), content = left)
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(14.dp), content = right)
            }
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                left()
                right()
            }
        }
    }
}

@Composable
private fun PortRow(label: String, value: String?) {
    val c = MaterialTheme.colorScheme
    SettingsRow(label, null) {
        Row(verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A missing port shows an em dash rather than an empty cell.
            Text(value ?: "—", color = c.onBackground, fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Monospace)
            // The auto tag appears on every port row whatever the value.
            Text(stringResource(R.string.common_auto).uppercase(),
                color = c.onSurfaceVariant, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
private fun ResetDialog(onDismiss: () -> Unit, onReset: () -> Unit) {
    val c = MaterialTheme.colorScheme
    val shown = rememberShown(onDismiss)
    // close only sets shown.targetState to false. onDismiss is handed to rememberShown rather than
    // called here.
    val close = { shown.targetState = false }
    AppDialog(shown = shown, onDismiss = close, "syncReset", false, maxWidth = 480.dp) {
        DialogTitleRow(stringResource(R.string.sync_reset_confirm_title), onClose = close)
        Text(stringResource(R.string.sync_reset_hint), color = c.onSurfaceVariant, fontSize = 13.5.sp)
        Row(modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End)) {
            SecondaryButton(stringResource(R.string.common_cancel), compact = true, onClick = close)
            // onReset runs before close, so the reset starts as soon as the button is pressed. The
            // cancel button and the title close button never reach onReset.
            PrimaryButton(stringResource(R.string.sync_reset_button), danger = true, onClick = {
                onReset()
                close()
            })
        }
    }
}

// Copies the run log out through the provider and offers it in a share chooser.
private fun shareLog(ctx: Context) {
    // If the log file is absent or is not a regular file, the function returns without any
    // feedback.
    val log = Syncthing.logFile(ctx).takeIf { it.isFile } ?: return
    // The log is staged under cacheDir/share with a fixed name and overwritten each time, so at
    // most one shared copy remains.
    val staged = File(File(ctx.cacheDir, "share").apply { mkdirs() }, "syncthing-log.txt")
    log.copyTo(staged, overwrite = true)
    // The authority is the package name plus ".logs". FileProvider throws IllegalArgumentException
    // if no provider with that authority covers the staged path.
    val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.logs", staged)
    val send = Intent(Intent.ACTION_SEND).setType("text/plain")
        .putExtra(Intent.EXTRA_STREAM, uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // clipData carries the read grant to the app picked in the chooser.
    send.clipData = ClipData.newRawUri(staged.name, uri)
    // The chooser intent carries the read-grant flag as well as the wrapped send intent.
    ctx.startActivity(
        Intent.createChooser(send, ctx.getString(R.string.logshare_chooser))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
    )
}
