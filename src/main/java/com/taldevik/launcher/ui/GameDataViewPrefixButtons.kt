/*
 * Lays out two buttons for one game's data. Clearing shaders calls StorageState.clearShaders
 * directly with the game's appId and x64 flag. Resetting only writes the game into confirmPrefix,
 * so the reset runs elsewhere. Both buttons are disabled while busy.
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.taldevik.launcher.R
import com.taldevik.launcher.storage.GameUsage
import com.taldevik.launcher.storage.StorageState

/** Clear-shaders and reset-prefix buttons of one game; the reset only opens its confirmation. */
@Composable
internal fun GameDataViewPrefixButtons(
    busy: Boolean,
    g: GameUsage,
    ctx: Context,
    confirmPrefix: MutableState<GameUsage?>,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // With g.shaders at 1048575 bytes the button stays disabled, while 1048576 (1024 × 1024)
        // enables it.
        SecondaryButton(
            stringResource(R.string.storage_clear_shaders),
            // below 1 MiB there is nothing worth clearing
            !busy && g.shaders >= 1048576L,
            true,
            onClick = remember(ctx, g) { { StorageState.clearShaders(ctx, g.appId, g.x64) } },
        )
        // This button is disabled when prefixDir is null, since there is then no prefix to reset.
        SecondaryButton(
            stringResource(R.string.storage_reset_prefix),
            !busy && g.prefixDir != null,
            true,
            onClick = remember(g) { { confirmPrefix.value = g } },
        )
    }
}
