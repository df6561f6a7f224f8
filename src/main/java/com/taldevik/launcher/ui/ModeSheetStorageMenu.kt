/*
 * Shows the game storage setting as a row whose chip opens an anchored menu of the storage
 * options; picking one passes its path and saved value to onStorage. Open state lives in the
 * shared MenuHost under the "storage" key, so the chip toggles it, and dismissal clears it only
 * while that key is still set, leaving another menu's key untouched.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R

@Composable
internal fun ModeSheetStorage(
    settings: ModeSettings,
    host: MenuHost,
    actions: ModeSettingsActions,
) {
    val options = settings.storageOptions
    val storageOpen = host.open == "storage"
    SettingsRow(
        title = stringResource(R.string.mode_storage_rows),
        hint = stringResource(R.string.mode_storage_rows_hint),
    ) {
        Box {
            // The chip shows the chip text of the option whose path equals gameStorage, or "-"
            // when no option matches, which includes an empty list.
            ValueChip(
                text = options.firstOrNull { it.path == settings.gameStorage }?.chip ?: "-",
                open = storageOpen,
                onClick = { host.open = if (storageOpen) null else "storage" },
            )
            // Only the item at index 0 receives the focus requester that the menu passes in.
            AnchoredMenu(
                expanded = storageOpen, onDismiss = { if (host.open == "storage") host.open = null },
                title = stringResource(R.string.mode_second_library),
                // On FAT32 storage the warning goes above the note.
                note = stringResource(R.string.mode_storage_note).let { note ->
                    if (settings.storageFat32) stringResource(R.string.main_storage_fat32) + "\n" + note else note
                },
            ) { first ->
                options.forEachIndexed { i, option ->
                    MenuItem(
                        option.label,
                        selected = option.path == settings.gameStorage,
                        detail = option.chip,
                        focusRequester = if (i == 0) first else null,
                        onClick = { actions.onStorage(option.path, option.saved) },
                    )
                }
            }
        }
    }
}
