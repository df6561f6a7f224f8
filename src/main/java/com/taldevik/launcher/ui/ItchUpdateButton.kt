/*
 * Shows the itch update controls for one installed game, with all state kept in the shared
 * ItchUpdates object. The check button is enabled only while ItchUpdates.checkingKey is null, so
 * one running check disables it for every game. The update button reads ItchUpdates.available for
 * the game's key. An update marked replaced opens a confirmation dialog before ItchUpdates.start,
 * and any other update starts at once.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R
import com.taldevik.launcher.stores.InstalledStoreGame
import com.taldevik.launcher.stores.itch.ItchUpdate
import com.taldevik.launcher.stores.itch.ItchUpdates

/**
 * Manual update check for one itch game; disabled while any check is running.
 */
@Composable
fun ItchCheckButton(installed: InstalledStoreGame) {
    val context = LocalContext.current
    IconAction(
        icon = Icons.Filled.Refresh,
        label = stringResource(R.string.store_check_updates),
        tag = "game:check-updates",
        enabled = ItchUpdates.checkingKey == null,
        showLabel = true,
        onClick = { ItchUpdates.checkGame(context, installed) },
    )
}

/** The Update button, shown only when an update is available; an update
 *  marked as replaced asks for confirmation first. */
@Composable
fun ItchUpdateButton(installed: InstalledStoreGame, enabled: Boolean) {
    val context = LocalContext.current
    // With no entry under installed.key the function returns before any button is composed, so
    // nothing is drawn.
    val update = ItchUpdates.available[installed.key] ?: return
    // The flag is remembered at this call site and only the dialog's onDismiss sets it back to
    // false.
    var confirmReplace by remember { mutableStateOf(false) }
    SecondaryButton(
        label = stringResource(R.string.common_update),
        enabled = enabled,
        onClick = {
            if (update.replaced) confirmReplace = true else ItchUpdates.start(context, installed, update)
        },
    )
    // The dialog stays composed until its dismiss callback clears the flag, which is what lets the
    // hide run before it disappears.
    if (confirmReplace) ReplacedDialog(installed, update) { confirmReplace = false }
}

@Composable
private fun ReplacedDialog(
    installed: InstalledStoreGame,
    update: ItchUpdate,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val shown = rememberShown(onDismiss)
    // Closing hides the dialog first; onDismiss follows once it is gone.
    val close: () -> Unit = remember(shown) { { shown.targetState = false } }
    AppDialog(
        shown,
        close,
        "itchUpdate",
        false,
        maxWidth = 460.dp,
    ) {
        DialogTitleRow(installed.sidecar.title, close)
        // The message names the file, falling back to uploadId when filename is null or blank; for
        // example, filename "" shows the upload id instead.
        Text(
            text = stringResource(
                R.string.stores_itch_update_replaced,
                update.filename?.ifBlank { null } ?: update.uploadId,
            ),
            fontSize = 13.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            PrimaryButton(stringResource(R.string.common_update)) {
                // Hiding starts before the update is launched, but both happen in the same click.
                close()
                ItchUpdates.start(context, installed, update)
            }
            // Cancel only closes, so the update stays available and the button keeps showing.
            SecondaryButton(stringResource(R.string.common_cancel), onClick = close)
        }
    }
}
