package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.taldevik.launcher.R
import com.taldevik.launcher.frontend.Library
import com.taldevik.launcher.stores.StoreState
import com.taldevik.launcher.stores.UserAppsState

/** The page of a desktop user app (dock key `user:<key>`): its name and Open, which starts its program. */
@Composable
internal fun UserAppPage(key: String, s: FrontEndState, a: FrontEndActions, modifier: Modifier) {
    val app = UserAppsState.items.firstOrNull { it.key == key } ?: return
    Column(modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        PageHeader(app.name, stringResource(app.kind.label()))
        PrimaryButton(stringResource(R.string.content_open_named, app.name), enabled = !s.busy, onClick = { a.onUserApp(app) })
    }
}

/** The page of an emulator (dock key `emu:<id>`): Install until it is installed, then Open, its ROMs (each opening `rom:<id>:<file>`). */
@Composable
internal fun EmulatorPage(id: String, s: FrontEndState, a: FrontEndActions, modifier: Modifier, onSelect: (String) -> Unit) {
    val emulator = s.emulators.firstOrNull { it.id == id } ?: return
    Column(modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        PageHeader(emulator.name)
        val pkg = s.packages?.firstOrNull { it.id == Library.packageId(id) }
        if (!emulator.installed && pkg != null) EmulatorInstallRow(s, pkg, emulator, a)() else EmulatorOpenRow(emulator, s, a, pkg)()
        emulator.games.forEach { rom -> SecondaryButton(rom.name, onClick = { onSelect("rom:$id:${rom.hostPath.name}") }) }
    }
}

/** The page of a ROM (key `rom:<emulator id>:<file>`): launch it there, and in the other emulators that hold it. */
@Composable
internal fun RomPage(key: String, s: FrontEndState, a: FrontEndActions, modifier: Modifier) {
    val file = key.substringAfter(':')
    val holders = s.emulators.filter { it.installed }
        .mapNotNull { e -> e.games.firstOrNull { it.hostPath.name == file }?.let { e to it } }
        .sortedBy { it.first.id != key.substringBefore(':') }
    val (emulator, rom) = holders.firstOrNull() ?: return
    Column(modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        PageHeader(rom.name, emulator.name)
        holders.forEachIndexed { i, (e, r) ->
            if (i > 0) AlsoInTitle(e)()
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                RomLaunchContent(e, s, a, r)()
            }
        }
    }
}

/** The Flathub page (key `store`): the guest's Flatpak apps, or the one a dock card asked for, each with Open. */
@Composable
internal fun FlathubPage(s: FrontEndState, a: FrontEndActions, modifier: Modifier) {
    val request = StoreState.openRequest
    // The request holds for this visit only, so the Flathub button later shows every app.
    DisposableEffect(Unit) { onDispose { StoreState.openRequest = null } }
    val apps = StoreState.installed.filter { request == null || it.id == request }
    Column(modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        PageHeader(stringResource(R.string.flathub_name))
        apps.forEach { app ->
            SettingsRow(title = app.name, hint = app.summary ?: app.id) {
                PrimaryButton(stringResource(R.string.content_open_named, app.name), enabled = !s.busy, onClick = { a.onFlatpakApp(app.id, app.name) })
            }
        }
    }
}
