package com.taldevik.launcher

import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.files.AllFilesAccess
import com.taldevik.launcher.session.SteamLibraries
import com.taldevik.launcher.stores.steam.SteamClient
import com.taldevik.launcher.stores.steam.SteamLibraryFolders
import com.taldevik.launcher.ui.ModeSettings
import com.taldevik.launcher.ui.ModeSettingsActions
import com.taldevik.launcher.ui.ModeSheetAddFoundButton
import com.taldevik.launcher.ui.ModeSheetAllowAccessButton
import com.taldevik.launcher.ui.ModeSheetChooseFolderButton
import com.taldevik.launcher.ui.ModeSheetSteamRepairButton
import com.taldevik.launcher.ui.SettingsGroup
import com.taldevik.launcher.ui.SettingsRow
import com.taldevik.launcher.ui.SteamIntegrationGroup
import com.taldevik.launcher.ui.SyncFolderPicker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The name of the account the guest Steam client keeps signed in, or null when it keeps none. */
internal fun FrontEndActivity.steamOfflineAccount(): String? = runCatching {
    val registry = runCatching { SteamClient.registry(this).readText() }.getOrDefault("")
    SteamLibraryFolders.savedLogin(SteamClient.loginUsers(this).readText(), registry)?.name
}.getOrNull()

/** The Steam tab of the mode sheet: the integration rows, each opening its system screen. */
@Composable
internal fun FrontEndActivity.SteamSheetIntegration(settings: ModeSettings) {
    SteamIntegrationGroup(
        settings.integration ?: return,
        onFeature = FrontEndActivityConfigureIntegrationRef(this),
        onAppInfo = FrontEndActivitySteamSheetAppInfoRef(this),
        onLocation = FrontEndActivitySteamSheetLocationRef(this),
    )
}

/** The Steam tab's repair row; its hint says when the repair waits for the running session. */
@Composable
internal fun SteamSheetRepair(settings: ModeSettings, actions: ModeSettingsActions) {
    val hint = if (settings.steamRepairQueued) R.string.mode_steam_repair_queued else R.string.mode_steam_repair_hint
    SettingsRow(title = stringResource(R.string.mode_steam_repair), hint = stringResource(hint)) {
        ModeSheetSteamRepairButton(settings, actions)
    }
}

/** The Steam libraries of the library tab: the added ones, the found ones to add, access and a folder to choose. */
@Composable
internal fun FrontEndActivity.SteamSheetLibraries(settings: ModeSettings, actions: ModeSettingsActions) {
    val ctx = this
    val found by produceState(emptyList<SteamLibraries.Found>(), settings.steamLibraries) {
        value = withContext(Dispatchers.IO) { runCatching { SteamLibraries.found(ctx) }.getOrDefault(emptyList()) }
    }
    SettingsGroup(stringResource(R.string.mode_tab_library)) {
        settings.steamLibraries.forEach { SettingsRow(title = it.label, hint = it.path) }
        found.forEach { f -> SettingsRow(title = f.label, hint = f.shown) { ModeSheetAddFoundButton(f, actions) } }
        if (AllFilesAccess.missing()) ModeSheetAllowAccessButton(actions)
        ModeSheetChooseFolderButton(settings, actions)
    }
}

/** The folder picker of "Choose a folder": the picked folder is added as a Steam library. */
@Composable
internal fun FrontEndActivity.SteamLibraryPicker(onDone: () -> Unit) {
    SyncFolderPicker(getString(R.string.mode_choose_folder), null, onDone) { picked ->
        val result = SteamLibraries.add(this, picked.path)
        if (result is SteamLibraries.AddResult.Refused) Toast.makeText(this, result.reason, Toast.LENGTH_LONG).show()
        onDone()
    }
}
