/*
 * The Storage tab. It refreshes the scan on entry and shows free and total space, taking them from
 * the current report or else from the saved summary. It offers the safe-clean and shader-clean
 * actions, then lists report items through StorageItems. It also manages the default install
 * destination and the shared-storage mount toggle. A folder picked in the system picker is turned
 * into a path by treePath and saved in SessionPrefs. A revision counter then makes every
 * remembered folder value read again.
 */
package com.taldevik.launcher.ui

import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.text.format.Formatter
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.taldevik.launcher.R
import com.taldevik.launcher.session.SessionPrefs
import com.taldevik.launcher.storage.CleanItem
import com.taldevik.launcher.storage.StorageState
import com.taldevik.launcher.stores.StoreInstallRoot
import java.io.File

/**
 * The Storage tab: free space with the one-button cleanup, the report's items one by one, where
 * new games are installed, and whether shared storage is mounted for the guest.
 */
@Composable
fun StoragePanel(s: FrontEndState, a: FrontEndActions) {
    val ctx = LocalContext.current
    // A scan younger than a few minutes is reused, so opening the tab is cheap.
    LaunchedEffect(Unit) { StorageState.refresh(ctx) }
    // The live report wins over the saved summary field by field. Free and total stay null until
    // one of them is present.
    val report = StorageState.report
    val saved = StorageState.saved
    val free = report?.free ?: saved?.free
    val total = report?.total ?: saved?.total
    // Safe bytes are recomputed from a live report, then taken from the summary, and otherwise
    // default to 0. At 0 the clean button stays disabled.
    val safe = report?.let { StorageState.safeBytes(it) } ?: saved?.safe ?: 0L
    // Scanning counts as busy, so every action is disabled during a scan.
    val busy = StorageState.busy || StorageState.scanning
    val size = { bytes: Long -> Formatter.formatShortFileSize(ctx, bytes) }

    SettingsGroup(stringResource(R.string.storage_space)) {
        // The subtitle shows progress first, then the last error, then the amount last freed.
        SettingsRow(
            if (free != null && total != null) stringResource(R.string.storage_free_of, size(free), size(total))
            else stringResource(R.string.storage_scanning),
            StorageState.progress ?: StorageState.lastError
                ?: StorageState.lastFreed?.let { stringResource(R.string.storage_freed, size(it)) },
        )
        ActionRow(
            title = stringResource(R.string.storage_clear),
            hint = size(safe),
            actionLabel = stringResource(R.string.storage_clear),
            enabled = !busy && safe > 0,
            onClick = { StorageState.clean(ctx, StorageState.SAFE) {} },
        )
        val shaders = report?.shaders ?: saved?.shaders ?: 0L
        ActionRow(
            title = stringResource(R.string.storage_clear_shaders),
            hint = size(shaders),
            actionLabel = stringResource(R.string.storage_clear),
            enabled = !busy && shaders > 0,
            onClick = { StorageState.clean(ctx, setOf(CleanItem.SHADERS)) {} },
        )
    }
    // Item rows appear only with a live report; the saved summary alone shows none.
    report?.let { StorageItems(it, busy) }

    // The default install destination and the folder picked for it.
    val revision = remember { mutableIntStateOf(0) }
    // The value is "internal", "external" or anything else; anything else shows the ask chip.
    val value = remember { mutableStateOf(SessionPrefs.defaultStorage(ctx)) }
    val open = remember { mutableStateOf(false) }
    // Read again whenever the saved folder changes (revision).
    val rev = revision.intValue
    // These remembered values are keyed on rev and recompute only when the revision changes.
    val customPath = remember(rev) { SessionPrefs.defaultStorageFolder(ctx) }
    // A blank saved label falls back to the folder's own name.
    val customLabel = remember(rev) { SessionPrefs.defaultStorageFolderLabel(ctx).ifBlank { File(customPath).name } }
    // The first removable target that is not a folder is used as the detected card.
    val detected = remember(rev) { StoreInstallRoot.targets(ctx).firstOrNull { it.removable && !it.folder } }
    // A saved folder that no longer exists resolves to no target.
    val customTarget = remember(rev) {
        // A blank path, or a path that is not an existing directory, gives a null target.
        customPath.takeIf { it.isNotBlank() }?.let(::File)?.takeIf { it.isDirectory }?.let {
            StoreInstallRoot.Target(it, customLabel, StoreInstallRoot.availableBytes(it), StoreInstallRoot.isRemovable(ctx, it), true)
        }
    }
    // A cancelled picker, or a URI treePath cannot resolve, returns early and saves nothing.
    val pickFolder = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val dir = result.data?.data?.let(::treePath) ?: return@rememberLauncherForActivityResult
        // The prefs are written before the revision bump, so the recomputed values read the new
        // folder.
        SessionPrefs.setDefaultStorageFolder(ctx, dir.absolutePath, StoreInstallRoot.labelFor(ctx, dir))
        SessionPrefs.setDefaultStorage(ctx, "external")
        value.value = "external"
        // Bumping the revision invalidates the remembered path, label, detected target and custom
        // target.
        revision.intValue = revision.intValue + 1
    }
    val title = stringResource(R.string.storage_default_title)
    // An external choice shows the custom folder's label, then the detected volume's label, then
    // the generic text.
    val chip = when (value.value) {
        "internal" -> stringResource(R.string.storage_default_internal)
        "external" -> if (customPath.isNotBlank()) customLabel
            else detected?.label ?: stringResource(R.string.storage_default_external)
        else -> stringResource(R.string.storage_default_ask)
    }
    SettingsGroup(title) {
        SettingsRow(title, stringResource(R.string.storage_default_note)) {
            DefaultStorageGroupContent(chip, title, open, ctx, detected, customPath, pickFolder, customLabel, customTarget, value, revision)
        }
        // The mount setting is read once from prefs and then kept in this state.
        val shared = remember { mutableStateOf(SessionPrefs.mountSharedStorage(ctx)) }
        SettingsRow(stringResource(R.string.storage_shared_mount)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                SharedStorageToggle(ctx, shared).Content()
            }
        }
    }
}

/** The file system folder of a tree URI from the externalstorage provider, or null. */
private fun treePath(uri: Uri): File? {
    // A URI that is not a tree URI makes getTreeDocumentId throw; the exception is caught and
    // gives null.
    val docId = runCatching { DocumentsContract.getTreeDocumentId(uri) }.getOrNull() ?: return null
    val volume = docId.substringBefore(':')
    // With no ':' in the id, rest is empty and the whole id is taken as the volume.
    val rest = docId.substringAfter(':', "")
    val base = if (volume == "primary") Environment.getExternalStorageDirectory() else File("/storage", volume)
    // "primary:Games" resolves to Games under the external storage directory, and "SDCARD:Games"
    // resolves to /storage/SDCARD/Games.
    return if (rest.isEmpty()) base else File(base, rest)
}
