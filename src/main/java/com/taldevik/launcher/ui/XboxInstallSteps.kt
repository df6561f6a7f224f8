/*
 * Overlays a card in the bottom-end corner listing every DownloadStage of the first running Xbox
 * download, with the stage it is in highlighted and its percent shown. It composes nothing while
 * no Xbox download is running. Colors come from MaterialTheme, so the theme around the call
 * decides how it looks.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoresState
import com.taldevik.launcher.stores.download.DownloadStage
import com.taldevik.launcher.stores.download.DownloadState

/**
 * The steps of the Xbox install that is running, the one done now marked, in the Xbox theme the
 * caller provides; nothing while no Xbox install runs.
 */
@Composable
internal fun XboxInstallSteps() {
    // Only the first running Xbox entry in the list is shown, and with none the early return
    // composes nothing at all.
    val entry = StoresState.downloads.firstOrNull { it.store == Store.XBOX && it.state == DownloadState.RUNNING } ?: return
    val colors = MaterialTheme.colorScheme
    // fillMaxSize with BottomEnd places the card in the bottom corner on the end side, 24dp in
    // from the edges; widthIn keeps it at most 320dp wide.
    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.BottomEnd) {
        Column(
            Modifier.widthIn(max = 320.dp)
                .background(colors.surface, RoundedCornerShape(16.dp))
                .padding(16.dp),
        ) {
            Text(stringResource(R.string.xbox_install_steps_title, entry.name), color = colors.onSurface, fontWeight = FontWeight.SemiBold)
            // Stages are listed in declaration order. The when below is used as a value, so it
            // must cover every stage, and adding a stage fails to compile until it is given a
            // label.
            for (stage in DownloadStage.entries) {
                val current = stage == entry.stage
                val label = stringResource(
                    when (stage) {
                        DownloadStage.MANIFEST -> R.string.xbox_install_step_manifest
                        DownloadStage.DOWNLOAD -> R.string.xbox_install_step_download
                        DownloadStage.INSTALL -> R.string.xbox_install_step_install
                        DownloadStage.VERIFY -> R.string.xbox_install_step_verify
                    },
                )
                // Only the current stage carries its percent, e.g. "label · 42%"; the others show
                // just their label in the muted color.
                Text(
                    if (current) "$label · ${entry.percent}%" else label,
                    color = if (current) colors.primary else colors.onSurfaceVariant,
                    fontSize = 14.sp,
                    modifier = Modifier.padding(top = 6.dp),
                )
            }
        }
    }
}
