package com.taldevik.launcher.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.widget.Toast
import java.io.File
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R
import com.taldevik.launcher.session.SessionPrefs
import com.taldevik.launcher.stores.StoreInstallRoot

/**
 * Default storage destination setting group content: a value chip that toggles a
 * menu of install destinations (ask, internal, detected card, saved folder, or
 * choosing a new folder).
 */
@Composable
internal fun DefaultStorageGroupContent(
    chip: String,
    title: String,
    open: MutableState<Boolean>,
    ctx: Context,
    detected: StoreInstallRoot.Target?,
    customPath: String,
    pickFolder: ManagedActivityResultLauncher<Intent, ActivityResult>,
    customLabel: String,
    customTarget: StoreInstallRoot.Target?,
    `value`: MutableState<String>,
    revision: MutableIntState,
) {
    Box {
        ValueChip(chip, open.value, modifier = Modifier.testTag("setting-default-storage").paneEntry()) {
            // The chip toggles the menu open and shut; dismissing always sets it closed.
            open.value = !open.value
        }
        AnchoredMenu(
            open.value,
            onDismiss = { open.value = false },
            title,
            note = stringResource(R.string.storage_default_note),
        ) { focusFirst ->
            MenuItem(
                stringResource(R.string.storage_default_ask),
                selected = value.value == "ask",
                detail = stringResource(R.string.storage_default_ask_detail),
                focusRequester = focusFirst,
            ) { pick(ctx, value, open, "ask") }
            MenuItem(
                stringResource(R.string.storage_default_internal),
                selected = value.value == "internal",
            ) { pick(ctx, value, open, "internal") }
            // With no detected card and no saved folder, the external entry goes
            // straight to the folder picker.
            if (detected != null || !customPath.isBlank()) {
                if (detected != null) {
                    val label = stringResource(R.string.storage_default_external)
                    val free = detected.freeBytes
                    // Both this entry and the saved folder store "external", so this one shows as
                    // selected only when no saved folder exists.
                    MenuItem(
                        label,
                        selected = value.value == "external" && customPath.isBlank(),
                        detail = if (free >= 0) {
                            // A negative freeBytes means free space is unknown, so only the card
                            // label is shown.
                            stringResource(R.string.storage_default_external_detail, detected.label, gb(free))
                        } else {
                            detected.label
                        },
                    ) {
                        // Moving to auto-detected storage takes precedence over any
                        // stale custom folder, so clear it before switching.
                        SessionPrefs.clearDefaultStorageFolder(ctx)
                        pick(ctx, value, open, "external")
                        // Bumped after the saved folder is cleared so state that reads revision
                        // picks up the change.
                        revision.intValue = revision.intValue + 1
                        warnIfFat32(ctx)
                    }
                }
                if (!customPath.isBlank()) {
                    val folderTitle = stringResource(R.string.storage_default_folder, customLabel)
                    MenuItem(
                        folderTitle,
                        selected = value.value == "external",
                        detail = customTarget?.let { t ->
                            val free = t.freeBytes
                            // Same rule as the card: negative free space reads as missing, as does
                            // a folder that did not resolve to a target.
                            if (free >= 0) {
                                stringResource(R.string.storage_default_folder_free, gb(free))
                            } else {
                                stringResource(R.string.storage_default_folder_missing)
                            }
                        } ?: stringResource(R.string.storage_default_folder_missing),
                    ) {
                        // A null target means the saved path no longer resolves, so selecting it
                        // reopens the picker instead of saving "external".
                        if (customTarget != null) {
                            pick(ctx, value, open, "external")
                            warnIfFat32(ctx)
                        } else {
                            // The saved folder can't be resolved: let the user pick one again.
                            chooseFolder(customPath, detected, pickFolder, ctx, open)
                        }
                    }
                }
                val chooseFolderTitle = stringResource(R.string.storage_default_choose_folder)
                val chooseFolderDetail = stringResource(R.string.storage_default_choose_folder_detail)
                // Never marked selected; it only starts a new folder pick.
                MenuItem(
                    chooseFolderTitle,
                    selected = false,
                    detail = chooseFolderDetail,
                ) {
                    chooseFolder(customPath, detected, pickFolder, ctx, open)
                }
            } else {
                val label = stringResource(R.string.storage_default_external)
                // Fallback when neither a card nor a saved folder exists: it is selected on
                // "external", but picking it opens the folder picker.
                MenuItem(
                    label,
                    selected = value.value == "external",
                    detail = stringResource(R.string.storage_default_choose_folder_detail),
                ) {
                    chooseFolder(customPath, detected, pickFolder, ctx, open)
                }
            }
        }
    }
}

/** Stores [choice] as the default install destination and closes the menu. */
private fun pick(ctx: Context, value: MutableState<String>, open: MutableState<Boolean>, choice: String) {
    SessionPrefs.setDefaultStorage(ctx, choice)
    value.value = choice
    open.value = false
}

/** [bytes] in gigabytes with one decimal, e.g. "12.3 GB". */
private fun gb(bytes: Long): String = String.format(java.util.Locale.ROOT, "%.1f GB", bytes / 1e9)

/**
 * Warns when the default external destination sits on a FAT32 volume, which cannot hold files of
 * 4 GB or more.
 */
private fun warnIfFat32(ctx: Context) {
    val root = SessionPrefs.defaultStorageFolder(ctx).takeIf { it.isNotBlank() }?.let(::File)
        ?: StoreInstallRoot.targets(ctx).firstOrNull { it.removable }?.root
        ?: return
    // The longest mount point that holds the root decides the file system.
    val mount = runCatching { File("/proc/mounts").readLines() }.getOrDefault(emptyList())
        .map { it.split(' ') }
        .filter { it.size > 2 && (root.absolutePath == it[1] || root.absolutePath.startsWith(it[1] + "/")) }
        .maxByOrNull { it[1].length }
    if (mount != null && mount[2] == "vfat") {
        Toast.makeText(ctx, ctx.getString(R.string.storage_fat32_warning), Toast.LENGTH_LONG).show()
    }
}

/** Closes the menu and opens the system folder picker, starting at the saved folder or card. */
private fun chooseFolder(
    customPath: String,
    detected: StoreInstallRoot.Target?,
    pickFolder: ManagedActivityResultLauncher<Intent, ActivityResult>,
    ctx: Context,
    open: MutableState<Boolean>,
) {
    open.value = false
    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
    // Start next to what is already chosen; the picker ignores a hint it can't resolve.
    val start = customPath.takeIf { it.isNotBlank() } ?: detected?.root?.absolutePath
    if (start != null) treeUriOf(start)?.let { intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, it) }
    runCatching { pickFolder.launch(intent) }
        .onFailure { Toast.makeText(ctx, it.message ?: "", Toast.LENGTH_SHORT).show() }
}

/** The externalstorage document URI of a file system [path], or null off the known volumes. */
private fun treeUriOf(path: String): Uri? {
    val primary = Environment.getExternalStorageDirectory().absolutePath
    val docId = when {
        path == primary || path.startsWith("$primary/") -> "primary:" + path.removePrefix(primary).trimStart('/')
        path.startsWith("/storage/") -> path.removePrefix("/storage/").let { rest ->
            rest.substringBefore('/') + ":" + rest.substringAfter('/', "")
        }
        else -> return null
    }
    return DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", docId)
}
