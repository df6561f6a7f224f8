package com.taldevik.launcher.ui

import android.content.Context
import android.content.Intent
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
        ValueChip(chip, open.value, modifier = Modifier.testTag("setting-default-storage")) {
            // The chip toggles the menu open and shut; dismissing always sets it closed.
            open.value = !open.value
        }
        AnchoredMenu(
            open.value,
            onDismiss = { open.value = false },
            title,
            stringResource(R.string.storage_default_note),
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
