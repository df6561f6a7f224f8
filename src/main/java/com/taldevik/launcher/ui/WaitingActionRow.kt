/*
 * Places the review button and a compact Accept button side by side, 8dp apart, for one waiting
 * sync folder.
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.taldevik.launcher.R
import com.taldevik.launcher.sync.SyncPendingFolder

/** Row actions for a waiting folder: review in the web UI, or accept it. */
@Composable
fun WaitingActionRow(
    context: Context,
    folder: SyncPendingFolder,
    accepting: MutableState<SyncPendingFolder?>,
) {
    // Top alignment keeps both buttons level at their top edges if their heights differ.
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        WaitingReviewButton(context = context)
        // Pressing Accept only stores this folder in the shared accepting state; nothing in this
        // row accepts the folder directly.
        PrimaryButton(
            stringResource(R.string.sync_accept),
            compact = true,
            onClick = { accepting.value = folder },
        )
    }
}
