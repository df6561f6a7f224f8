/*
 * Renders the emulator's icon, a button launching the picked ROM in that emulator, and one chip
 * that shows progress while busy or the ROM's file type otherwise.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.taldevik.launcher.R
import com.taldevik.launcher.frontend.Library

// Launch button for the picked ROM in one emulator, followed by a busy chip
// or a chip with the ROM's file type.
internal class RomLaunchContent(
    private val emulator: Library.Emulator,
    private val state: FrontEndState,
    private val actions: FrontEndActions,
    private val rom: Library.Rom,
) {
    @Composable
    operator fun invoke() {
        Image(
            painterResource(emulator.iconRes),
            null,
            Modifier.size(40.dp),
        )
        // Disabled while busy.
        PrimaryButton(
            stringResource(R.string.content_launch_in, emulator.name),
            enabled = !state.busy,
            true,
            onClick = { actions.onRom(rom) },
        )
        if (state.busy) {
            BusyChip(state)
        } else {
            // Takes the file name's text after its last dot, uppercased, so "game.sfc" gives
            // "SFC"; with no extension the string is empty and the chip shows the ROM-folder
            // label.
            val ext = rom.hostPath.extension.uppercase()
            ActionChip(
                ext.ifEmpty { stringResource(R.string.content_rom_folder) },
                enabled = false,
            )
        }
    }
}
