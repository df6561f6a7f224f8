/*
 * Draws a storage chip with an anchored dropdown listing each StorageChoice plus a folder-picker
 * item. The shared MenuHost.open field decides which menu is shown: the chip toggles it between
 * "storage" and null, and each item clears it.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R

class StorageMenuContent(
    private val options: List<StorageChoice>,
    private val open: Boolean,
    private val host: MenuHost,
    private val settings: ModeSettings,
    private val actions: ModeSettingsActions,
) {
    @Composable
    operator fun invoke() {
        Box {
            // The chip text comes from the option whose path equals settings.gameStorage; with no
            // match it falls back to "-".
            val current = options.find { it.path == settings.gameStorage }
            ValueChip(
                text = current?.chip ?: "-",
                open = open,
                onClick = { host.open = if (open) null else "storage" },
            )
            AnchoredMenu(
                expanded = open,
                onDismiss = { if (host.open == "storage") host.open = null },
                title = stringResource(R.string.mode_second_library),
                note = stringResource(R.string.mode_storage_note),
            ) { firstItemFocus ->
                options.forEachIndexed { i, o ->
                    MenuItem(
                        label = o.label,
                        selected = o.path == settings.gameStorage,
                        // Only the first entry takes the menu's initial focus
                        focusRequester = if (i == 0) firstItemFocus else null,
                        onClick = {
                            actions.onGameStorage(o.path, o.saved)
                            host.open = null
                        },
                    )
                }
                MenuItem(
                    label = stringResource(R.string.mode_choose_folder),
                    selected = false,
                    onClick = {
                        host.open = null
                        actions.onPickGameStorageFolder()
                    },
                )
            }
        }
    }

}
