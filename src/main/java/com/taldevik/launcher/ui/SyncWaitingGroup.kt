package com.taldevik.launcher.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R
import com.taldevik.launcher.sync.SyncPendingFolder
import com.taldevik.launcher.sync.SyncSnapshot
import com.taldevik.launcher.sync.Syncthing
import com.taldevik.launcher.sync.SyncthingWebActivity

/** Syncthing's own web UI, where devices are paired and offers reviewed. */
fun openWebUi(context: Context) {
    context.startActivity(Intent(context, SyncthingWebActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/**
 * The folders other devices offer: each can be reviewed in the web UI or accepted. Accepting picks
 * where the folder goes, then shares it back with the offering device under the offered id.
 */
@Composable
internal fun ColumnScope.SyncWaitingGroup(snap: SyncSnapshot) {
    val ctx = LocalContext.current
    val accepting = remember { mutableStateOf<SyncPendingFolder?>(null) }
    snap.pendingFolders.forEach { folder ->
        SettingsRow(folder.label, stringResource(R.string.sync_pending_folder_hint) + " · " + folder.offeredBy) {
            WaitingActionRow(ctx, folder, accepting)
        }
    }
    accepting.value?.let { folder ->
        SyncFolderPicker(
            title = stringResource(R.string.sync_accept),
            initialName = folder.label,
            onDismiss = { accepting.value = null },
            onPick = { dir -> Syncthing.addFolder(ctx, dir, folder.label, listOf(folder.deviceId), id = folder.id) {} },
        )
    }
}
