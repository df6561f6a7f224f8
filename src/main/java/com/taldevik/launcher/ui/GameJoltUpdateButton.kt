/*
 * Compose controls for checking and applying updates to one installed game, all driven by the
 * shared GameJoltUpdates object. The check button is disabled while GameJoltUpdates.checkingKey is
 * non-null, so no second check can be started from it while one is pending. The update button
 * appears only when GameJoltUpdates.available has an entry for the game's key. A normal update
 * starts at once. An update flagged as replaced first sets a local flag that shows a confirmation
 * dialog, and that dialog starts the same update when the user confirms.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R
import com.taldevik.launcher.stores.InstalledStoreGame
import com.taldevik.launcher.stores.gamejolt.GameJoltUpdate
import com.taldevik.launcher.stores.gamejolt.GameJoltUpdates

/** "Check for updates" button that checks this game for a new build */
@Composable
internal fun GameJoltCheckButton(installed: InstalledStoreGame) {
    // The context is read here during composition because the click lambda runs outside
    // composition, where LocalContext cannot be read.
    val ctx_ = LocalContext.current
    IconAction(
        Icons.Filled.Refresh, stringResource(R.string.store_check_updates),
        "game:check-updates", enabled = GameJoltUpdates.checkingKey == null,
        spinning = true,
    ) { GameJoltUpdates.checkGame(ctx_, installed) }
}

/** "Update" button with the replaced-file guard */
@Composable
internal fun GameJoltUpdateButton(installed: InstalledStoreGame, enabled: Boolean) {
    val ctx = LocalContext.current
    // Returning early renders nothing at all, including the dialog, when no update is known for
    // this game's key.
    val update = GameJoltUpdates.available[installed.key] ?: return
    // The remembered flag survives recomposition. While it is true, the replaced-build dialog is
    // part of the composition.
    val replaced = remember { mutableStateOf(false) }
    SecondaryButton(
        label = stringResource(R.string.common_update),
        enabled = enabled,
        onClick = {
            // a replaced build asks for confirmation before updating
            if (update.replaced) {
                replaced.value = true
            } else {
                GameJoltUpdates.start(ctx, installed, update)
            }
        },
    )
    if (replaced.value)
        // Dismissing resets the flag, which removes the dialog from the composition.
        GameJoltReplacedDialog(installed, update) { replaced.value = false }
}

/** replaced-update warning with update and cancel actions */
@Composable
private fun GameJoltReplacedDialog(
    game: InstalledStoreGame, update: GameJoltUpdate, onDismiss: () -> Unit,
) {
    val ctx = LocalContext.current
    // onDismiss is passed to rememberShown rather than called directly, and close only sets the
    // target state to false.
    val shown = rememberShown(onDismiss)
    val close = { shown.targetState = false }
    AppDialog(shown, close, "gameJoltUpdate", false, maxWidth = 460.dp) {
        DialogTitleRow(game.sidecar.title, close)
        Text(
            stringResource(R.string.stores_itch_update_replaced,
                update.filename.ifBlank { update.buildId }),
            fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            PrimaryButton(stringResource(R.string.common_update)) {
                // The dialog is closed before the update starts, so both happen from this single
                // tap.
                close()
                GameJoltUpdates.start(ctx, game, update)
            }
            SecondaryButton(stringResource(R.string.common_cancel)) { close() }
        }
    }
}
